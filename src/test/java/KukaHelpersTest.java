/*
 * Drives the gripper, servogun and spot helpers directly on a DOM document with one Resource and
 * one ActivityList, then reads back through XPath the Action and Activity elements they append.
 * One counters object goes to every call in a test. Expected names such as KukaGripperClose.2
 * therefore depend on how many calls of that kind came before. Data declarations are applied last,
 * by a decl call followed by the matching modify call on the Resource element, and the assertions
 * check which earlier actions changed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import Kuka.counters;
import Kuka.gripper;
import Kuka.servogun;
import Kuka.spot;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// The public calls that a KUKA uploader makes, on fold lines and data declarations as a KRL program has them.
class KukaHelpersTest
    {
    /**
     * Stops after "2:1, ", so each test appends the rest of the %P fields with no leading comma;
     * the names expected in the first test show 4:2 giving a close and 4:1 an open.
     */
    private static final String GRP = ";FOLD GRP 1 ;%{PE}%MKUKATPGRP,%CGRP,%VGRP,%P 2:1, ";
    private static final String SVG = ";FOLD SPOT ;%{PE}%MKUKATPSERVOTECH,";
    /**
     * The weld values expected later, "1 #NO 3 2.5 0 1", are fields 8, 10, 12, 14, 17 and 19 in
     * that order, and motion() is expected to give "PTP XP1;CPDAT1" from fields 1, 2 and 6.
     */
    private static final String SPOT_PTP = SVG + "%CSpotP,%VPTP,%P 1:PTP, 2:P1, 6:CPDAT1, 8:1, 10:#NO, 12:3, 14:2.5, 17:0, 19:1";
    /**
     * The second point 3:P3 moves each later field up by one (7, 9, 11, 13, 15, 18, 20), which the
     * expected "2 #YES 4 3.0 1 0" and "CIRC XP2, XP3;CPDAT2" follow.
     */
    private static final String SPOT_CIRC = SVG + "%CSpotP,%VCIRC,%P 1:CIRC, 2:P2, 3:P3, 7:CPDAT2, 9:2, 11:#YES, 13:4, 15:3.0, 18:1, 20:0";
    /**
     * Has no 1: field, yet motion() is expected to return "PTP XP4;CPDAT3" from 3:P4 and 7:CPDAT3.
     */
    private static final String TIP_DRESS = SVG + "%CTippDress,%VTippDress,%P 2:NormalSG, 3:P4, 7:CPDAT3, 9:1, 12:5, 14:1.5, 17:0, 19:1";
    private static final String GUN_DATA = "SGun;SOpen;SClose;SWeld";

    private Document doc;
    private Element resource, list;
    private counters co;

    /**
     * Runs before every test, so each starts with an empty ActivityList and counters fields back
     * at 1.
     */
    @BeforeEach
    void document() throws Exception
        {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        resource = doc.createElement("Resource");
        doc.appendChild(resource);
        list = doc.createElement("ActivityList");
        resource.appendChild(list);
        co = new counters();
        co.grabbingObj = "Gripper1";
        co.grabbedObj = "Part1";
        }

    /**
     * Evaluates to a string: the first match's text when several match, a number such as "0" for
     * count(), "" for no match.
     */
    private String x(String path) throws Exception
        {
        return Xml.x(doc, path);
        }

    private String all(String path) throws Exception
        {
        return Xml.all(doc, path);
        }

    private String values(String action) throws Exception
        {
        return all("//Action[ActionName='" + action + "']/AttributeList/Attribute/AttributeValue");
        }

    // the value and units of the joint of an action's n-th activity
    private String joint(String action, int n) throws Exception
        {
        // Activity[n] counts from 1 among the action's own activities, while //Joint finds a joint
        // at any depth below it; the result reads like "0.003 m".
        String path = "//Action[ActionName='" + action + "']/ActivityList/Activity[" + n + "]//Joint";
        return x(path + "/JointValue") + " " + x(path + "/@Units");
        }

    @Test
    void gripperCloseOpenAndCheck() throws Exception
        {
        gripper grp = new gripper("Gripper1;GrpOpen;GrpClose");
        grp.processFoldGripper(GRP + "4:2, 5:#YES, 6:GDAT1, 8:0, 10:0.5", co, doc, list);
        grp.processFoldGripper(GRP + "4:1, 5:#NO, 6:GDAT1, 8:1, 10:0.2", co, doc, list);
        // Has 4:2 like the close fold and is expected to take GrpClose, the third constructor
        // name, as its home.
        grp.processFoldGripper(";FOLD CHK_GRP 1 ;%{PE}%MKUKATPGRP,%CCHK_GRP,%VCHK_GRP,%P 2:1, 4:2, 6:0, 8:1", co, doc, list);

        assertEquals("KukaGripperClose.1 KukaGripperOpen.1 KukaGripperCheck.1", all("//Action/ActionName"));
        // Starts with 1, 0 and 0.5 from fields 2, 8 and 10, then GDAT1 and four zeros that stay
        // until a declaration of GDAT1 is applied.
        assertEquals("1 0 0.5 GDAT1 0 0 0 0 1", values("KukaGripperClose.1"));
        assertEquals("GrpClose Gripper1 Part1", all("//Action[ActionName='KukaGripperClose.1']/ActivityList/Activity"
                                                   + "/*[self::Target or self::GrabbingObject or self::GrabbedObjectList]"));
        assertEquals("GrpOpen Part1", all("//Action[ActionName='KukaGripperOpen.1']/ActivityList/Activity/*[self::Target or self::ReleasedObjectList]"));
        assertEquals("GrabActivity.1 ReleaseActivity.1", all("//Activity[@ActivityType='GrabActivity' or @ActivityType='ReleaseActivity']/ActivityName"));
        assertEquals("1 2 0 1", values("KukaGripperCheck.1"));
        assertEquals("GrpClose", x("//Action[ActionName='KukaGripperCheck.1']//HomeName"));
        }

    @Test
    void gripperDataDeclarationChangesTheActionsOfItsDataSet() throws Exception
        {
        gripper grp = new gripper("Gripper1;GrpOpen;GrpClose");
        grp.processFoldGripper(GRP + "4:2, 5:#YES, 6:GDAT1, 8:0, 10:0.5", co, doc, list);
        grp.processFoldGripper(GRP + "4:2, 5:#YES, 6:GDAT2, 8:0, 10:0.5", co, doc, list);
        // Declares gGDAT1 yet is expected to change only the action that used GDAT1; the one with
        // GDAT2 keeps its name and zeros.
        grp.grpDataDecl("DECL GRP_DAT gGDAT1={G_APO #YES,WAITTIME 0.7,CTRL #ON,DLY 2,DST 5}");
        grp.modifyGrpAttributes(resource);

        // GDAT1 0 0 0 0 becomes 1 1 2 5 0.7: #YES and #ON as 1, then DLY, DST and finally
        // WAITTIME, not in declaration order.
        assertEquals("1 0 0.5 1 1 2 5 0.7 1", values("KukaGripperClose.1"));
        assertEquals("1 0 0.5 GDAT2 0 0 0 0 1", values("KukaGripperClose.2"));
        }

    @Test
    void servoGunCoupleDecoupleAndInit() throws Exception
        {
        servogun gun = new servogun("Gun1;SvOpen;SvClose;SvWeld;Translational;false");
        // Field 2 becomes the attribute value of couple and decouple, and of init, where
        // INIT_FIRST adds New and INIT_SAME adds Same.
        gun.processFoldServoGun(SVG + "%CGun,%Vcouple,%P 2:2", co, doc, list);
        gun.processFoldServoGun(SVG + "%CGun,%Vdecouple,%P 2:2", co, doc, list);
        gun.processFoldServoGun(SVG + "%CInitGun,%VInitGun,%P 2:1, 3:INIT_FIRST", co, doc, list);
        gun.processFoldServoGun(SVG + "%CInitGun,%VInitGun,%P 2:1, 3:INIT_SAME", co, doc, list);

        assertEquals("KukaServoGunCouple.1 KukaServoGunDecouple.1 KukaServoGunInit.1 KukaServoGunInit.2", all("//Action/ActionName"));
        assertEquals("DNBIgpMountActivity.1 Gun1 Default", all("//Activity[@ActivityType='DNBIgpMountActivity']/*[not(self::AttributeList)]"));
        assertEquals("DNBIgpUnMountActivity.1 Gun1 Default", all("//Activity[@ActivityType='DNBIgpUnMountActivity']/*[not(self::AttributeList)]"));
        assertEquals("2 2 1 New 1 Same", all("//Action/AttributeList/Attribute/AttributeValue"));
        assertEquals("0.5", x("//Action[ActionName='KukaServoGunInit.1']//EndTime"));
        }

    @Test
    void servoGunSpotsAndTipDress() throws Exception
        {
        servogun gun = new servogun("Gun1;SvOpen;SvClose;SvWeld;Translational;false");
        gun.processFoldServoGun(SPOT_PTP, co, doc, list);
        gun.processFoldServoGun(SPOT_CIRC, co, doc, list);
        gun.processFoldServoGun(TIP_DRESS, co, doc, list);
        // Differs only in Rotational and true; since co is shared, its weld is expected as
        // KukaServoGunWeld.3.
        new servogun("Gun2;SvOpen;SvClose;SvWeld;Rotational;true").processFoldServoGun(SPOT_PTP, co, doc, list);

        assertEquals("1 #NO 3 2.5 0 1", values("KukaServoGunWeld.1"));
        assertEquals("2 #YES 4 3.0 1 0", values("KukaServoGunWeld.2"));
        assertEquals("GunNumber Part Force Comp Trigger", all("//Action[ActionName='KukaServoGunTipDress.1']/AttributeList//AttributeName"));
        assertEquals("1 5 1.5 0 1", values("KukaServoGunTipDress.1"));
        assertEquals("0.003 m SvClose", joint("KukaServoGunWeld.1", 1) + " " + x("//Action[ActionName='KukaServoGunWeld.1']//Activity[3]//HomeName"));
        // The same fold on the rotational gun built with true is expected as -3 deg instead of
        // 0.003 m.
        assertEquals("-3 deg", joint("KukaServoGunWeld.3", 1));

        // Point names are expected with an X prefix, a CIRC's two points joined by ", " and the
        // data set after ";".
        assertEquals("PTP XP1;CPDAT1", gun.motion(SPOT_PTP));
        assertEquals("CIRC XP2, XP3;CPDAT2", gun.motion(SPOT_CIRC));
        assertEquals("PTP XP4;CPDAT3", gun.motion(TIP_DRESS));
        }

    @Test
    void servoGunOpensToTheNextValueOnlyAfterAWeld() throws Exception
        {
        servogun gun = new servogun("Gun1;SvOpen;SvClose;SvWeld;Translational;false");
        Element move = doc.createElement("Activity");
        // The weld is expected right after this element, which is why getNextSibling below returns
        // the weld action.
        list.appendChild(move);
        gun.processFoldServoGun(SPOT_PTP, co, doc, list);
        gun.processFoldServoGun(SVG + "%CGun,%Vcouple,%P 2:1", co, doc, list);

        // Called with the element just before the weld, 12 is expected as 0.012 m on the weld's
        // third activity.
        gun.modifySVGOpenJoint(move, "Translational", "12", doc);
        assertEquals("0.012 m", joint("KukaServoGunWeld.1", 3));

        Element weld = (Element)move.getNextSibling();
        // Called on the weld, whose next sibling is the couple action, 20 is expected to change
        // nothing: the weld keeps 0.012 m and the couple gets no joint.
        gun.modifySVGOpenJoint(weld, "Translational", "20", doc);
        assertEquals("0.012 m", joint("KukaServoGunWeld.1", 3));
        assertEquals("0", x("count(//Action[ActionName='KukaServoGunCouple.1']//Joint)"));
        }

    @Test
    void spotWeldAndRetract() throws Exception
        {
        spot sp = new spot();
        sp.createSpotWeldAction(GUN_DATA, co, doc, list);
        // Set after the weld and before the retract, GUN=2 and RETR=#OPN show up only in the
        // retract as "2 Open"; the weld keeps 1, Close and its SSDAT1 field names.
        sp.setSpotData("SSDAT1.GUN=2");
        sp.setSpotData("SSDAT1.RETR=#OPN");
        sp.createSpotRetractAction(GUN_DATA, co, doc, list);

        assertEquals("1 Close SSDAT1.CLO_TM SSDAT1.PGNO1 SSDAT1.PRESS1", values("KukaSpotWeld.1"));
        assertEquals("SWeld SClose", all("//Action[ActionName='KukaSpotWeld.1']//HomeName"));
        assertEquals("1.5", x("//Action[ActionName='KukaSpotWeld.1']//Activity[@ActivityType='DelayActivity']//EndTime"));
        assertEquals("2 Open", values("KukaSpotRetract.1"));
        assertEquals("SOpen", x("//Action[ActionName='KukaSpotRetract.1']//HomeName"));
        assertEquals("SGun SGun", all("//Action/ToolResource/ResourceName"));
        }

    @Test
    void spotDataDeclarationFillsTheWeldsBeforeIt() throws Exception
        {
        spot sp = new spot();
        sp.createSpotWeldAction(GUN_DATA, co, doc, list);
        sp.createSpotRetractAction(GUN_DATA, co, doc, list);
        // Declared after both actions, it is expected to fill the weld's three SSDAT1 names with
        // 10, 7 and 3.5 from CLO_TM, PGNO1 and PRESS1; PAIR, PGNO2 and PRESS2 appear in no
        // expected value.
        sp.spotDataDecl("DECL SPOT_TYPE SSDAT1={GUN 1,PAIR #FIRST,RETR #CLO,CLO_TM 10,PGNO1 7,PRESS1 3.5,PGNO2 1,PRESS2 0}");
        sp.modifyWeldAttributes(resource);

        assertEquals("1 Close 10 7 3.5", values("KukaSpotWeld.1"));
        assertEquals("1 Close", values("KukaSpotRetract.1"));
        }
    }
