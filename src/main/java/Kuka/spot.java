/*
 * Holds one set of spot-weld parameters as strings and turns them into KukaSpotWeld and
 * KukaSpotRetract Action elements in a DOM document. Parameter values come from setSpotData or
 * spotDataDecl, while the gun name and its three home names come from the semicolon-separated
 * gunData that each create call passes, so they hold whatever the latest call supplied. The motion
 * and delay activities inside each action are built by a util helper and are numbered from the
 * shared counters object, which each call increments. Weld actions written while clo_tm, pgno1 or
 * press1 still hold a reference of the form NAME.KEY can be patched later by modifyWeldAttributes,
 * once spotDataDecl has stored the real values.
 */
package Kuka;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class spot{
	/**
	 * Data set name; modifyWeldAttributes matches attribute text against this name followed by
	 * .CLO_TM, .PGNO1 or .PRESS1.
	 */
	private String name = new String("SSDEFAULT");
	private String gun = new String("1");
	private String pair = new String("#FIRST");
	private String retr = new String("#CLO");

	/**
	 * Until a value is read, these hold references of the form SSDAT1.KEY, which
	 * modifyWeldAttributes can replace once name is SSDAT1.
	 */
	private String clo_tm = new String("SSDAT1.CLO_TM");
	private String pgno1 = new String("SSDAT1.PGNO1");
	private String pgno2 = new String("SSDEFAULT.PGNO2");
	private String press1 = new String("SSDAT1.PRESS1");
	private String press2 = new String("SSDEFAULT.PRESS2");

	/**
	 * These four are overwritten by splitGunInfo at the start of every create call.
	 */
	private String gunName  = new String("Gun_Name");
	private String openHome = new String("Home_3");
	private String closeHome= new String("Home_2");
	private String weldHome = new String("Home_1");

	private util helper = new util();

	/**
	 * Takes a line of the form PREFIX.KEY=value. The value is everything after the first '=',
	 * trimmed, and the key is the second piece when the line is split on '.' and '=';
	 * SSDAT1.PRESS1=3 splits into SSDAT1, PRESS1, 3 and sets press1 to 3. The key is compared
	 * untrimmed, and a line with neither '.' nor '=' leaves no names[1]. Any key not listed
	 * changes nothing.
	 */
	public void setSpotData(String data)
	{
		String value = data.substring(data.indexOf('=')+1).trim();
		String[] names = data.split("[\\.=]");
		if(names[1].equalsIgnoreCase("GUN")) gun = value;
		if(names[1].equalsIgnoreCase("PAIR")) pair = value;
		if(names[1].equalsIgnoreCase("RETR")) retr = value;
		
		if(names[1].equalsIgnoreCase("CLO_TM")) clo_tm = value;
		if(names[1].equalsIgnoreCase("PGNO1")) pgno1 = value;
		if(names[1].equalsIgnoreCase("PRESS1")) press1 = value;
	}	

	public void createSpotRetractAction(String gunData, counters ctrs, Document xmlDoc, Element parent)
	{
		// Must run first: it sets gunName and the home names used below.
		splitGunInfo(gunData);
		Element action = xmlDoc.createElement("Action");//<Action>
		parent.appendChild(action);
		action.setAttribute("ActionType", "KukaSpotRetract");
		Element actionName = xmlDoc.createElement("ActionName");//<ActionName>
		action.appendChild(actionName);
		// Post-increment: this action takes the current counter value and the counter advances for
		// the next retract action.
		actionName.appendChild(xmlDoc.createTextNode("KukaSpotRetract."+(ctrs.spotRetract++)));

		Element toolResource = xmlDoc.createElement("ToolResource");//<ToolResource>
		action.appendChild(toolResource);
		toolResource.setAttribute("ResourceType", "DNBBasicDevice3D");
		Element resourceName = xmlDoc.createElement("ResourceName");
		toolResource.appendChild(resourceName);
		resourceName.appendChild(xmlDoc.createTextNode(gunName));

		Element attributeList = xmlDoc.createElement("AttributeList");//<AttributeList>
		action.appendChild(attributeList);
		Element attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		Element attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Gun"));
		Element attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(gun));

		attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Retract"));
		attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(convertBackupName(retr)));

		Element activityList = xmlDoc.createElement("ActivityList");//<ActivityList>
		action.appendChild(activityList);
	
		String actName = "Basic Motion Activity."+(ctrs.move++);
		Double startTime = new Double(0.0);
		Double endTime = new Double(1.0);
		// The joint type is empty and the attribute pair is PROMPT / DNBRobotMotionActivity; a
		// home name that does not parse as a number becomes a HomeName target.
		helper.createActionMotionActivity(activityList, actName, startTime, endTime, getHomeName(retr), "",
			"PROMPT", "DNBRobotMotionActivity", xmlDoc);
	}

	public void createSpotWeldAction(String gunData, counters ctrs, Document xmlDoc, Element parent)
	{
		splitGunInfo(gunData);
		Element action = xmlDoc.createElement("Action");//<Action>
		parent.appendChild(action);
		action.setAttribute("ActionType", "KukaSpotWeld");
		Element actionName = xmlDoc.createElement("ActionName");//<ActionName>
		action.appendChild(actionName);
		actionName.appendChild(xmlDoc.createTextNode("KukaSpotWeld."+(ctrs.spotWeld++)));

		Element toolResource = xmlDoc.createElement("ToolResource");//<ToolResource>
		action.appendChild(toolResource);
		toolResource.setAttribute("ResourceType", "DNBBasicDevice3D");
		Element resourceName = xmlDoc.createElement("ResourceName");
		toolResource.appendChild(resourceName);
		resourceName.appendChild(xmlDoc.createTextNode(gunName));

		Element attributeList = xmlDoc.createElement("AttributeList");//<AttributeList>
		action.appendChild(attributeList);
		Element attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		Element attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Gun"));
		Element attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(gun));

		attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Retract"));
		attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(convertBackupName(retr)));

		attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Early Closing Time"));
		attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		// clo_tm, pgno1 and press1 are written as they stand, so a reference such as SSDAT1.CLO_TM
		// stays in the document until modifyWeldAttributes replaces it.
		attributeValue.appendChild(xmlDoc.createTextNode(clo_tm));

		attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Timer Program Number"));
		attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(pgno1));

		attribute = xmlDoc.createElement("Attribute");//<Attribute>
		attributeList.appendChild(attribute);
		attributeName = xmlDoc.createElement("AttributeName");
		attribute.appendChild(attributeName);
		attributeName.appendChild(xmlDoc.createTextNode("Pressure"));
		attributeValue = xmlDoc.createElement("AttributeValue");
		attribute.appendChild(attributeValue);
		attributeValue.appendChild(xmlDoc.createTextNode(press1));

		Element activityList = xmlDoc.createElement("ActivityList");//<ActivityList>
		action.appendChild(activityList);
	
		// Three activities follow: a move to weldHome, a delay, then a move to the retract home.
		// So each weld action advances move twice and delay once.
		String actName = "Basic Motion Activity."+(ctrs.move++);
		Double startTime = new Double(0.0);
		Double endTime = new Double(1.0);
		helper.createActionMotionActivity(activityList, actName, startTime, endTime, weldHome, "",
			"PROMPT", "DNBRobotMotionActivity", xmlDoc);

		String dlyName = "DelayActivity."+(ctrs.delay++);
		// All three activities start at 0.0; the delay ends at 1.5 while both motions end at 1.0.
		Double delayEndTime = new Double(1.5);
		helper.createDelayActivity(activityList, dlyName, startTime, delayEndTime,
			"PROMPT", "DelayActivity", xmlDoc);

		String actName1 = "Basic Motion Activity."+(ctrs.move++);
		Double endTime1 = new Double(1.0);
		helper.createActionMotionActivity(activityList, actName1, startTime, endTime1, getHomeName(retr), "",
			"PROMPT", "DNBRobotMotionActivity", xmlDoc);
	}

	/**
	 * Maps the retract setting to attribute text, ignoring case: #CLO gives Close, and #OPN or any
	 * other value gives Open.
	 */
	private String convertBackupName(String name)
	{
		if(name.equalsIgnoreCase("#OPN")){
			return "Open";
		}else if(name.equalsIgnoreCase("#CLO")){
			return "Close";
		}
		return "Open";
	}
	/**
	 * Same mapping as convertBackupName, but returns the home names split from gunData, falling
	 * back to openHome.
	 */
	private String getHomeName(String name)
	{
		if(name.equalsIgnoreCase("#OPN")){
			return openHome;
		}else if(name.equalsIgnoreCase("#CLO")){
			return closeHome;
		}
		return openHome;

	}

	/**
	 * Expects gunName;openHome;closeHome;weldHome. For example, G1;H3;H2;H1 sets gunName to G1 and
	 * weldHome to H1. Fewer than four fields throws ArrayIndexOutOfBoundsException, and extra
	 * fields are ignored.
	 */
	private void splitGunInfo(String gunInfo){
		String[] names = gunInfo.split(";");
		gunName = names[0];
		openHome = names[1];
		closeHome = names[2];
		weldHome = names[3];
	}
	
	/**
	 * Reads a comma-separated declaration that needs at least six items. The name is the third
	 * token of the first item when that item is split on spaces and '=': for A B C=D the tokens
	 * are A, B, C, D, so name becomes C. clo_tm, pgno1 and press1 are the second space-separated
	 * token of items 3, 4 and 5.
	 */
	public void spotDataDecl(String data) {
		String[] items = data.split(",");
		name = items[0].split("[ =]")[2];
		clo_tm = items[3].split(" ")[1];
		pgno1  = items[4].split(" ")[1];
		press1 = items[5].split(" ")[1];
	}

	
	/**
	 * Looks in each ActivityList child of parent for Action elements of type KukaSpotWeld. It
	 * rewrites any AttributeValue whose text equals name.CLO_TM, name.PGNO1 or name.PRESS1,
	 * ignoring case, with the stored value. Call it after spotDataDecl so that name and the values
	 * come from the same declaration.
	 */
	public void modifyWeldAttributes(Element parent)
	{
		// Every child is cast to Element, so parent and each ActivityList are expected to hold
		// element children only; a text node would throw ClassCastException.
		Element child = (Element)parent.getFirstChild();
		for(; child != null; child = (Element)child.getNextSibling()) {
			if(child.getTagName().equals("ActivityList")) {
				Element action = (Element)child.getFirstChild();
				for(;action != null; action = (Element)action.getNextSibling()) {
					if(!action.getTagName().equals("Action")) continue;
					if(action.getAttribute("ActionType").equals("KukaSpotWeld")) {
						Element attributeList = helper.findChildElemByName(action, "AttributeList", null, null);
						// getElementsByTagName searches all descendants of the AttributeList, not
						// just its direct children.
						NodeList attributeValues = attributeList.getElementsByTagName("AttributeValue");
						for(int idx = 0; idx < attributeValues.getLength(); idx++) {
							Element attr = (Element)attributeValues.item(idx);
							// Each AttributeValue needs a text child; one with no child throws
							// NullPointerException here.
							String val = attr.getFirstChild().getNodeValue();
							if(val.equalsIgnoreCase(name+".CLO_TM"))
								attr.getFirstChild().setNodeValue(clo_tm);
							if(val.equalsIgnoreCase(name+".PGNO1"))
								attr.getFirstChild().setNodeValue(pgno1);
							if(val.equalsIgnoreCase(name+".PRESS1"))
								attr.getFirstChild().setNodeValue(press1);
						}	
					}	
				}	
			}		
		}
	}

}
