/*
 * Runs MotomanUploader.main end to end: each test writes job files into a fresh JUnit temp folder,
 * uploads MAIN.JBI with ten arguments, and then parses the XML and reads the log. Each upload also
 * checks through /proc/self/fd that no handle on a file in the folder stays open after main
 * returns. Several tests upload twice into the same folder, and the assertions after the second
 * run expect out.xml and log.txt rewritten by it. Success is judged by the DONE text in the log,
 * failure by "ERROR" and "upload failed".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

// Each test writes job files into a folder, uploads MAIN.JBI through MotomanUploader.main as DELMIA starts it,
// and reads the XML and the log that come out.
class MotomanUploaderTest
    {
    /**
     * One type per robot axis; tests with auxiliary axes append theirs after it, robot axes first.
     */
    private static final String ROBOT = "Rotational\tRotational\tRotational\tRotational\tRotational\tRotational";
    private static final String PULSE = "///TOOL 0\n///POSTYPE PULSE\n///PULSE\n";
    private static final String DONE = "Java parsing completed successfully.";

    @TempDir
    Path dir;
    private Document xml;
    private String log;

    // a job file: its //POS lines and its instructions between NOP and END
    private void job(String name, String pos, String inst) throws Exception
        {
        // Only MAIN gets the upper-case .JBI, called jobs .jbi, the form the missing-job test
        // expects in the log; every pos and inst line must end in "\n", since the text runs
        // straight into the next header.
        Files.writeString(dir.resolve(name + (name.equals("MAIN") ? ".JBI" : ".jbi")),
                          "/JOB\n//NAME " + name + "\n//POS\n" + pos + "//INST\n///DATE 2026/12/10 09:00\nNOP\n" + inst + "END\n");
        }

    private void upload(String axes, String types, String params) throws Exception
        {
        // Only this form parses out.xml, so the unwritable-path test calls the other one directly.
        upload("out.xml", axes, types, params);
        xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
        }

    // uploads MAIN.JBI into the XML file of that name in the folder, and reads the log
    private void upload(String xmlName, String axes, String types, String params) throws Exception
        {
        // "Gun1" is the gun name, "T0\tT1" the tool profiles that ///TOOL 0 and 1 pick, and the
        // last argument the home names, whose second, CloseHome, a servo spot weld is expected to
        // use.
        MotomanUploader.main(new String[] {dir.resolve("MAIN.JBI").toString(), dir.resolve(xmlName).toString(),
                                           dir.resolve("log.txt").toString(), "1\t1\t1", axes, types, "Gun1", "T0\tT1",
                                           params, "WeldHome\tCloseHome\tOpenHome"});
        // Checked after main returns, so a stream an upload leaves open fails the test even when
        // XML and log are right.
        assertEquals(0, openHandles(), "a file in the folder is left open");
        log = Files.readString(dir.resolve("log.txt"));
        }

    // how many of this process' file handles are open on files in the folder, read from Linux's /proc
    private long openHandles() throws Exception
        {
        // toRealPath resolves links in the temp path so it compares with the canonical targets
        // below; the trailing "/" keeps a sibling folder whose name merely starts the same from
        // counting.
        String folder = dir.toRealPath() + "/";
        long count = 0;
        try (DirectoryStream<Path> handles = Files.newDirectoryStream(Path.of("/proc/self/fd")))
            {
            // Each entry is a link to what that handle has open, which getCanonicalPath follows;
            // the listing stream itself is open on /proc, so it never counts.
            for (Path handle : handles)
                if (handle.toFile().getCanonicalPath().startsWith(folder))
                    count++;
            }
        return count;
        }

    private String x(String path) throws Exception
        {
        return Xml.x(xml, path);
        }

    private String all(String path) throws Exception
        {
        return Xml.all(xml, path);
        }

    private double joint(String activity, int dof) throws Exception
        {
        // A missing joint gives "" and parseDouble throws, failing the test before any comparison.
        return Double.parseDouble(x("//Activity[ActivityName='" + activity + "']//Joint[@DOFNumber='" + dof + "']/JointValue"));
        }

    private String attr(String activity, String name) throws Exception
        {
        // Matches an Activity by ActivityName or an Action by ActionName and reads only its own
        // AttributeList.
        return x("//*[ActivityName='" + activity + "' or ActionName='" + activity + "']/AttributeList/Attribute[AttributeName='"
                 + name + "']/AttributeValue");
        }

    @Test
    void motionsTheirJointValuesAndProfiles() throws Exception
        {
        job("MAIN", "///TOOL 1\n///POSTYPE PULSE\n///PULSE\nC00000=1000,0,0,0,0,-500\nC00001=0,0,0,0,0,0\n"
                    + "C00002=0,0,0,0,0,0\nC00003=0,0,0,0,0,0\n",
            "MOVJ C00000 VJ=50.00\nMOVL C00001 V=250.0 PL=2\nMOVC C00002 V=100.0\nMOVC C00003 V=100.0\n");
        // Both expected joints fit (pulses - ZeroValue) / PulseValue × 360 degrees: axis 1 is 1000
        // / 4000 × 360 = 90, axis 6 is (-500 - 500) / 1000 × 360 = -360.
        upload("6\t0\t0\t0", ROBOT, "PulseValue.1=4000\tZeroValue.1=0\tPulseValue.6=1000\tZeroValue.6=500");

        assertTrue(log.contains(DONE), log);
        // Two MOVC lines in a row are expected as the via point, then the circular end.
        assertEquals("Joint Linear CircularVia Circular", all("//Activity/MotionAttributes/MotionType"));
        assertEquals(90.0, joint("RobotMotion.1", 1), 1e-9);
        assertEquals(-360.0, joint("RobotMotion.1", 6), 1e-9);
        assertEquals("VJ=50.00 V=250.0 V=100.0 V=100.0", all("//Activity/MotionAttributes/MotionProfile"));
        assertEquals("Percent 50.0", x("//MotionProfile[Name='VJ=50.00']/MotionBasis") + " " + x("//MotionProfile[Name='VJ=50.00']/Speed"));
        assertEquals("Absolute 0.25", x("//MotionProfile[Name='V=250.0']/MotionBasis") + " " + x("//MotionProfile[Name='V=250.0']/Speed"));
        // The MOVJ without PL gets the default profile, while the MOVC lines without PL keep PL=2
        // from the MOVL before them.
        assertEquals("MotomanDefault PL=2 PL=2 PL=2", all("//Activity/MotionAttributes/AccuracyProfile"));
        assertEquals("63.0 50.0", all("//AccuracyProfile/AccuracyValue"));
        // ///TOOL 1 picks T1, the second name of the tool argument.
        assertEquals("T1", x("//Activity[ActivityName='RobotMotion.1']/MotionAttributes/ToolProfile"));

        upload("6\t0\t0\t0", ROBOT, "XRCPositionLevel=8");
        // XRCPositionLevel=8 changes the PL=2 value from 50.0 to 25.0; the default stays 63.0.
        assertEquals("63.0 25.0", all("//AccuracyProfile/AccuracyValue"));
        }

    @Test
    void positionVariablesAndExternalAxesWithTheirMapping() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\nBC00000=2500,1000\nEC00000=100,30\nP0001=0,0,0,0,0,0\nBP0001=400,600\nEX0001=50,20\n",
            "MOVJ C00000 BC00000 EC00000 VJ=50.00\nMOVJ P0001 BP0001 EX0001 VJ=50.00\n");
        // Counts 6, 2, 1, 1 make DOFs 7 and 8 rail, 9 tool and 10 positioner; BC.1=8 and BC.2=7
        // send the first BC value to DOF 8 and the second to DOF 7, and EC.1 and EC.2 map
        // likewise.
        upload("6\t2\t1\t1", ROBOT + "\tTranslational\tTranslational\tTranslational\tRotational", "BC.1=8\tBC.2=7\tEC.1=10\tEC.2=9");

        assertTrue(log.contains(DONE), log);
        // BC00000=2500,1000 gives DOF 8 2.5 and DOF 7 1.0, translational values divided by 1000;
        // EC00000=100,30 gives the rotational DOF 10 100.0 and DOF 9 0.03.
        assertEquals(1.0, joint("RobotMotion.1", 7), 1e-9);
        assertEquals(2.5, joint("RobotMotion.1", 8), 1e-9);
        assertEquals(0.03, joint("RobotMotion.1", 9), 1e-9);
        assertEquals(100.0, joint("RobotMotion.1", 10), 1e-9);
        assertEquals("RailTrackGantry RailTrackGantry EndOfArmTooling WorkpiecePositioner",
                     all("//Activity[ActivityName='RobotMotion.1']//Joint/@AuxAxisType"));
        assertEquals("C 00000 BC EC", attr("RobotMotion.1", "PosType") + " " + attr("RobotMotion.1", "PosReg") + " "
                     + attr("RobotMotion.1", "BType") + " " + attr("RobotMotion.1", "EType"));

        // The same mapping applies to BP and EX: BP0001=400,600 gives DOF 8 0.4 and DOF 7 0.6.
        assertEquals(0.6, joint("RobotMotion.2", 7), 1e-9);
        assertEquals(0.4, joint("RobotMotion.2", 8), 1e-9);
        assertEquals(0.02, joint("RobotMotion.2", 9), 1e-9);
        assertEquals(50.0, joint("RobotMotion.2", 10), 1e-9);
        assertEquals("0001 0001 0001 P 0001 BP EX", all("//Activity[ActivityName='RobotMotion.2']/AttributeList/Attribute/AttributeValue"));
        }

    @Test
    void delaysOutputsPulsesAndWaits() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\n",
            "MOVJ C00000 VJ=50.00\nTIMER T=1.25\nDOUT OT#(3) ON\nPULSE OT#(4) T=0.50\nPULSE OT#(7)\nWAIT IN#(6)=ON T=2.00\n");
        // With CommentWaitSignal=false the WAIT becomes a wait activity; with the empty parameters
        // below it stays only a comment.
        upload("6\t0\t0\t0", ROBOT, "CommentWaitSignal=false");

        assertTrue(log.contains(DONE), log);
        assertEquals("1.25", x("//Activity[ActivityName='RobotDelay.1']/ActivityTime/EndTime"));
        // Port number, value and duration per set activity: DOUT has 0.0, PULSE T=0.50 has 0.5,
        // and a PULSE without T has 0.3.
        assertEquals("3 true 0.0 4 true 0.5 7 true 0.3", all("//Activity[@ActivityType='SetIOActivity']/*[not(self::ActivityName or self::PortName)]"));
        assertEquals("6 true 2.0", all("//Activity[@ActivityType='WaitForIOActivity']/*[self::PortNumber or self::SignalValue or self::MaxWaitTime]"));

        upload("6\t0\t0\t0", ROBOT, "");
        assertEquals("0", x("count(//Activity[@ActivityType='WaitForIOActivity'])"));
        assertEquals("Robot Language:WAIT IN#(6)=ON T=2.00", x("//ActivityList/AttributeList/Attribute[AttributeName='PostComment1']/AttributeValue"));
        }

    @Test
    void calledJobsAreUploadedAndAMissingOneFails() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\n", "MOVJ C00000 VJ=50.00\nCALL JOB:SUB\n");
        job("SUB", PULSE + "C00000=10,0,0,0,0,0\n", "MOVJ C00000 VJ=20.00\n");
        upload("6\t0\t0\t0", ROBOT, "");

        assertTrue(log.contains(DONE), log);
        assertEquals("MAIN SUB", all("//ActivityList/@Task"));
        assertEquals("SUB", x("//ActivityList[@Task='MAIN']/Activity[ActivityName='RobotCall.1']/CalledTask"));
        // Motion numbering runs on across jobs, so SUB's move is RobotMotion.2; with no PulseValue
        // parameter its 10 pulses come out as 10.0.
        assertEquals(10.0, joint("RobotMotion.2", 1), 1e-9);

        // a missing job fails the upload, and the jobs called after it are still uploaded
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\n", "MOVJ C00000 VJ=50.00\nCALL JOB:GONE\nCALL JOB:SUB\n");
        upload("6\t0\t0\t0", ROBOT, "");
        assertTrue(log.contains("ERROR: ") && log.contains("GONE.jbi") && log.contains("upload failed") && !log.contains(DONE), log);
        // Though the upload failed, out.xml is still written, with SUB uploaded after the missing
        // job.
        assertEquals("MAIN SUB", all("//ActivityList/@Task"));
        }

    @Test
    void spotWeldingAndGunChange() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\nEC00000=1500\nC00001=0,0,0,0,0,0\nEC00001=500\n",
            "MOVL C00000 EC00000 V=100.0 PL=0\nSVSPOT GUN#(1) PRESS#(2) WTM=1 WST=0\nMOVL C00001 EC00001 V=100.0\n"
            + "SVSPOTMOV C00001 EC00001 V=100.0 PLIN=1 PLOUT=2 CLF#(3) GUN#(1) PRESS#(2) WTM=1 WST=0\n"
            + "SVGUNCL GUN#(2) PRESSCL#(1) TWC-A\nGUNCHG GUN#(2) PICK\nGUNCHG GUN#(2) PLACE\n"
            + "MOVL C00000 EC00000 V=100.0 PL=1 CLF#(4) GUN#(2) PRESS#(1) WTM=0 WST=1\n");
        String axes = ROBOT + "\tTranslational\tTranslational";
        // Tool.1 and Tool.2 name the guns of GUN#(1) and GUN#(2); with PulseValue.7=100 the
        // gun-axis values 1500 and 500 are expected as 0.015 and 0.005.
        upload("6\t0\t2\t0", axes, "Tool.1=GunA\tTool.2=GunB\tPulseValue.7=100\tZeroValue.7=0");

        assertTrue(log.contains(DONE), log);
        assertEquals("GunA", x("//Action[ActionName='MRCSpotWeld.1']/ToolResource/ResourceName"));
        assertEquals("1 2 1 0", all("//Action[ActionName='MRCSpotWeld.1']/AttributeList/Attribute/AttributeValue"));
        // the gun closes to the value of the move before and opens to the value of the move after
        assertEquals("0.015 0.005", all("//Action[ActionName='MRCSpotWeld.1']//JointValue"));
        assertEquals("CloseHome", x("//Action[ActionName='MRCSpotWeld.2']//Activity[last()]//HomeName"));
        // SVSPOTMOV puts PLIN, PLOUT and CLF (1, 2, 3) before GUN, PRESS, WTM and WST (1 2 1 0),
        // and its own position becomes the Linear move before the action.
        assertEquals("1 2 3 1 2 1 0", all("//Action[ActionName='MRCSpotWeld.2']/AttributeList/Attribute/AttributeValue"));
        assertEquals("Linear", x("//Action[ActionName='MRCSpotWeld.2']/preceding-sibling::Activity[1]/MotionAttributes/MotionType"));
        // SVGUNCL GUN#(2) PRESSCL#(1) TWC-A is expected as a dry spot on GunB with 2, 1 and A.
        assertEquals("GunB 2 1 A", x("//Action[ActionName='MRCSpotDry.1']/ToolResource") + " "
                     + all("//Action[ActionName='MRCSpotDry.1']/AttributeList/Attribute/AttributeValue"));
        assertEquals("GunB T0", all("//Action[ActionName='MRCSpotToolPick.1']//Activity[@ActivityType='DNBIgpMountActivity']/*[self::MountTool or self::SetToolProfile]"));
        assertEquals("GunB", x("//Action[ActionName='MRCSpotToolPlace.1']//UnmountTool"));
        // a move line that carries spot-weld conditions is both the move and the weld
        assertEquals("PL=1 GunB 4 2 1 0 1", x("//Action[ActionName='MRCSpotWeld.3']/preceding-sibling::Activity[1]//AccuracyProfile") + " "
                     + x("//Action[ActionName='MRCSpotWeld.3']/ToolResource") + " " + all("//Action[ActionName='MRCSpotWeld.3']/AttributeList/Attribute/AttributeValue"));

        upload("6\t0\t0\t0", ROBOT, "");
        assertTrue(log.contains("ERROR-Robot must have an external axis to upload Servo Gun program.") && log.contains("upload failed"), log);
        }

    @Test
    void arcStartAndEndProfiles() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\nC00001=0,0,0,0,0,0\n",
            "MOVL C00000 V=100.0\nARCON ASF#(3)\nMOVL C00001 V=100.0\nARCOF AEF#(2)\n"
            + "MOVL C00000 V=100.0\nARCON AC=200 AVP=100 T=0.30 V=60\nMOVL C00001 V=100.0\nARCOF AC=30 AVP=90 T=0.50\n"
            + "MOVL C00000 V=100.0\nARCON AC=200 AVP=100 T=0.30 V=60\nMOVL C00001 V=100.0\nARCOF AC=30 AVP=90 T=0.50\n");
        upload("6\t0\t0\t0", ROBOT, "");

        assertTrue(log.contains(DONE), log);
        // ASF#(3) and AEF#(2) give file_as3 and file_ae2; the inline conditions give as1 and ae1,
        // and the repeated identical pair reuses them, as only one instance of each exists.
        assertEquals("file_as3 as1", all("//UserProfile[@Type='ARCStart']/UserProfileInstance/@Name"));
        assertEquals("file_ae2 ae1", all("//UserProfile[@Type='ARCEnd']/UserProfileInstance/@Name"));
        // Holds false, then V, AC, AVP and T of the inline ARCON.
        assertEquals("false 60 200 100 0.30", all("//UserProfileInstance[@Name='as1']/*/Value"));
        assertEquals("file_as3 file_ae2 as1 ae1 as1 ae1", all("//Activity/MotionAttributes/UserProfile"));
        assertEquals("ArcOn.1 ArcOf.2 ArcOn.3", all("//Activity[MotionAttributes/UserProfile][position() < 4]/ActivityName"));
        }

    @Test
    void commentsAndUnparsedLines() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\n", "'first\nMOVJ C00000 VJ=50.00\nSPEED VJ=10\n'last\n");
        upload("6\t0\t0\t0", ROBOT, "");
        // A comment line before a move is attached to it as PreComment1.
        assertEquals("first", attr("RobotMotion.1", "PreComment1"));
        assertEquals("Robot Language:SPEED VJ=10 last", all("//ActivityList/AttributeList/Attribute[starts-with(AttributeName,'PostComment')]/AttributeValue"));

        upload("6\t0\t0\t0", ROBOT, "OLPStyle=OperationComments");
        // With OperationComments each comment and unparsed line becomes an Operation activity, and
        // no Comment1 attribute remains.
        assertEquals("Comment.1 RobotMotion.1 Robot Language.1 Comment.2", all("//ActivityList/Activity/ActivityName"));
        assertEquals("first SPEED VJ=10 last", all("//Activity[@ActivityType='Operation']//AttributeValue"));
        assertEquals("0", x("count(//Attribute[contains(AttributeName,'Comment1')])"));
        }

    @Test
    void logicProgramAndItsCalledJobs() throws Exception
        {
        // A MAIN with no positions and only jumps, I/O and a call is expected as program logic,
        // split at the label "*" into Job1 and Job2.
        job("MAIN", "", "JUMP *J1 IF IN#(3)=ON\nDOUT OT#(4) ON\nCALL JOB:SUB\n*\nWAIT IN#(5)=OFF\nDOUT OT#(2) OFF\n");
        job("SUB", PULSE + "C00000=0,0,0,0,0,0\n", "MOVJ C00000 VJ=20.00\n");
        upload("6\t0\t0\t0", ROBOT, "");

        assertTrue(log.contains(DONE), log);
        assertEquals("MAIN", x("//ProgramLogic/Jobs/@Name"));
        // Job1 opens with the JUMP condition reversed, IN#(3)=ON as "DI3 = false", then the DOUT
        // and the call of SUB.
        assertEquals("DI3 = false DO4 = true SUB", all("//Job[@Name='Job1']/*"));
        assertEquals("true DI5 = false DO2 = false", all("//Job[@Name='Job2']/*"));
        // Inputs precede outputs, and DO2 precedes DO4 though DO4 comes first in the job.
        assertEquals("DI3 DI5 DO2 DO4", all("//Inputs/Input/@InputName | //Outputs/Output/@OutputName"));
        assertEquals("SUB", x("//Resource/ActivityList[following-sibling::ProgramLogic]/@Task"));

        // a logic program that ends without END is read to its end and let go
        Files.writeString(dir.resolve("MAIN.JBI"), "/JOB\n//NAME MAIN\n//POS\n//INST\nNOP\nDOUT OT#(4) ON\n");
        upload("6\t0\t0\t0", ROBOT, "");
        // Without a JUMP, Job1 is expected to open with "true".
        assertEquals("true DO4 = true", all("//Job[@Name='Job1']/*"));
        }

    @Test
    void toolFileGivesToolProfiles() throws Exception
        {
        Files.writeString(dir.resolve("TOOL.CND"), "//TOOL 2\n///NAME TORCH\n12.5,0.0,310.0,0.00,90.00,0.00\n0,0,0\n1.5\n0,0,0\n0\n"
                          + "//TOOL 3\n///NAME\n0.0,0.0,150.0,0.00,0.00,180.00\n0,0,0\n1.5\n0,0,0\n0\n");
        job("MAIN", "///TOOL 2\n///POSTYPE PULSE\n///PULSE\nC00000=0,0,0,0,0,0\n", "MOVJ C00000 VJ=50.00\n");
        upload("6\t0\t0\t0", ROBOT, "");

        assertTrue(log.contains(DONE), log);
        // The nameless tool 3 is expected as "TOOL 3".
        assertEquals("TORCH TOOL 3", all("//ToolProfile/Name"));
        // X, Y and Z are divided by 1000 (12.5 to 0.0125, 310.0 to 0.31) while the three angles
        // stay in degrees.
        assertEquals("0.0125 0.0 0.31 0.0 90.0 0.0", x("//ToolProfile[Name='TORCH']/TCPOffset/@X") + " "
                     + x("//ToolProfile[Name='TORCH']/TCPOffset/@Y") + " " + x("//ToolProfile[Name='TORCH']/TCPOffset/@Z") + " "
                     + x("//ToolProfile[Name='TORCH']/TCPOffset/@Rx") + " " + x("//ToolProfile[Name='TORCH']/TCPOffset/@Ry") + " "
                     + x("//ToolProfile[Name='TORCH']/TCPOffset/@Rz"));
        assertEquals("TORCH", x("//Activity/MotionAttributes/ToolProfile"));

        // a tool file that can't be read is logged, and the job still uploads
        Files.delete(dir.resolve("TOOL.CND"));
        // A folder with the tool file's name makes the path exist but fail to be read as a file.
        Files.createDirectory(dir.resolve("TOOL.CND"));
        upload("6\t0\t0\t0", ROBOT, "");
        assertTrue(log.contains("ERROR: " + dir.resolve("TOOL.CND")) && log.contains(DONE), log);
        assertEquals("RobotMotion.1", x("//Activity/ActivityName"));
        }

    @Test
    void anXmlFileThatCannotBeWrittenFailsTheUpload() throws Exception
        {
        job("MAIN", PULSE + "C00000=0,0,0,0,0,0\n", "MOVJ C00000 VJ=50.00\n");
        // The folder gone does not exist, so writing the XML is expected to fail; the
        // four-argument upload skips parsing, yet the open-handle check still runs.
        upload("gone/out.xml", "6\t0\t0\t0", ROBOT, "");
        assertTrue(log.contains("ERROR: " + dir.resolve("gone/out.xml")) && log.contains("upload failed") && !log.contains(DONE), log);
        }
    }
