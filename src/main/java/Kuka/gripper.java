/*
 * Turns gripper fold commands containing "%MKUKATPGRP" into XML Action elements, and later patches
 * already-built open and close actions with values from a gripper data declaration. The
 * constructor's semicolon-separated string supplies the tool resource name in element 0, and
 * further elements are picked by a numeric state and used as motion joint values.
 * processFoldGripper sends each command to setGrp (open/close) or chkGrp (check); both fill the
 * shared attrValues array and write it out through grpAttributes. grpDataDecl stores a data-set
 * name and values, so it must run before modifyGrpAttributes, which copies those values into
 * actions whose G_APO equals that name.
 */
package Kuka;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class gripper {

  /**
   * Constructor parts: index 0 is the resource name, and other indices are chosen by the state
   * value parsed from a command.
   */
  private String [] grpInfo;
  /**
   * Shared across all calls, and slots a call does not overwrite keep earlier values. In setGrp
   * order the nine slots are GripperNumber, StartEnd, Delay, G_APO, CTRL, DLY, DST, WaitTime and
   * Cont; chkGrp reuses slots 0–3 under other names.
   */
  private String [] attrValues = 
    {"1","0","0","0","0","0","0","0","0"};
  /**
   * Name from the last grpDataDecl; modifyGrpAttributes edits only actions whose G_APO value
   * equals it, ignoring case.
   */
  private String currGDAT = "GDAT1";
  private util helper;

  public gripper(String str) {

    this.grpInfo = str.split(";");
    helper = new util();

  } // constructor(String)

  public void processFoldGripper(String str, counters ctrs,
                                 Document xmlDoc, Element parent) {

    // The marker must be present, since a missing one makes indexOf return -1 and substring throw.
    String command = str.substring(str.indexOf("%MKUKATPGRP"));
    // A limit of 4 leaves everything after the third comma in args[3]; only args[1], the text
    // between the first and second commas, is inspected.
    String [] args = command.split(",",4);
    // Sub-commands other than these two add nothing to the document.
    if (args[1].equalsIgnoreCase("%CGRP"))
      setGrp(command, ctrs, xmlDoc, parent);
    if (args[1].equalsIgnoreCase("%CCHK_GRP"))
      chkGrp(command, ctrs, xmlDoc, parent);

  } // processFoldGripper(String, counters, Document, Element)

  private void chkGrp(String str, counters ctrs, Document xmlDoc,
                      Element parent) {

    String value;
    Element action,
      tooltag, k;

    action = xmlDoc.createElement("Action");
    parent.appendChild(action);
    action.setAttribute("ActionType","KukaGripperCheck");

    tooltag= xmlDoc.createElement("ActionName");
    action.appendChild(tooltag);
    // Post-increment: the name uses the current check count, then the counter advances for the
    // next check.
    value = "KukaGripperCheck."+(ctrs.grpCheck++);
    tooltag.appendChild(xmlDoc.createTextNode(value));

    tooltag = xmlDoc.createElement("ToolResource");
    action.appendChild(tooltag);
    k = xmlDoc.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(xmlDoc.createTextNode(grpInfo[0]));

    String [] GattrNames = {"GripperNumber","GripperState","StartEnd",
                            "Delay"};

    // For i = 0..3 this reads fields 2, 4, 6 and 8 into slots 0–3.
    for (int i = 0; i < GattrNames.length; i++)
      attrValues[i] = helper.field(str, 2 * (i + 1));

    grpAttributes(GattrNames, attrValues, xmlDoc, action);

    tooltag = xmlDoc.createElement("ActivityList");
    action.appendChild(tooltag);
    value = "Basic Motion Activity."+(ctrs.move++);
    // The state in slot 1 becomes an index into grpInfo, so "2" selects the third constructor
    // part; non-numeric or out-of-range text throws.
    String jtValues = grpInfo[Integer.valueOf(attrValues[1]).
                                    intValue()];
    Double st = new Double(-1.0);
    Double end = new Double(-1.0);

    helper.createActionMotionActivity(tooltag,value,st,
                                      end,jtValues,"",
                                      "PROMPT","DNBRobotMotionActivity",
                                      xmlDoc);

  } // chkGrp(String, counters, Document, Element)

  private void setGrp(String str, counters ctrs, Document xmlDoc, Element parent) {

    String value, jointValue, aType, type, pVal;
    Element action, tooltag, k;

    String [] GattrNames = {"GripperNumber","StartEnd","Delay",
                            "G_APO","CTRL","DLY","DST","WaitTime",
                            "Cont"};
    // Command fields 2, 8 and 10 fill GripperNumber, StartEnd and Delay; field 5 gives Cont as "1"
    // only for "#YES"; field 6 gives G_APO.
    attrValues[0] = helper.field(str, 2);
    attrValues[1] = helper.field(str, 8);
    attrValues[2] = helper.field(str, 10);
    if (helper.field(str, 5).equalsIgnoreCase("#YES"))
      attrValues[8] = "1";
    else
      attrValues[8] = "0";
    attrValues[3] = helper.field(str, 6);
    // Field 4 both indexes grpInfo for the joint value and chooses the action: "2" means close,
    // any other value means open.
    jointValue = helper.field(str, 4);
    value = grpInfo[Integer.valueOf(jointValue).intValue()];
    if (jointValue.equals("2")) {

      aType = "KukaGripperClose";
      // The counter is read but not advanced here; it advances at the Grab or Release step, so
      // both names share one number. With grpClose at 3, the names are "KukaGripperClose.3" and
      // "GrabActivity.3", and the counter then becomes 4.
      type = aType + "."+ctrs.grpClose;

    } // if
    else {

      aType = "KukaGripperOpen";
      type = aType + "."+ctrs.grpOpen;

    } // else

    action = xmlDoc.createElement("Action");
    parent.appendChild(action);
    action.setAttribute("ActionType",aType);
    tooltag = xmlDoc.createElement("ActionName");
    action.appendChild(tooltag);
    tooltag.appendChild(xmlDoc.createTextNode(type));

    tooltag = xmlDoc.createElement("ToolResource");
    action.appendChild(tooltag);
    k = xmlDoc.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(xmlDoc.createTextNode(grpInfo[0]));

    // Slots 4–7 (CTRL, DLY, DST, WaitTime) are not set by this method, so they hold "0" or
    // whatever an earlier grpDataDecl or call stored.
    grpAttributes(GattrNames, attrValues, xmlDoc, action);

    tooltag = xmlDoc.createElement("ActivityList");
    action.appendChild(tooltag);
    type = "Basic Motion Activity."+(ctrs.move++);
    Double st = new Double(-1.0);
    Double end = new Double(-1.0);

    helper.createActionMotionActivity(tooltag,type,st,
                                      end,value,"",
                                      "PROMPT","DNBRobotMotionActivity",xmlDoc);

    // The grab or release activity goes into the same ActivityList, after the motion activity.
    if (jointValue.equals("2")) {
      type = "GrabActivity."+(ctrs.grpClose++);
      pVal = "GrabActivity";
      helper.createGrabActivity(tooltag, type, "PROMPT", pVal, ctrs, xmlDoc);
    } // if
    else {
      type = "ReleaseActivity."+(ctrs.grpOpen++);
      pVal = "ReleaseActivity";
      helper.createReleaseActivity(tooltag, type, "PROMPT", pVal, ctrs, xmlDoc);
    } // else

  } // setGrp(String, counters, Document, Element)

  /**
   * Writes one Attribute per name, paired by index with values, so values must have at least as
   * many entries as names.
   */
  private void grpAttributes(String [] names, String [] values, 
                             Document xmlDoc, Element parent) {

    Element elem1, field1, elem2, field2;

    elem1 = xmlDoc.createElement("AttributeList");
    parent.appendChild(elem1);

    for (int i = 0; i < names.length; i++) {

      elem2 = xmlDoc.createElement("Attribute");
      elem1.appendChild(elem2);

      field1 = xmlDoc.createElement("AttributeName");
      elem2.appendChild(field1);
      field1.appendChild(xmlDoc.createTextNode(names[i]));

      field2 = xmlDoc.createElement("AttributeValue");
      elem2.appendChild(field2);
      field2.appendChild(xmlDoc.createTextNode(values[i]));

    } // for

  } // grpAttributes(String [], String [], Document, Element)

  public void grpDataDecl(String str) {

    String [] str1, str2, str3;

    // Splitting on braces and commas gives the declared name in part 0 and one setting per later
    // part. Each part is trimmed, so its second space-separated word is its value.
    str1 = str.split("[{,}]");

    for (int i = 0; i < str1.length; i++)
      str1[i] = str1[i].trim();

    str2 = str1[0].split("[ =]");
    // The name is the third space-or-'='-separated token before the first brace, with its first
    // character dropped.
    currGDAT = str2[2].substring(1);

    str3 = str1[1].split(" ");
    // Parts 1 and 3 become "1"/"0" flags for slots 3 (G_APO) and 4 (CTRL); parts 4, 5 and 2 go as
    // text into slots 5, 6 and 7.
    if (str3[1].equalsIgnoreCase("#YES"))
      attrValues[3] = "1";
    else
      attrValues[3] = "0";

    str3 = str1[3].split(" ");
    if (str3[1].equalsIgnoreCase("#ON"))
      attrValues[4] = "1";
    else
      attrValues[4] = "0";

    str3 = str1[4].split(" ");
    attrValues[5] = str3[1];

    str3 = str1[5].split(" ");
    attrValues[6] = str3[1];

    str3 = str1[2].split(" ");
    attrValues[7] = str3[1];

  } // grpDataDecl(String)

  public void modifyGrpAttributes(Element parent) {

    Element child, group, attr;
    NodeList attributes;

    // Every child of parent, and of each ActivityList, must be an Element, because each sibling is
    // cast without a check.
    for (child = (Element) parent.getFirstChild(); child != null;
         child = (Element) child.getNextSibling())
      if (child.getTagName().equals("ActivityList")) {
        for (group = (Element) child.getFirstChild(); group != null;
             group = (Element) group.getNextSibling())
          if (group.getTagName().equals("Action") &&
              (group.getAttribute("ActionType").
               equals("KukaGripperOpen") ||
               group.getAttribute("ActionType").
               equals("KukaGripperClose"))) {
            attributes = helper.findChildElemByName(group,"AttributeList",
                                                    null,null).getElementsByTagName("Attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
              attr = (Element) attributes.item(i);
              if (helper.findChildElemByName(attr,"AttributeName",null,null).
                  getFirstChild().getNodeValue().equalsIgnoreCase("G_APO")) {
                // A G_APO value naming another data set ends the scan of this action without
                // changing it.
                if (!helper.findChildElemByName(attr,"AttributeValue",null,null).
                    getFirstChild().getNodeValue().equalsIgnoreCase(currGDAT))
                  break;
                // Runs once per matching action. It rewrites G_APO itself, so the comparison is
                // not repeated for that action.
                doModGrpAttr(attributes);
              } // if
            } // for
          } // if
      } // if

  } // modifyGrpAttributes(Element)

  /**
   * Overwrites the text of G_APO, CTRL, DLY, DST and WaitTime with slots 3–7 and leaves other
   * attributes as they are. Each Attribute needs name and value children that hold a text node.
   */
  private void doModGrpAttr(NodeList attributes) {

    Element attr, nameElem, valueElem;
    String aname;

    for (int i = 0; i < attributes.getLength(); i++) {
      attr = (Element) attributes.item(i);
      nameElem = helper.findChildElemByName(attr,"AttributeName",null,null);
      valueElem = helper.findChildElemByName(attr,"AttributeValue",null,null);
      aname = nameElem.getFirstChild().getNodeValue();
      if (aname.equalsIgnoreCase("G_APO"))
        valueElem.getFirstChild().setNodeValue(attrValues[3]);
      if (aname.equalsIgnoreCase("CTRL"))
        valueElem.getFirstChild().setNodeValue(attrValues[4]);
      if (aname.equalsIgnoreCase("DLY"))
        valueElem.getFirstChild().setNodeValue(attrValues[5]);
      if (aname.equalsIgnoreCase("DST"))
        valueElem.getFirstChild().setNodeValue(attrValues[6]);
      if (aname.equalsIgnoreCase("WaitTime"))
        valueElem.getFirstChild().setNodeValue(attrValues[7]);
    } // for

  } // doModGrpAttr(NodeList)

} // class gripper
