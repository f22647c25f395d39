/*
 * Shared helpers for building and searching the DOM elements of the Kuka actions.
 * findChildElemByName picks a direct child by tag and optional attributes, listHasProfile tests
 * whether a list names a given profile, and field pulls one numbered field from a text line. Each
 * create method appends one Activity or Attribute to the element passed in and builds its subtree
 * in a fixed order. An AttributeList is added only when both the attribute name and value are
 * non-null, and createAttribute fills it. Grab and release activities read their object names from
 * the counters object without changing it.
 */
package Kuka;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class util{
	/**
	 * Returns the first direct child with tag elemName whose attributes match, or null. attrNames
	 * and attrVals are parallel ';'-separated lists: with ActionType;Id and KukaSpotWeld;3, a
	 * child matches only when both attributes hold exactly those values. A null attrNames matches
	 * on the tag alone, and attrVals must have at least as many entries as attrNames.
	 */
	public Element findChildElemByName(Element parent, String elemName, String attrNames, String attrVals) {
		NodeList nodeList = parent.getChildNodes();
		for(int idx = 0; idx < nodeList.getLength(); idx++) {
			// Child nodes are cast to Element, so a text node among the children throws
			// ClassCastException.
			Element child = (Element)nodeList.item(idx);
			if(!child.getTagName().equals(elemName)) continue;

			if(attrNames == null) return child;
			String[] names = attrNames.split(";");
			String[] values= attrVals.split(";");
			int offset;
			// Stops at the first attribute that differs. getAttribute returns an empty string for
			// an absent attribute, so an empty expected value also matches a missing attribute.
			for(offset = 0; offset < names.length; offset++)
				if(!child.getAttribute(names[offset]).equals(values[offset])) break;
			
			if(offset != names.length) continue;  // attributes do not match
			return child;
		}
		return null;
	}
	/**
	 * Returns true when some child tagged elemName has a first child element whose text equals
	 * profile exactly. For each such child, the first child must be an Element with a text first
	 * child, or the cast or read fails.
	 */
	public boolean listHasProfile(Element list, String elemName, String profile) {
		NodeList nodeList = list.getChildNodes();
		for(int idx = 0; idx < nodeList.getLength(); idx++) {
			Element child = (Element)nodeList.item(idx);
			if(!child.getTagName().equals(elemName)) continue;

			Element actualElem = (Element)child.getFirstChild();
			String nameVal = actualElem.getFirstChild().getNodeValue();
			if(nameVal.equals(profile)) return true;
		}
		return false;
	}

	/**
	 * Returns the text after the first ':' of the first comma-separated field, after the first '%P
	 * ', whose trimmed form starts with the index and ':'. If no field matches, it returns null.
	 * For ...%P 1:A, 2:5 and index 2, the fields are 1:A and ' 2:5'; the second one matches, so 5
	 * is returned. The result is not trimmed, and a value that contains a comma is cut at the
	 * comma.
	 */
	public String field(String data, int index) {
		String idx = new String(String.valueOf(index)+":");
		// Without '%P ' in data, indexOf gives -1, so parsing starts at character 2.
		String data1 = data.substring(data.indexOf("%P ")+3);
		String[] fields = data1.split(",");
		int offset;
		for(offset = 0; offset < fields.length; offset++)
			if(fields[offset].trim().startsWith(idx)) break;
			
		if(offset == fields.length) {
			return null;
		}
		return fields[offset].substring(fields[offset].indexOf(':')+1);
	}
	
	/**
	 * Appends a DelayActivity with its name and a start and end time and returns the new Activity.
	 * Both times are always written with Double.toString, so 1.5 becomes 1.5.
	 */
	public Element createDelayActivity(
		Element activityList, 
		String activityName, 
		Double time_start,
		Double time_end,
		String attrName,
		String attrValue,
		Document xmlDoc)
	{
		Element activity = xmlDoc.createElement("Activity");//<Activity>
		activityList.appendChild(activity);
		activity.setAttribute("ActivityType", "DelayActivity");
		Element actName = xmlDoc.createElement("ActivityName");
		activity.appendChild(actName);
		actName.appendChild(xmlDoc.createTextNode(activityName));

		Element actTime = xmlDoc.createElement("ActivityTime");//<ActivityTime>
		activity.appendChild(actTime);
		Element startTm = xmlDoc.createElement("StartTime");
		actTime.appendChild(startTm);
		startTm.appendChild(xmlDoc.createTextNode(time_start.toString()));
		Element endTm = xmlDoc.createElement("EndTime");
		actTime.appendChild(endTm);
		endTm.appendChild(xmlDoc.createTextNode(time_end.toString()));
			
		if(attrName != null && attrValue != null) {
			Element attrList = xmlDoc.createElement("AttributeList");//<AttributeList>
			activity.appendChild(attrList);
			createAttribute(attrName, attrValue, attrList, xmlDoc);
		}	
		return activity;
	}

	/**
	 * Appends a DNBRobotMotionActivity with a joint motion toward either a home or a single joint
	 * value. homeOrValue is tried as a number: text that parses gives one Joint entry, and
	 * anything else gives a HomeName holding the text unchanged.
	 */
	public void createActionMotionActivity(
		Element activityList, 
		String activityName, 
		Double time_start,
		Double time_end,
		String homeOrValue,	
		String jointType,	
		String attrName,
		String attrValue,
		Document xmlDoc)
	{
		Element activity = xmlDoc.createElement("Activity");//<Activity>
		activityList.appendChild(activity);
		activity.setAttribute("ActivityType", "DNBRobotMotionActivity");
		Element actName = xmlDoc.createElement("ActivityName");
		activity.appendChild(actName);
		actName.appendChild(xmlDoc.createTextNode(activityName));

		// Auto-unboxes time_end, so a null time throws NullPointerException; a time of zero or
		// less leaves out ActivityTime entirely.
		if(time_end > 0){
			Element actTime = xmlDoc.createElement("ActivityTime");//<ActivityTime>
			activity.appendChild(actTime);
			Element startTm = xmlDoc.createElement("StartTime");
			actTime.appendChild(startTm);
			startTm.appendChild(xmlDoc.createTextNode(time_start.toString()));
			Element endTm = xmlDoc.createElement("EndTime");
			actTime.appendChild(endTm);
			endTm.appendChild(xmlDoc.createTextNode(time_end.toString()));
		}	
		Element motionAtt = xmlDoc.createElement("MotionAttributes");//<MotionAttributes>
		activity.appendChild(motionAtt);
		Element motionTyp = xmlDoc.createElement("MotionType");
		motionAtt.appendChild(motionTyp);
		motionTyp.appendChild(xmlDoc.createTextNode("Joint"));

		Element target = xmlDoc.createElement("Target");//<Target>
		activity.appendChild(target);
		target.setAttribute("Default","Joint");
			Element jointTarget = xmlDoc.createElement("JointTarget");//<JointTarget>
			target.appendChild(jointTarget);
			try{
				double joint_val = Double.parseDouble(homeOrValue);

				Element joint = xmlDoc.createElement("Joint");
				jointTarget.appendChild(joint);
				joint.setAttribute("DOFNumber","1");
				joint.setAttribute("JointName","Joint 1");
				joint.setAttribute("JointType",jointType);
				Text valueString;
				// For Translational joints, the value is divided by 1000 and given in metres, so
				// 250 becomes 0.25. Every other joint type, including an empty one, keeps the
				// original text in degrees.
				if(jointType.equals("Translational")) {
					joint.setAttribute("Units",("m"));
					valueString = xmlDoc.createTextNode(String.valueOf(joint_val/1000.0));
				}else{
					joint.setAttribute("Units",("deg"));
					valueString = xmlDoc.createTextNode(homeOrValue);
				}
				Element jointValue = xmlDoc.createElement("JointValue");
				joint.appendChild(jointValue);
				jointValue.appendChild(valueString);
				
			}catch(NumberFormatException e){
				Element homeName = xmlDoc.createElement("HomeName");
				jointTarget.appendChild(homeName);
				homeName.appendChild(xmlDoc.createTextNode(homeOrValue));
			}

		if(attrName != null && attrValue != null) {
			Element attrList = xmlDoc.createElement("AttributeList");//<AttributeList>
			activity.appendChild(attrList);
			createAttribute(attrName, attrValue, attrList, xmlDoc);
		}
	}

	/**
	 * Appends a GrabActivity in which ctrs.grabbingObj grabs ctrs.grabbedObj.
	 * createReleaseActivity releases that same grabbedObj, so both fields must be set on ctrs
	 * before calling.
	 */
	public void createGrabActivity(
		Element activityList, 
		String activityName, 
		String attrName,
		String attrValue,
		counters ctrs,
		Document xmlDoc)
	{
		Element activity = xmlDoc.createElement("Activity");//<Activity>
		activityList.appendChild(activity);
		activity.setAttribute("ActivityType", "GrabActivity");
		Element actName = xmlDoc.createElement("ActivityName");
		activity.appendChild(actName);
		actName.appendChild(xmlDoc.createTextNode(activityName));

		Element grabbingObj = xmlDoc.createElement("GrabbingObject");
		activity.appendChild(grabbingObj);
		grabbingObj.appendChild(xmlDoc.createTextNode(ctrs.grabbingObj));

		Element grabList = xmlDoc.createElement("GrabbedObjectList");//<GrabbedObjectList>
		activity.appendChild(grabList);
		Element grabObj = xmlDoc.createElement("GrabbedObject");
		grabList.appendChild(grabObj);
		grabObj.appendChild(xmlDoc.createTextNode(ctrs.grabbedObj));
		
		if(attrName != null && attrValue != null) {
			Element attrList = xmlDoc.createElement("AttributeList");//<AttributeList>
			activity.appendChild(attrList);
			createAttribute(attrName, attrValue, attrList, xmlDoc);	
		}
	}

	/**
	 * Appends a ReleaseActivity listing ctrs.grabbedObj as the only released object; unlike the
	 * motion and delay activities, it carries no time element.
	 */
	public void createReleaseActivity(
		Element activityList, 
		String activityName, 
		String attrName,
		String attrValue,
		counters ctrs,
		Document xmlDoc)
	{
		Element activity = xmlDoc.createElement("Activity");//<Activity>
		activityList.appendChild(activity);
		activity.setAttribute("ActivityType", "ReleaseActivity");

		Element actName = xmlDoc.createElement("ActivityName");
		activity.appendChild(actName);
		actName.appendChild(xmlDoc.createTextNode(activityName));

		Element relList = xmlDoc.createElement("ReleasedObjectList");//<ReleasedObjectList>
		activity.appendChild(relList);
		Element relObj = xmlDoc.createElement("ReleasedObject");
		relList.appendChild(relObj);
		relObj.appendChild(xmlDoc.createTextNode(ctrs.grabbedObj));

		if(attrName != null && attrValue != null) {
			Element attrList = xmlDoc.createElement("AttributeList");//<AttributeList>
			activity.appendChild(attrList);
			createAttribute(attrName, attrValue, attrList, xmlDoc);
		}
	}

	/**
	 * Appends one Attribute holding an AttributeName and AttributeValue text pair to attrList;
	 * each create method above uses it to fill its optional AttributeList.
	 */
	public void createAttribute(String attrName, String attrValue, Element attrList, Document xmlDoc)
	{
		Element attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attrList.appendChild(attribute);
		Element attName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attName);
		attName.appendChild(xmlDoc.createTextNode(attrName));
		Element attValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attValue);
		attValue.appendChild(xmlDoc.createTextNode(attrValue));
	}

	
}
