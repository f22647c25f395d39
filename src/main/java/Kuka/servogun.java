package Kuka;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class servogun {

  private String gun, gunJointType, gunName, openHome,
    closeHome, weldHome;
  private util helper;
  private boolean svgNeg;

  public servogun(String str) {

    String [] str1 = str.split(";");

    gunName = str1[0];
    openHome = str1[1];
    closeHome = str1[2];
    weldHome = str1[3];
    gunJointType = str1[4];

    if (str1[5].equals("true"))
      svgNeg = true;
    else
      svgNeg = false;

    gun = new String("1");

    helper = new util();		

  } // constructor(String)

  public void processFoldServoGun(String str, counters CO,
                                  Document D, Element E) {

    String val = str.substring(str.indexOf("%MKUKATPSERVOTECH"));
    String [] args = val.split(",",4);

    if (args[1].equalsIgnoreCase("%CGun"))
      coupleDecouple(val, CO, D, E);
    if (args[1].equalsIgnoreCase("%CInitGun"))
      init(val, CO, D, E);
    if (args[1].equalsIgnoreCase("%CSpotP") ||
        args[1].equalsIgnoreCase("%CTippDress"))
      spotTipDress(val,CO,D,E);

  } // processFoldServoGun(String,counters,Document,Element)

  public String motion(String str) {

    String crd = null, motion, val2 = null;
    String ret;
    String val = str.substring(str.indexOf("MKUKATPSERVOTECH"));
    String [] args = val.split(",",4);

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
    return null;

  } // motion(String)

  private void init(String str, counters CO, Document D, Element E) {

    String value, sTypes = "Same";
    Element action, tooltag, k;

    gun = helper.field(str, 2);

    String svgInit = helper.field(str, 3);
    if (svgInit.equalsIgnoreCase("INIT_FIRST"))
      svgInit = "New";
    else
      svgInit = sTypes;

    action = D.createElement("Action");
    E.appendChild(action);
    action.setAttribute("ActionType","KukaServoGunInit");

    tooltag= D.createElement("ActionName");
    action.appendChild(tooltag);
    value = "KukaServoGunInit."+(CO.svgInit++);
    tooltag.appendChild(D.createTextNode(value));

    tooltag = D.createElement("ToolResource");
    action.appendChild(tooltag);
    k = D.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(D.createTextNode(gunName));

    // attributes
    tooltag = D.createElement("AttributeList");
    action.appendChild(tooltag);

    Element a1, k1, k2;
    a1 = D.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = D.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(D.createTextNode("GunNumber"));
    k2 = D.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(D.createTextNode(gun));

    a1 = D.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = D.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(D.createTextNode("NewSame"));
    k2 = D.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(D.createTextNode(svgInit));

    // sub activity
    tooltag = D.createElement("ActivityList");
    action.appendChild(tooltag);

    value = "DelayActivity."+(CO.delay++);
    Double st = new Double(0.0);
    Double end = new Double(0.5);
    helper.createDelayActivity(tooltag, value, st, end, 
                               "PROMPT", "SimulationActivity", D);

  } // init(String, counters, Document, Element)

  private void coupleDecouple(String str,counters CO,
                              Document D,Element E) {

    String sName, aType, type, gcode;
    Element action, tooltag, k;

    String [] args = str.split(",",4);
    gun = helper.field(str, 2);

    if (args[2].equalsIgnoreCase("%Vcouple")) {
      aType = "KukaServoGunCouple";
      sName = "DNBIgpMountActivity";
      type = aType+"."+(CO.svgCouple);
      gcode = sName+"."+(CO.svgCouple++);
    } // if
    else {
      aType = "KukaServoGunDecouple";
      sName = "DNBIgpUnMountActivity";
      type = aType+"."+(CO.svgDecouple);
      gcode = sName+"."+(CO.svgDecouple++);
    } // else

    action = D.createElement("Action");
    E.appendChild(action);
    action.setAttribute("ActionType",aType);

    tooltag= D.createElement("ActionName");
    action.appendChild(tooltag);
    tooltag.appendChild(D.createTextNode(type));

    tooltag = D.createElement("ToolResource");
    action.appendChild(tooltag);
    k = D.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(D.createTextNode(gunName));

    // attributes
    tooltag = D.createElement("AttributeList");
    action.appendChild(tooltag);

    Element a1, k1, k2;

    a1 = D.createElement("Attribute");
    tooltag.appendChild(a1);
    k1 = D.createElement("AttributeName");
    a1.appendChild(k1);
    k1.appendChild(D.createTextNode("GunNumber"));
    k2 = D.createElement("AttributeValue");
    a1.appendChild(k2);
    k2.appendChild(D.createTextNode(gun));

    // activities
    tooltag = D.createElement("ActivityList");
    action.appendChild(tooltag);

    Element a2;

    a2 = D.createElement("Activity");
    tooltag.appendChild(a2);
    a2.setAttribute("ActivityType",sName);
    k2 = D.createElement("ActivityName");
    a2.appendChild(k2);
    k2.appendChild(D.createTextNode(gcode));
    if (args[2].equalsIgnoreCase("%Vcouple"))
      a1 = D.createElement("MountTool");
    else
      a1 = D.createElement("UnmountTool");
    a2.appendChild(a1);
    a1.appendChild(D.createTextNode(gunName));
    if (args[2].equalsIgnoreCase("%Vcouple"))
      a1 = D.createElement("SetToolProfile");
    else
      a1 = D.createElement("UnsetToolProfile");
    a2.appendChild(a1);
    a1.appendChild(D.createTextNode("Default"));

    // activity attributes
    a1 = D.createElement("AttributeList");
    a2.appendChild(a1);

    Element a3, a4, a5;
    a3 = D.createElement("Attribute");
    a1.appendChild(a3);
    a4 = D.createElement("AttributeName");
    a3.appendChild(a4);
    a4.appendChild(D.createTextNode("PROMPT"));
    a5 = D.createElement("AttributeValue");
    a3.appendChild(a5);
    a5.appendChild(D.createTextNode(sName));

  } // coupleDecouple(String,counters,Document,Element)

  private void spotTipDress(String str,counters CO,
                            Document D,Element E) {

    String value, aType, type;
    Element action, tooltag, k;
    int next, val1 = 8, mode = 0;
    String [] svgAttr = new String [6];

    String [] args = str.split(",",4);

    if (args[1].equalsIgnoreCase("%CSpotP")) {
      aType = "KukaServoGunWeld";
      type = aType + "."+(CO.svgWeld++);
      if (args[2].equalsIgnoreCase("%VCIRC"))
        val1++;
      svgAttr[0] = helper.field(str, val1);
      next = val1 + 2;
      svgAttr[1] = helper.field(str, next);
    } // if
    else {

      aType = "KukaServoGunTipDress";
      type = aType + "."+(CO.svgTipDress++);
      svgAttr[0] = helper.field(str, 9);
      svgAttr[1] = null;
      next = 10;
      mode = 1;

    } // else

    next += 2;
    svgAttr[2] = helper.field(str, next);
    next += 2;
    svgAttr[3] = helper.field(str, next);
    next += 3;
    svgAttr[4] = helper.field(str, next);
    svgAttr[5] = helper.field(str, next + 2);

    action = D.createElement("Action");
    E.appendChild(action);
    action.setAttribute("ActionType",aType);

    tooltag= D.createElement("ActionName");
    action.appendChild(tooltag);
    tooltag.appendChild(D.createTextNode(type));

    tooltag = D.createElement("ToolResource");
    action.appendChild(tooltag);
    k = D.createElement("ResourceName");
    tooltag.appendChild(k);
    k.appendChild(D.createTextNode(gunName));

    // attributes
    svgAttributes(mode, svgAttr, D, action);

    // sub activity
    tooltag = D.createElement("ActivityList");
    action.appendChild(tooltag);

    value = "Basic Motion Activity."+(CO.move++);
    Double st = new Double(0.0);
    Double end = new Double(1.0);

    if (svgNeg) 
    helper.createActionMotionActivity(tooltag,value,st,end,
    	       						               "-"+svgAttr[2],gunJointType,
                                      "PROMPT","DNBRobotMotionActivity",D);
    else
    	 helper.createActionMotionActivity(tooltag,value,st,end,
   	       						               svgAttr[2],gunJointType,
                                       "PROMPT","DNBRobotMotionActivity",D);
    value = "DelayActivity."+(CO.delay++);
    end = new Double(1.5);

    helper.createDelayActivity(tooltag, value, st, end,
                               "PROMPT", "DelayActivity", D);

    value = "Basic Motion Activity."+(CO.move++);
    end = new Double(1.0);
     helper.createActionMotionActivity(tooltag,value,st,end,closeHome,gunJointType,
    "PROMPT","DNBRobotMotionActivity",D);

  } // spotTipDress(String,counters,Document,Element)

  private void svgAttributes(int mode, String [] vals, Document D,
                             Element parent) {

    Element elem1, field1, elem2, field2;
    String [] w = {"GunNumber","Cont","Part","Force",
                   "Comp","Trigger"};

    elem1 = D.createElement("AttributeList");
    parent.appendChild(elem1);

    for (int i = 0; i < w.length; i++) {

      // tip dress has no "Cont" attribute
      if (mode == 1 && i == 1)
        continue;
      elem2 = D.createElement("Attribute");
      elem1.appendChild(elem2);

      field1 = D.createElement("AttributeName");
      elem2.appendChild(field1);
      field1.appendChild(D.createTextNode(w[i]));

      field2 = D.createElement("AttributeValue");
      elem2.appendChild(field2);
      field2.appendChild(D.createTextNode(vals[i]));

    } // for

  } // svgAttributes(int, String [], Document, Element)

  public void modifySVGOpenJoint(Element E,String type,
                                 String angle, Document D) {

    Element elem1, field;
    NodeList w;
    Text t;

    elem1 = (Element) E.getNextSibling();
    if (elem1 == null)
      return;
    
    if (!elem1.getTagName().equals("Action"))
      return;
    
    if (!(elem1.getAttribute("ActionType").equals("KukaServoGunWeld")
        	||elem1.getAttribute("ActionType").equals("KukaServoGunTipDress")))
      return;

    w = elem1.getElementsByTagName("ActivityList");
    elem1 = (Element) w.item(0).getLastChild();

    elem1 = (Element) elem1.getElementsByTagName("JointTarget").item(0);
    elem1.removeChild(elem1.getFirstChild());

    field = D.createElement("Joint");
    elem1.appendChild(field);
    field.setAttribute("DOFNumber","1");
    field.setAttribute("JointName","Joint 1");
    field.setAttribute("JointType",type);
    if (type.equals("Translational")) {
      double dist = Double.parseDouble(angle) / 1000.0;
      field.setAttribute("Units","m");
      t = D.createTextNode(String.valueOf(dist));
    } // if
    else {
      field.setAttribute("Units","deg");
      t = D.createTextNode(angle);
    } // else

    elem1 = D.createElement("JointValue");
    field.appendChild(elem1);
    elem1.appendChild(t);

  } // modifySVGOpenJoint(Element,String,String,Document)

} // class servogun
