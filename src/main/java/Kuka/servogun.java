/*
 * Turns servo-gun fold commands containing "%MKUKATPSERVOTECH" into XML Action elements for gun
 * init, couple/decouple, and spot weld or tip dress. Each Action carries a tool resource, an
 * attribute list and an activity list. The constructor reads the gun name, home joint values,
 * joint type and a negate flag from a semicolon-separated string. The gun field is shared state:
 * init and coupleDecouple set it and write it as the GunNumber attribute. motion extracts the move
 * text of a spot or tip-dress command for the caller. modifySVGOpenJoint later rewrites the joint
 * target of the final motion in a weld or tip-dress Action that directly follows a given move
 * element.
 */
package Kuka;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class servogun {

  private String gun, gunJointType, gunName, openHome,
    closeHome, weldHome;
  private util helper;
  /**
   * When true, the weld motion's joint value is written with a leading "-".
   */
  private boolean svgNeg;

  public servogun(String str) {

    // The string needs at least six semicolon-separated parts, or the indexing below throws.
    String [] str1 = str.split(";");

    gunName = str1[0];
    openHome = str1[1];
    closeHome = str1[2];
    weldHome = str1[3];
    gunJointType = str1[4];

    // Only the exact text "true" sets the flag; "TRUE" or "yes" leave it false.
    if (str1[5].equals("true"))
      svgNeg = true;
    else
      svgNeg = false;

    // Gun number used until init or coupleDecouple reads one from a command.
    gun = new String("1");

    helper = new util();		

  } // constructor(String)

  public void processFoldServoGun(String str, counters ctrs,
                                  Document xmlDoc, Element parent) {

    String val = str.substring(str.indexOf("%MKUKATPSERVOTECH"));
    String [] args = val.split(",",4);

    // Each test is independent; unmatched sub-commands produce no Action.
    if (args[1].equalsIgnoreCase("%CGun"))
      coupleDecouple(val, ctrs, xmlDoc, parent);
    if (args[1].equalsIgnoreCase("%CInitGun"))
      init(val, ctrs, xmlDoc, parent);
    if (args[1].equalsIgnoreCase("%CSpotP") ||
        args[1].equalsIgnoreCase("%CTippDress"))
      spotTipDress(val,ctrs,xmlDoc,parent);

  } // processFoldServoGun(String,counters,Document,Element)

  public String motion(String str) {

    String crd = null, motion, val2 = null;
    String ret;
    // This searches without the leading '%', but the comma positions are unchanged, so args[1]
    // still holds the sub-command.
    String val = str.substring(str.indexOf("MKUKATPSERVOTECH"));
    String [] args = val.split(",",4);

    // A spot command gives "MOTION Xpoint;value". PTP and LIN take the value from field 6, while
    // CIRC adds a second point from field 3 and takes the value from field 7. For example, motion
    // "LIN" and point "P1" produce "LIN XP1;" followed by field 6.
    if (args[1].equalsIgnoreCase("%CSpotP")) {
      motion = helper.field(val, 1);
      crd = "X"+helper.field(val, 2);
      if (motion.equalsIgnoreCase("PTP") ||
          motion.equalsIgnoreCase("LIN"))
        val2 = helper.field(val, 6);
      if (motion.equalsIgnoreCase("CIRC")) {
        crd += ", X"+helper.field(val, 3);
        val2 = helper.field(val, 7);
      } // if
      ret = motion+" "+crd + ";" + val2;
  
      return ret;

    } // if
    if (args[1].equalsIgnoreCase("%CTippDress")) {

      motion = helper.field(val, 2);
      crd = "X"+helper.field(val, 3);
      val2 = helper.field(val, 7);
      if (motion.equalsIgnoreCase("NormalSG"))
        motion = "PTP ";
      if (motion.equalsIgnoreCase("NormalSGLIN"))
        motion = "LIN ";
      ret = motion +crd + ";" + val2;

      return ret;

    } // if
    // Sub-commands other than SpotP and TippDress give null, so callers must check for it.
    return null;

  } // motion(String)

  private void init(String str, counters ctrs, Document xmlDoc, Element parent) {

    String value, sTypes = "Same";
    Element action, tooltag, k;

    // Field 2 sets the shared gun number, which later Actions also use until it changes.
    gun = helper.field(str, 2);

    String svgInit = helper.field(str, 3);
    // Only "INIT_FIRST", in any case, gives "New"; every other value gives "Same".
    if (svgInit.equalsIgnoreCase("INIT_FIRST"))
      svgInit = "New";
    else
      svgInit = sTypes;

    action = xmlDoc.createElement("Action");
    parent.appendChild(action);
    action.setAttribute("ActionType","KukaServoGunInit");

    tooltag= xmlDoc.createElement("ActionName");
    action.appendChild(tooltag);
    value = "KukaServoGunInit."+(ctrs.svgInit++);
    tooltag.appendChild(xmlDoc.createTextNode(value));

    tooltag = xmlDoc.createElement("ToolResource");
    action.appendChild(tooltag);
    k = xmlDoc.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(xmlDoc.createTextNode(gunName));

    // attributes
    tooltag = xmlDoc.createElement("AttributeList");
    action.appendChild(tooltag);

    Element a1, k1, k2;
    a1 = xmlDoc.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = xmlDoc.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(xmlDoc.createTextNode("GunNumber"));
    k2 = xmlDoc.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(xmlDoc.createTextNode(gun));

    a1 = xmlDoc.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = xmlDoc.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(xmlDoc.createTextNode("NewSame"));
    k2 = xmlDoc.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(xmlDoc.createTextNode(svgInit));

    // sub activity
    tooltag = xmlDoc.createElement("ActivityList");
    action.appendChild(tooltag);

    // A single delay activity from 0.0 to 0.5 makes up the init's activity list.
    value = "DelayActivity."+(ctrs.delay++);
    Double st = new Double(0.0);
    Double end = new Double(0.5);
    helper.createDelayActivity(tooltag, value, st, end, 
                               "PROMPT", "SimulationActivity", xmlDoc);

  } // init(String, counters, Document, Element)

  private void coupleDecouple(String str,counters ctrs,
                              Document xmlDoc,Element parent) {

    String sName, aType, type, gcode;
    Element action, tooltag, k;

    String [] args = str.split(",",4);
    gun = helper.field(str, 2);

    // Only "%Vcouple" in the third comma field selects coupling; anything else is treated as
    // decoupling.
    if (args[2].equalsIgnoreCase("%Vcouple")) {
      aType = "KukaServoGunCouple";
      sName = "DNBIgpMountActivity";
      // The counter is read twice and advanced once, so the Action and its activity share one
      // number. With svgCouple at 0, the names are "KukaServoGunCouple.0" and
      // "DNBIgpMountActivity.0", and the counter becomes 1.
      type = aType+"."+(ctrs.svgCouple);
      gcode = sName+"."+(ctrs.svgCouple++);
    } // if
    else {
      aType = "KukaServoGunDecouple";
      sName = "DNBIgpUnMountActivity";
      type = aType+"."+(ctrs.svgDecouple);
      gcode = sName+"."+(ctrs.svgDecouple++);
    } // else

    action = xmlDoc.createElement("Action");
    parent.appendChild(action);
    action.setAttribute("ActionType",aType);

    tooltag= xmlDoc.createElement("ActionName");
    action.appendChild(tooltag);
    tooltag.appendChild(xmlDoc.createTextNode(type));

    tooltag = xmlDoc.createElement("ToolResource");
    action.appendChild(tooltag);
    k = xmlDoc.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(xmlDoc.createTextNode(gunName));

    // attributes
    tooltag = xmlDoc.createElement("AttributeList");
    action.appendChild(tooltag);

    Element a1, k1, k2;

    a1 = xmlDoc.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = xmlDoc.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(xmlDoc.createTextNode("GunNumber"));
    k2 = xmlDoc.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(xmlDoc.createTextNode(gun));

    // activities
    tooltag = xmlDoc.createElement("ActivityList");
    action.appendChild(tooltag);

    Element a2;

    a2 = xmlDoc.createElement("Activity");
    tooltag.appendChild(a2);
    a2.setAttribute("ActivityType",sName);
    k2 = xmlDoc.createElement("ActivityName");
    a2.appendChild(k2);
    k2.appendChild(xmlDoc.createTextNode(gcode));
    // Couple mounts the gun by name with the "Default" profile; decouple unmounts it and unsets
    // that profile.
    if (args[2].equalsIgnoreCase("%Vcouple"))
      a1 = xmlDoc.createElement("MountTool");
    else
      a1 = xmlDoc.createElement("UnmountTool");
    a2.appendChild(a1);
    a1.appendChild(xmlDoc.createTextNode(gunName));
    if (args[2].equalsIgnoreCase("%Vcouple"))
      a1 = xmlDoc.createElement("SetToolProfile");
    else
      a1 = xmlDoc.createElement("UnsetToolProfile");
    a2.appendChild(a1);
    a1.appendChild(xmlDoc.createTextNode("Default"));

    // activity attributes
    a1 = xmlDoc.createElement("AttributeList");
    a2.appendChild(a1);

    Element a3, a4, a5;
    a3 = xmlDoc.createElement("Attribute");
    a1.appendChild(a3);
    a4 = xmlDoc.createElement("AttributeName");
    a3.appendChild(a4);
    a4.appendChild(xmlDoc.createTextNode("PROMPT"));
    a5 = xmlDoc.createElement("AttributeValue");
    a3.appendChild(a5);
    a5.appendChild(xmlDoc.createTextNode(sName));

  } // coupleDecouple(String,counters,Document,Element)

  private void spotTipDress(String str,counters ctrs,
                            Document xmlDoc,Element parent) {

    String value, aType, type;
    Element action, tooltag, k;
    // val1 is the field of the gun number in a spot command; mode 1 marks tip dress, which has no
    // Cont value.
    int next, val1 = 8, mode = 0;
    String [] svgAttr = new String [6];

    String [] args = str.split(",",4);

    if (args[1].equalsIgnoreCase("%CSpotP")) {
      aType = "KukaServoGunWeld";
      type = aType + "."+(ctrs.svgWeld++);
      // A circular spot command carries an extra point field, which shifts every later field by
      // one.
      if (args[2].equalsIgnoreCase("%VCIRC"))
        val1++;
      svgAttr[0] = helper.field(str, val1);
      next = val1 + 2;
      svgAttr[1] = helper.field(str, next);
    } // if
    else {

      aType = "KukaServoGunTipDress";
      type = aType + "."+(ctrs.svgTipDress++);
      svgAttr[0] = helper.field(str, 9);
      svgAttr[1] = null;
      next = 10;
      mode = 1;

    } // else

    // The remaining fields lie at fixed offsets from next. A PTP or LIN spot reads fields 8, 10,
    // 12, 14, 17 and 19, and CIRC reads 9, 11, 13, 15, 18 and 20. Tip dress reads 9, 12, 14, 17
    // and 19 and leaves Cont null.
    next += 2;
    svgAttr[2] = helper.field(str, next);
    next += 2;
    svgAttr[3] = helper.field(str, next);
    next += 3;
    svgAttr[4] = helper.field(str, next);
    svgAttr[5] = helper.field(str, next + 2);

    action = xmlDoc.createElement("Action");
    parent.appendChild(action);
    action.setAttribute("ActionType",aType);

    tooltag= xmlDoc.createElement("ActionName");
    action.appendChild(tooltag);
    tooltag.appendChild(xmlDoc.createTextNode(type));

    tooltag = xmlDoc.createElement("ToolResource");
    action.appendChild(tooltag);
    k = xmlDoc.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(xmlDoc.createTextNode(gunName));

    // attributes
    svgAttributes(mode, svgAttr, xmlDoc, action);

    // sub activity
    tooltag = xmlDoc.createElement("ActivityList");
    action.appendChild(tooltag);

    value = "Basic Motion Activity."+(ctrs.move++);
    Double st = new Double(0.0);
    Double end = new Double(1.0);

    // The Part value, svgAttr[2], becomes the joint value of the first motion, negated by prefix
    // when svgNeg is set.
    if (svgNeg) 
    helper.createActionMotionActivity(tooltag,value,st,end,
    	       						               "-"+svgAttr[2],gunJointType,
                                      "PROMPT","DNBRobotMotionActivity",xmlDoc);
    else
    	 helper.createActionMotionActivity(tooltag,value,st,end,
   	       						               svgAttr[2],gunJointType,
                                       "PROMPT","DNBRobotMotionActivity",xmlDoc);
    // After the first motion come a delay from 0.0 to 1.5 and a motion back to closeHome.
    // modifySVGOpenJoint relies on that closeHome motion being the list's last child.
    value = "DelayActivity."+(ctrs.delay++);
    end = new Double(1.5);

    helper.createDelayActivity(tooltag, value, st, end,
                               "PROMPT", "DelayActivity", xmlDoc);

    value = "Basic Motion Activity."+(ctrs.move++);
    end = new Double(1.0);
     helper.createActionMotionActivity(tooltag,value,st,end,closeHome,gunJointType,
    "PROMPT","DNBRobotMotionActivity",xmlDoc);

  } // spotTipDress(String,counters,Document,Element)

  /**
   * Pairs names with vals by index. In mode 1 index 1 is skipped, so tip dress never writes its
   * null Cont entry, and the list has five attributes instead of six.
   */
  private void svgAttributes(int mode, String [] vals, Document xmlDoc,
                             Element parent) {

    Element elem1, field1, elem2, field2;
    String [] names = {"GunNumber","Cont","Part","Force",
                       "Comp","Trigger"};

    elem1 = xmlDoc.createElement("AttributeList");
    parent.appendChild(elem1);

    for (int i = 0; i < names.length; i++) {

      // tip dress has no "Cont" attribute
      if (mode == 1 && i == 1)
        continue;
      elem2 = xmlDoc.createElement("Attribute");
      elem1.appendChild(elem2);

      field1 = xmlDoc.createElement("AttributeName");
      elem2.appendChild(field1);
      field1.appendChild(xmlDoc.createTextNode(names[i]));

      field2 = xmlDoc.createElement("AttributeValue");
      elem2.appendChild(field2);
      field2.appendChild(xmlDoc.createTextNode(vals[i]));

    } // for

  } // svgAttributes(int, String [], Document, Element)

  /**
   * Acts only when move's next sibling is a weld or tip-dress Action and returns quietly
   * otherwise; that sibling must be an Element or the cast fails.
   */
  public void modifySVGOpenJoint(Element move,String type,
                                 String angle, Document xmlDoc) {

    Element elem1, field;
    NodeList activityLists;
    Text t;

    elem1 = (Element) move.getNextSibling();
    if (elem1 == null)
      return;
    
    if (!elem1.getTagName().equals("Action"))
      return;
    
    if (!(elem1.getAttribute("ActionType").equals("KukaServoGunWeld")
        	||elem1.getAttribute("ActionType").equals("KukaServoGunTipDress")))
      return;

    // Descendants come back in document order, so item(0) is the Action's own ActivityList, and
    // its last child is the closeHome motion.
    activityLists = elem1.getElementsByTagName("ActivityList");
    elem1 = (Element) activityLists.item(0).getLastChild();

    elem1 = (Element) elem1.getElementsByTagName("JointTarget").item(0);
    // The first child of the JointTarget is removed and replaced by the single Joint built below.
    elem1.removeChild(elem1.getFirstChild());

    field = xmlDoc.createElement("Joint");
    elem1.appendChild(field);
    field.setAttribute("DOFNumber","1");
    field.setAttribute("JointName","Joint 1");
    field.setAttribute("JointType",type);
    // Translational values are divided by 1000 and written in m, so "25" becomes 0.025. Any other
    // joint type keeps angle unchanged in deg.
    if (type.equals("Translational")) {
      double dist = Double.parseDouble(angle) / 1000.0;
      field.setAttribute("Units","m");
      t = xmlDoc.createTextNode(String.valueOf(dist));
    } // if
    else {
      field.setAttribute("Units","deg");
      t = xmlDoc.createTextNode(angle);
    } // else

    elem1 = xmlDoc.createElement("JointValue");
    field.appendChild(elem1);
    elem1.appendChild(t);

  } // modifySVGOpenJoint(Element,String,String,Document)

} // class servogun
