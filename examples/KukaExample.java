// A KUKA uploader's part, in short: the Kuka helpers get the fold lines and data declarations
// of a KRL program (all made up here) and build the activities; the document is printed.
// Run after the build:  java -cp target/classes examples/KukaExample.java

import Kuka.counters;
import Kuka.gripper;
import Kuka.servogun;
import Kuka.spot;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KukaExample {

  public static void main(String [] args) throws Exception {

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element resource = doc.createElement("Resource");
    doc.appendChild(resource);
    Element list = doc.createElement("ActivityList");
    resource.appendChild(list);

    counters co = new counters();
    co.grabbingObj = "Gripper1";
    co.grabbedObj = "Part1";

    // gripper: close, open and check, then the GRP_DAT declaration of the .dat file
    gripper grp = new gripper("Gripper1;GrpOpen;GrpClose");
    grp.processFoldGripper(";FOLD GRP 1 A1=CLOSE GDAT1 ;%{PE}%MKUKATPGRP,%CGRP,%VGRP,%P 2:1, 4:2, 5:#YES, 6:GDAT1, 8:0, 10:0.5", co, doc, list);
    grp.processFoldGripper(";FOLD GRP 1 A1=OPEN GDAT1 ;%{PE}%MKUKATPGRP,%CGRP,%VGRP,%P 2:1, 4:1, 5:#NO, 6:GDAT1, 8:0, 10:0.5", co, doc, list);
    grp.processFoldGripper(";FOLD CHK_GRP 1 ;%{PE}%MKUKATPGRP,%CCHK_GRP,%VCHK_GRP,%P 2:1, 4:2, 6:0, 8:1", co, doc, list);
    grp.grpDataDecl("DECL GRP_DAT gGDAT1={G_APO #YES,WAITTIME 0.7,CTRL #ON,DLY 2,DST 5}");
    grp.modifyGrpAttributes(resource);

    // servo gun: couple, init and a spot; the uploader moves to the spot, then opens the gun to the next value
    servogun gun = new servogun("Gun1;SvOpen;SvClose;SvWeld;Translational;false");
    String spotLine = ";FOLD SPOT PTP P1 ;%{PE}%MKUKATPSERVOTECH,%CSpotP,%VPTP,%P 1:PTP, 2:P1, 6:CPDAT1, 8:1, 10:#NO, 12:3, 14:2.5, 17:0, 19:1";
    gun.processFoldServoGun(";FOLD Gun couple ;%{PE}%MKUKATPSERVOTECH,%CGun,%Vcouple,%P 2:1", co, doc, list);
    gun.processFoldServoGun(";FOLD InitGun ;%{PE}%MKUKATPSERVOTECH,%CInitGun,%VInitGun,%P 2:1, 3:INIT_FIRST", co, doc, list);
    System.out.println("motion of the spot: " + gun.motion(spotLine));
    Element move = doc.createElement("Activity");
    list.appendChild(move);
    move.setAttribute("ActivityType", "DNBRobotMotionActivity");
    gun.processFoldServoGun(spotLine, co, doc, list);
    gun.modifySVGOpenJoint(move, "Translational", "12", doc);

    // spot: a weld and a retract, then the SPOT_TYPE declaration of the .dat file
    spot sp = new spot();
    sp.setSpotData("SSDAT1.GUN=2");
    sp.createSpotWeldAction("SGun;SOpen;SClose;SWeld", co, doc, list);
    sp.createSpotRetractAction("SGun;SOpen;SClose;SWeld", co, doc, list);
    sp.spotDataDecl("DECL SPOT_TYPE SSDAT1={GUN 1,PAIR #FIRST,RETR #CLO,CLO_TM 10,PGNO1 7,PRESS1 3.5,PGNO2 1,PRESS2 0}");
    sp.modifyWeldAttributes(resource);

    Transformer out = TransformerFactory.newInstance().newTransformer();
    out.setOutputProperty(OutputKeys.INDENT, "yes");
    out.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    out.transform(new DOMSource(doc), new StreamResult(System.out));

  } // main(String [])

} // class KukaExample
