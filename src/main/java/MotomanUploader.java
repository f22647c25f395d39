/*
 * Turns a robot job program, the jobs it calls and an optional TOOL.CND file beside it into the
 * base class's upload XML document. The constructor turns arguments and parameter data into axis
 * mappings, encoder scaling, tool names and a table of line patterns. Main then scans the program
 * once to pick the logic-program path or the motion-program path. Each path tests every line
 * against the pattern table in index order and hands the first match to a handler that appends
 * elements to the document. Position lines are stored before moves look them up, comments wait for
 * the next activity, and called jobs are queued and parsed last.
 */
import Kuka.util;

import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadBaseClass;
import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadEnumeratedTypes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 *
 * The MotomanUploader class parses the Motoman MRC Inform II program and converts it into the uploader XML document
 *
 */
public class MotomanUploader extends DNBIgpOlpUploadBaseClass
    {

    /******** Instance Variables ****************************************/

    private static final String VERSION = "Northwind Labs Motoman MRC Inform II Uploader Version 5 Release 17 SP5.\n";
    private static final String COPYRIGHT = "Copyright Northwind Labs 1986-2005, All Rights Reserved.\n";

    /**
     * Set by the ///PULSE and ///RECTAN header lines and stamped onto each C or P position as it
     * is read; processTarget builds a joint target only for positions stamped JOINT.
     */
    private int m_targetType=0; //1=joint; 2=cartesian

    private int m_numCStatements=0;

    //Number of axes
    private int m_numRobotAxes;
    /**
     * Rail axes are fed by BC/BP position lines, tool-side and workpiece-positioner axes by EC/EX
     * lines; model axes are numbered robot first, then rail, then the other two groups in the
     * order EndOfArmToolingFirst selects.
     */
    private int m_numAuxAxes;
    private int m_numExtAxes;
    private int m_numWorkAxes;

    /**
     * Each counter numbers one kind of generated activity or action, starting at 1 and advancing
     * after use; m_moveCounter is also advanced by the two motions inside every spot action, so
     * move numbers in the output are shared between plain moves and spot actions.
     */
    private int m_commentCounter=1;
    private int m_rbtLangCounter=1;
    private int m_delayCounter=1;
    private int m_moveCounter=1;
    private int m_spotWeldCounter=1;
    private int m_spotDryCounter=1;
    private int m_spotPickCounter=1;
    private int m_spotPlaceCounter=1;
    /**
     * Parsed from the tab-separated fourth argument in the constructor.
     */
    private int m_accProfNum;
    private int m_motionProfNum;
    private int m_toolProfNum;
    /**
     * Insertion index for programCallNames; processNAMEStatement decrements it when the job being
     * parsed removes its own name from the queue.
     */
    private int programCallCount=0;
    /**
     * Number of buffered lines in commentLines still waiting to be attached; addAttributeList
     * copies that many from the front of the list and then resets this to zero.
     */
    private int commentCount=0;
    /**
     * Shared by checkJobElem and processJobStartLogicProg, so jobs are named Job1, Job2 and so on
     * in the order they are created, whichever method creates them.
     */
    private int jobCount=0; //for logic program
    /**
     * Next number for a new explicit arc profile name (as1, as2, ... and ae1, ae2, ...); each
     * counter advances only when no existing profile has the same values.
     */
    private int arcStartCount=1;
    private int arcEndCount=1;

    //Motion parameters
    private static final int JOINT=1;
    private static final int CARTESIAN=2;
    /**
     * Size of m_toolProfileNames; the tool-file reader and getToolName (when a tool file exists)
     * index that array directly by tool number.
     */
    private static final int NumOfTools=24; //0 - 23

    /**
     * Starts as the seventh argument and is replaced by the Tool.N entry for the gun or tool
     * number named in each spot-weld, spot-dry, pick or place line, when that entry exists; later
     * actions keep the last value.
     */
    private String m_mountedTool;

    /**
     * Indexed by controller tool number: slot 0 holds the seventh argument unless a Tool.0
     * parameter replaces it, and gaps left by higher Tool.N parameters hold null.
     */
    private ArrayList mountedTools;

    /**
     * Set by main once the tool file has been read; getToolName then takes names only from
     * m_toolProfileNames.
     */
    private static boolean toolFileExists;
    /**
     * True until a MOVC is seen; the first MOVC after any joint or linear move becomes a
     * circular-via motion, later consecutive MOVCs become circular motions, and any MOVJ or MOVL
     * sets it back to true.
     */
    private static boolean firstCircular;

    /**
     * Decides which non-rail group comes first in model axis numbering: true puts tool-side axes
     * before workpiece-positioner axes; the EndOfArmToolingFirst parameter can set it false.
     */
    private boolean EndOfArmToolingFirst;

    /**
     * Entry j-1 gives the 1-based model axis number for the j-th value of a BC/BP line (or of an
     * EC/EX line for the second array). Defaults follow the robot axes in order; BC.n and EC.n
     * parameters override single entries.
     */
    private int[] m_bcAxisMapping;
    private int[] m_ecAxisMapping;

    /**
     * Per model axis, indexed by axis number minus one: pulses per revolution (or per unit for
     * translational axes) and the pulse count at zero. NaN means the PulseValue.n or ZeroValue.n
     * parameter was absent, and the conversion then passes the raw pulse count through.
     */
    private double[] m_resolution;
    private double[] m_zeroOffset;

    /**
     * Joint value of the last tool-side external axis converted by formatJointValueInPulses, or
     * NaN. A spot action uses it as its first motion target and clears it; modifySpotOpenJoint
     * reads it without clearing.
     */
    private double dCloseJ=Double.NaN;

    /**
     * 1 by default, so WAIT lines in a motion program become comment text; the
     * CommentWaitSignal=false parameter sets 0 and makes them wait-for-input activities.
     */
    private int m_commentWaitSignal=1;

    /**
     * Carried from move to move: a MOV line without a PL value reuses the name set by the last
     * move that had one, starting with the default profile main creates before parsing.
     */
    private String m_accuracyProfileName = "MotomanDefault";

    /**
     * Target names for the first and second motions inside each spot action; the tenth argument,
     * tab-separated, overrides them in order.
     */
    private String weldHome;
    private String closeHome;
    private String openHome;

    private Document m_xmlDoc; //The xml document being processed

    /**
     * Name from the last 'TAG line; the next C or P position takes it as its tag name and clears
     * it back to empty.
     */
    private String m_currentTagPoint;

    /**
     * Set by ///TOOL lines and stamped onto each position read afterwards; each MOV line then
     * resets it to the tool stored with its target before asking getToolName.
     */
    private int m_currentToolNumber;

    /**
     * -1 unless the XRCPositionLevel parameter is given; only the value 8 changes how
     * createAccuracyProfile scales a position level.
     */
    private int xrc_pl=-1;

    // contains key words in OLP file
    private Pattern[] m_keywords;

    // array to that stores the name of types of operator of arcStart unknown value
    private String[] arcStartCond = {"Current", "Voltage", "Timer", "Speed", "Retry"};
    // array to that stores the name of types of operator of arcEnd unknown value
    private String[] arcEndCond = {"Current", "Voltage", "Timer", "AntStk"};

    // contains the servo gun axes type and external station axes type
    private String[] m_axisTypes;

    // contains Tool Names and select at run time
    private String[] m_toolProfileNames;

    // array list for target
    private ArrayList m_listOfRobotTargets, m_listOfAuxTargets, m_listOfExtTargets,
                      m_listOfSpeedValues, m_listOfAccuracyValues, programCallNames, commentLines;
    // inputNameNum contains the number that we get after checking for the input signals and convert
    // the number to DI followed by the input signal number
    private ArrayList inputNameNum, outputNameNum;
    // hashtable to store all the targets
    private Hashtable m_targetTypes, m_targetTools, m_tagNames, m_toolNumberMapping;
    /**
     * Same roles as the m_ lists and tables above, but for P, BP and EX position variables, so a P
     * and a C with the same number never overwrite each other.
     */
    private ArrayList p_listOfRobotTargets, p_listOfAuxTargets, p_listOfExtTargets;
    private Hashtable p_targetTypes, p_targetTools, p_tagNames;

    /**
     * Charset used only by processRobotProgram; the first-pass scan in main, the logic-program
     * reader and the tool-file reader use FileReader with the platform default charset.
     */
    private String prgFileEncoding = "US-ASCII";

    // the type of the logic program that upload
    private String uploadStyle = "General";

    /**
     * Used to find child elements by tag (and attribute) and to build the two motions inside spot
     * actions.
     */
    private util helper;

    // The Log file
    private static BufferedWriter bw;

    /******* Main Method **********************************************/


    /**
     * Constructs a new MotomanUploader object
     * @param args    <code>String[]</code> The command line arguments passed to the program
     * @throws ParserConfigurationException ParserConfigurationException thrown from super.
     */
    public MotomanUploader(String[] args) throws ParserConfigurationException
        {
        // The base class must be built first: the axis counts, axis types, parameter data and DOM
        // document read below all come from it.
        super(args);

        // Holds motion, accuracy and tool profile numbers in that order; fewer than three
        // tab-separated fields or a non-number makes the constructor throw.
        String[] profileNums = args[3].split("[\\t]+"); //split into tabs, for motion, acc and tool profiles
        m_mountedTool = args[6];

        mountedTools = new ArrayList(1);
        // Slot 0 is the tool mounted at start, so a gun or tool number 0 in the program resolves
        // to it unless Tool.0 is given.
        mountedTools.add(0, m_mountedTool);

        String[] toolProfiles = args[7].split("[\\t]+"); //split into tabs
        String[] homeNames = args[9].split("[\\t]+"); //split into tabs, for home names

        m_motionProfNum = Integer.parseInt(profileNums[0]);
        m_accProfNum = Integer.parseInt(profileNums[1]);
        m_toolProfNum = Integer.parseInt(profileNums[2]);

        //Set number of axes
        m_numRobotAxes = super.getNumberOfRobotAxes();
        m_numAuxAxes = super.getNumberOfRailAuxiliaryAxes();
        m_numExtAxes = super.getNumberOfToolAuxiliaryAxes();
        m_numWorkAxes = super.getNumberOfWorkpiecePositionerAuxiliaryAxes();

        //Dimension arrays
        m_bcAxisMapping = new int[m_numAuxAxes];
        // EC/EX values feed both tool-side and workpiece-positioner axes, so this mapping spans
        // both groups.
        m_ecAxisMapping = new int[m_numExtAxes+m_numWorkAxes];
        // Spans every model axis so it can be indexed by any axis number from 1 to the total,
        // minus one.
        m_resolution = new double[m_numRobotAxes+m_numAuxAxes+m_numExtAxes+m_numWorkAxes];
        m_zeroOffset = new double[m_numRobotAxes+m_numAuxAxes+m_numExtAxes+m_numWorkAxes];
        m_currentTagPoint = new String("");
        m_currentToolNumber = 0;
        // 300 slots are allocated but only 0 to 39 get real patterns below; the rest keep the
        // placeholder and fall to the default branches of every dispatch switch.
        m_keywords = new Pattern[300];
        m_axisTypes = super.getAxisTypes();

        m_listOfRobotTargets = new ArrayList(5);
        m_listOfAuxTargets = new ArrayList(2);
        m_listOfExtTargets = new ArrayList(2);

        m_listOfSpeedValues = new ArrayList(5);
        m_listOfAccuracyValues = new ArrayList(3);
        m_targetTypes = new Hashtable();
        m_targetTools = new Hashtable();
        m_tagNames = new Hashtable();
        m_toolNumberMapping = new Hashtable();

        p_listOfRobotTargets = new ArrayList(5);
        p_listOfAuxTargets = new ArrayList(2);
        p_listOfExtTargets = new ArrayList(2);
        p_targetTypes = new Hashtable();
        p_targetTools = new Hashtable();
        p_tagNames = new Hashtable();

        weldHome = new String("Home_1");
        closeHome = new String("Home_2");
        openHome = new String("Home_3");
        programCallNames = new ArrayList(1);
        commentLines = new ArrayList(2);
        inputNameNum = new ArrayList(1);
        outputNameNum = new ArrayList(1);
        helper = new util();

        //Get the XML document that we are dealing with
        m_xmlDoc = super.getDOMDocument();

        //Create tool profiles
        m_toolProfileNames = new String[NumOfTools];

        //Initialize content based
        for(int i=0 ; i<NumOfTools ; i++)
            {
            // Names beyond the given list stay null, and at most 24 are kept, so extra tab fields
            // are dropped.
            if(i<toolProfiles.length)
                {
                m_toolProfileNames[i] = toolProfiles[i];
                }
            }

        toolFileExists = false;
        firstCircular = true;

        // initialize EndOfArmToolingFirst - instance variable
        EndOfArmToolingFirst = true;

        // Example with 6 robot axes and 2 rail axes: BC values 1 and 2 map to model axes 7 and 8.
        for(int i=0;i<m_numAuxAxes;i++) //Initialize to default values
            {
            m_bcAxisMapping[i] = i+m_numRobotAxes+1;
            }

        for(int i=0;i<m_numExtAxes+m_numWorkAxes;i++) //Initialize to default values
            {
            // Example with 6 robot, 1 rail and 2 other axes: EC values 1 and 2 map to model axes 8
            // and 9.
            m_ecAxisMapping[i] = i+m_numRobotAxes+m_numAuxAxes+1;
            }

        for(int i=0;i<m_resolution.length;i++)
            {
            m_resolution[i]=Double.NaN;
            }

        for(int i=0;i<m_resolution.length;i++)
            {
            m_zeroOffset[i]=Double.NaN;
            }

        // initializing home names
        if(homeNames.length > 0)
            {
            weldHome = homeNames[0];
            }

        if(homeNames.length > 1)
            {
            closeHome = homeNames[1];
            }

        if(homeNames.length > 2)
            {
            openHome = homeNames[2];
            }

        //Apply parameters
        //Process Parameters to apply mapping
        Hashtable parameterData = super.getParameterData();
        Enumeration keys = parameterData.keys();
        Enumeration values = parameterData.elements();

        while (keys.hasMoreElements() && values.hasMoreElements())
            {
            String key = keys.nextElement().toString();
            String strValue = values.nextElement().toString();

            // Keys of the form Prefix.N are split at the first dot, and keyPart keeps the dot, so
            // "PulseValue.3" gives "PulseValue." and axis 3. A key without a dot gives keyIndex -1
            // and an empty keyPart, so only the whole-key tests further down can match it.
            int keyIndex = key.indexOf('.');
            String keyPart;

            keyPart = key.substring(0, keyIndex+1);

            try
                {
                // Axis numbers in parameter keys are 1-based. A number or value that does not
                // parse, or an axis beyond the arrays, throws, and the catch below skips just that
                // entry.
                if (keyPart.equalsIgnoreCase("PulseValue.")) //extract out the axis number
                    {
                    int axisNo = Integer.parseInt(key.substring(keyIndex+1));
                    m_resolution[axisNo-1] = Double.parseDouble(strValue);
                    continue;
                    }

                if (keyPart.equalsIgnoreCase("ZeroValue.")) //extract out the axis number
                    {
                    int axisNo = Integer.parseInt(key.substring(keyIndex+1));
                    m_zeroOffset[axisNo-1] = Double.parseDouble(strValue);
                    continue;
                    }

                // BC.n and EC.n send file value n to another model axis, e.g. BC.1=8 makes the
                // first BC value feed model axis 8 instead of the default.
                if (keyPart.equalsIgnoreCase("BC.")) //extract out the axis number
                    {
                    int fileAxis = Integer.parseInt(key.substring(keyIndex+1));
                    m_bcAxisMapping[fileAxis- 1] = Integer.parseInt(strValue);
                    continue;
                    }

                if (keyPart.equalsIgnoreCase("EC.")) //extract out the axis number
                    {
                    int fileAxis = Integer.parseInt(key.substring(keyIndex+1));
                    m_ecAxisMapping[fileAxis - 1] = Integer.parseInt(strValue);
                    continue;
                    }
                // Parsed with Boolean, so any text other than "true" (ignoring case) gives false.
                if (key.equalsIgnoreCase("EndOfArmToolingFirst")) //Check Axat Numbering
                    {
                    EndOfArmToolingFirst = (new Boolean(strValue)).booleanValue();
                    continue;
                    }
                // Example: with only slot 0 filled, Tool.3=GunB pads slots 1 and 2 with null and
                // adds GunB at 3; Tool.0 simply replaces slot 0.
                if(keyPart.equalsIgnoreCase("Tool."))
                    {
                    int controllerToolNo = Integer.parseInt(key.substring(keyIndex + 1));
                    if(mountedTools.size() > controllerToolNo)
                        {
                        mountedTools.set(controllerToolNo,strValue);
                        }
                    else
                        {
                        int _size = mountedTools.size();
                        while(_size < controllerToolNo)
                            {
                            mountedTools.add(_size, null);
                            _size++;
                            }
						
		        mountedTools.add(controllerToolNo, strValue);
                        }
                    continue;
                    }
                // Keyed by the text after the dot, because getToolName looks it up with the tool
                // number turned into a string; ToolProfile.2 is found for tool 2.
                if(keyPart.equalsIgnoreCase("ToolProfile."))
                    {
                    String toolProfileName=key.substring(keyIndex+1);
                    m_toolNumberMapping.put(toolProfileName, strValue);
                    continue;
                    }
                if(key.equalsIgnoreCase("ProgramFileEncoding"))
                    {
                    prgFileEncoding = strValue;
                    continue;
                    }
                if(key.equalsIgnoreCase("OLPStyle"))
                    {
                    uploadStyle = strValue;
                    continue;
                    }
                if(key.equalsIgnoreCase("XRCPositionLevel"))
                    {
                    xrc_pl = Integer.parseInt(strValue);
                    continue;
                    }
                // Any value other than "false" leaves wait lines as comment text.
                if(key.equalsIgnoreCase("CommentWaitSignal"))
                    {
                    if(strValue.equalsIgnoreCase("false"))
                        {
                        m_commentWaitSignal = 0;
                        }
                    continue;
                    }
                }
            catch (Throwable e)
                {
                // A failure while applying one entry skips only that entry; the remaining
                // parameters are still applied.
                continue;
                }
            }

        // setting keywords to some definite value to eliminate null pointer exception
        for (int i=0; i<m_keywords.length; i++ )
            {
            m_keywords[i] = Pattern.compile("dontMatchNothing",Pattern.CASE_INSENSITIVE);
            }

        // set keywords in the OLP file
        String timeParam, indexParam, optionalValue, inputCondition, valueParam, gunCondition;

        // Fragments shared by the patterns below. timeParam captures an optional T= value such as
        // " T=1.5"; indexParam captures the number in "#(3)"; inputCondition captures an input
        // number and ON/OFF, so " IN#(5)=ON" gives 5 and ON.
        timeParam = "\\s+T\\s*=\\s*(\\d+)?(\\.(\\d+)?)?";
        indexParam = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
        inputCondition = "\\s+IN" + indexParam + "=\\s*(ON|OFF)";
        valueParam = "\\s*=\\s*(\\d+)\\s*"; // for GUN#(1)PRESS#(1)WTM=1WST=1
        // Lets a keyword stand with or without "=n", capturing n when present; it is used for the
        // PLIN, PLOUT and WGO items of slot 39.
        optionalValue = "\\s*=?\\s*(\\d+)?\\s*";
        gunCondition = "\\s*GUN" + indexParam + "PRESS"+ indexParam + "WTM"+valueParam+"WST"+valueParam;

        // Slot order matters: every dispatch loop stops at the first slot that matches, so a 'TAG
        // line is claimed by slot 7 before the general quote-comment pattern in slot 16 can take
        // it.
        m_keywords[0] = Pattern.compile("^///\\s*NPOS",Pattern.CASE_INSENSITIVE); // for: ///NPOS=3,0,0,0,0,0
        m_keywords[1] = Pattern.compile("^///\\s*PULSE\\s*$",Pattern.CASE_INSENSITIVE);
        m_keywords[2] = Pattern.compile("^///\\s*RECTAN\\s*",Pattern.CASE_INSENSITIVE);
        // C, BC and EC lines hold stored positions; slots 35 to 37 below do the same for P, BP and
        // EX variables. Each pattern is anchored with ^, so "BC1" matches only slot 4, not slot 3.
        m_keywords[3] = Pattern.compile("^C[0-9]+", Pattern.CASE_INSENSITIVE);
        m_keywords[4] = Pattern.compile("^BC[0-9]+", Pattern.CASE_INSENSITIVE);
        // The negative lookahead rejects a MOVJ, MOVL or MOVC line that has a CLF#(n) followed by
        // gun conditions anywhere after the keyword.
        m_keywords[5] = Pattern.compile("^MOV[LJC](?!.*CLF" + indexParam + gunCondition + ")", Pattern.CASE_INSENSITIVE); // a move that carries spot-weld conditions is matched by [39]
        m_keywords[6] = Pattern.compile("^TIMER" + timeParam, Pattern.CASE_INSENSITIVE);
        m_keywords[7] = Pattern.compile("^'TAG", Pattern.CASE_INSENSITIVE);
        m_keywords[8] = Pattern.compile("^EC[0-9]+", Pattern.CASE_INSENSITIVE);
        // Groups are the output number and ON/OFF, e.g. "DOUT OT#(12) ON" gives 12 and ON;
        // processPULSEStatement reuses this slot on a DOUT line it builds itself.
        m_keywords[9] = Pattern.compile("^DOUT\\s+OT" + indexParam + "(ON|OFF)",Pattern.CASE_INSENSITIVE);
        m_keywords[10] = Pattern.compile("^PULSE\\s+OT" + indexParam + "(" + timeParam + ")?",Pattern.CASE_INSENSITIVE);
        // Groups 1 and 2 are the input number and state; group 3 is the whole optional T= part,
        // which processWAITStatement splits at '=' to get the timeout.
        m_keywords[11] = Pattern.compile("^WAIT" + inputCondition + "(" + timeParam + ")?",Pattern.CASE_INSENSITIVE);
        m_keywords[12] = Pattern.compile("^///\\s*TOOL\\s*([0-9]+)\\s*$", Pattern.CASE_INSENSITIVE); // for: ///TOOL 0
        m_keywords[13] = Pattern.compile("^//\\s*NAME", Pattern.CASE_INSENSITIVE);
        // Captures gun number, pressure number, WTM and WST in groups 1 to 4, e.g. "SVSPOT GUN#(1)
        // PRESS#(2) WTM=1 WST=0" gives 1, 2, 1 and 0.
        m_keywords[14] = Pattern.compile("^SVSPOT"+gunCondition, Pattern.CASE_INSENSITIVE);
        // Captures the gun number and the PRESSCL number in groups 1 and 2.
        m_keywords[15] = Pattern.compile("^SVGUNCL\\s*GUN" + indexParam + "PRESSCL"+ indexParam,Pattern.CASE_INSENSITIVE);
        m_keywords[16] = Pattern.compile("^'\\s*", Pattern.CASE_INSENSITIVE);
        m_keywords[17] = Pattern.compile("^NOP\\s*$", Pattern.CASE_INSENSITIVE);
        m_keywords[18] = Pattern.compile("^END\\s*$", Pattern.CASE_INSENSITIVE);
        m_keywords[19] = Pattern.compile("^/JOB\\s*$", Pattern.CASE_INSENSITIVE);
        m_keywords[20] = Pattern.compile("^//POS\\s*$", Pattern.CASE_INSENSITIVE);
        m_keywords[21] = Pattern.compile("^//INST\\s*$", Pattern.CASE_INSENSITIVE);
        m_keywords[22] = Pattern.compile("^///DATE\\s*", Pattern.CASE_INSENSITIVE);
        m_keywords[23] = Pattern.compile("^///ATTR\\s*", Pattern.CASE_INSENSITIVE);
        m_keywords[24] = Pattern.compile("^///GROUP", Pattern.CASE_INSENSITIVE);
        m_keywords[25] = Pattern.compile("^///POSTYPE", Pattern.CASE_INSENSITIVE);
        m_keywords[26] = Pattern.compile("^GUNCHG\\s*GUN" + indexParam + "PICK",Pattern.CASE_INSENSITIVE);
        m_keywords[27] = Pattern.compile("^GUNCHG\\s*GUN" + indexParam + "PLACE",Pattern.CASE_INSENSITIVE);
        // Everything after the colon is taken as the job name by both call handlers.
        m_keywords[28] = Pattern.compile("^CALL\\s+JOB:",Pattern.CASE_INSENSITIVE);
        // A line holding only "*" closes the current job in a logic program.
        m_keywords[29] = Pattern.compile("^\\*\\s*$",Pattern.CASE_INSENSITIVE);
        // A conditional jump starts a new job in a logic program; its input number and state are
        // groups 1 and 2.
        m_keywords[30] = Pattern.compile("^JUMP\\s+\\*\\w*\\s+IF" + inputCondition,Pattern.CASE_INSENSITIVE);
        // Each arc command has an explicit-values form (AC=...) and a file-number form (ASF#(n) or
        // AEF#(n)); both forms of one command go to the same handler, which parses the line again.
        m_keywords[31] = Pattern.compile("^ARCON\\s+AC=",Pattern.CASE_INSENSITIVE);
        m_keywords[32] = Pattern.compile("^ARCON\\s+ASF#\\(\\d+\\)",Pattern.CASE_INSENSITIVE);
        m_keywords[33] = Pattern.compile("^ARCOF\\s+AC=",Pattern.CASE_INSENSITIVE);
        m_keywords[34] = Pattern.compile("^ARCOF\\s+AEF#\\(\\d+\\)",Pattern.CASE_INSENSITIVE);
        m_keywords[35] = Pattern.compile("^P[0-9]+", Pattern.CASE_INSENSITIVE);
        m_keywords[36] = Pattern.compile("^BP[0-9]+", Pattern.CASE_INSENSITIVE);
        m_keywords[37] = Pattern.compile("^EX[0-9]+", Pattern.CASE_INSENSITIVE);
        m_keywords[38] = Pattern.compile("^///COMM\\s*", Pattern.CASE_INSENSITIVE);

        // spot weld conditions given on a move statement
        String pItem = "(PLIN)?" + optionalValue + "(PLOUT)?" + optionalValue + "CLF"+ indexParam + gunCondition + "(WGO)?" + optionalValue;
        // Unanchored, so it is found anywhere in a move line. Groups: 1-2 PLIN and its value, 3-4
        // PLOUT and its value, 5 CLF number, 6 gun, 7 pressure, 8 WTM, 9 WST, 10-11 WGO and its
        // value; processSpotWeldMovStatement reads them by these numbers.
        m_keywords[39] =Pattern.compile(pItem, Pattern.CASE_INSENSITIVE);

        }

    /**
     * This is the main method.
     * @param args The arguments passed in from the command line.
     * @throws SAXException TransformerFactory.
     * @throws ParserConfigurationException DocumentBuilderFactory.
     * @throws TransformerConfigurationException TransformerFactory.
     * @throws NumberFormatException NumberFormatting handling.
     * @throws StringIndexOutOfBoundsException Array size handling.
     */
    public static void main(String[] args) throws SAXException,
                                                  ParserConfigurationException,
                                                  TransformerConfigurationException,
                                                  NumberFormatException,
                                                  StringIndexOutOfBoundsException
        {

        /*** OBJECT CREATION ****************************************************************************/
        MotomanUploader uploader = new MotomanUploader(args); //Create Motoman Uploader Object

        /*** CREATE ACCURACY PROFILE ********************************************************************/

        uploader.createAccuracyProfile("-1", "MotomanDefault");

        /*** TOOL FILE DETECTED **************************************************************************/
        String programFullPath = uploader.getPathToRobotProgramFile();
        // The tool file and called jobs are looked up in the directory of the program file, e.g. a
        // program at jobs/MAIN.JBI gives jobs/TOOL.CND.
        File programFile = new File(programFullPath);
        String rbtFullPath = programFile.getParent() + File.separator;
        File rbtTool = new File(rbtFullPath+ "TOOL.CND");

        /*** START UPLOAD ********************************************************************************/
        String errorLogFullPath = uploader.getPathToErrorLogFile();

	    try
	        {
            // The log is overwritten on each run; every handler that reports an error writes
            // through this shared static writer, so it must be open before any parsing starts.
            bw = new BufferedWriter(new FileWriter(errorLogFullPath,false));
	        bw.write(VERSION);
	        bw.write(COPYRIGHT);
	        bw.write("\nStart of java parsing.\n\n");

            // The tool file is read before the program so that tool names are in place when moves
            // ask getToolName.
            if(rbtTool.exists())
                {
                uploader.processToolFile(rbtTool);
                toolFileExists = true;
                }

	        // First pass: the program counts as a logic program unless some line before END
	        // first-matches a position, move, spot-weld, gun-close or gun-change pattern.
	        boolean logicProg = true;

	        try (BufferedReader reader = new BufferedReader(new FileReader(programFullPath)))
	            {
		        String oneLine;

		        oneLine = reader.readLine();
		        while(oneLine != null)
		            {
                    if(oneLine.equals("")) // skip blank lines
                        {
                        oneLine = reader.readLine();
                        continue;
                        }
                    // Only the part before an exact END line decides the kind; anything after it
                    // is not scanned here.
                    if (oneLine.equalsIgnoreCase("END"))
                        break;

                    for (int i=0; i<uploader.m_keywords.length; i++)
                        {
                        Matcher matcher=uploader.m_keywords[i].matcher(oneLine);
                        // Only the first matching slot counts for each line, as in the parsing
                        // loops, so a line is classified by the same slot that will later dispatch
                        // it.
                        if(matcher.find())
                            {
                            switch(i)
                                {
                                case 3 :
                                case 4 :
                                case 5 :
                                case 8 :
                                case 14:
                                case 15:
                                case 26:
                                case 27:
                                case 35:
                                case 36:
                                case 37:
                                    logicProg = false;
                                    break;
                                default:
                                    break;
                                }
                            break;
                            }
                        }
                    oneLine = reader.readLine();

                    } // end of while
                } // end of try

            catch(java.io.IOException e)
                {
                e.getMessage();
                }

            int retValue = 0;

            // A logic program also gets any part after its END line parsed as motion statements,
            // from inside processRobotLogicProgram.
            if(logicProg == true)
                {
                retValue = uploader.processRobotLogicProgram(programFullPath);
                }
            else
                {
                retValue = uploader.processRobotProgram(programFullPath);
                }

            //if in the program there're program calls
            if(retValue == 0)
                {
                String oneProgramCall;

                // Runs only when the main program succeeded. Called jobs are parsed one at a time
                // from the front of the queue; parsing a job can queue further calls, so the loop
                // runs until no name is left. Results are OR-ed, so one failed job marks the whole
                // upload failed while the others are still tried.
                while(uploader.programCallNames.isEmpty() == false)
                    {
                    oneProgramCall = (String)(uploader.programCallNames.get(0));
                    retValue |= uploader.processRobotProgram(rbtFullPath + oneProgramCall);

                    // The job's own NAME line may already have removed this entry, in which case
                    // this removal changes nothing.
                    uploader.programCallNames.remove(oneProgramCall);
                    }
                }

            /*** NOTIFY FILE COMPLETION ********************************************************************/

            try
                {
                // The document is written even when some job failed; a write failure also marks
                // the run failed.
                uploader.writeXMLStreamToFile();
                }
            catch(java.io.IOException | TransformerException e)
                {
                bw.write("ERROR: " + e.getMessage() + "\n");
                retValue = 1;
                }

            if (retValue == 0)
                {
                bw.write("All the program statements have been parsed.\n");
                bw.write("\nJava parsing completed successfully.\n");
                }
            else
                {
                bw.write("\nERROR-Robot program upload failed.\n");
                }

            bw.write("\nEnd of java parsing.\n");
            bw.flush();
            bw.close();
            } // end of try

        catch(java.io.IOException e)
            {
            e.getMessage();
            }
        }

    // process what a robot logic program could possibly contain
    private int processRobotLogicProgram(String fullPath)
        {
        // Builds a ProgramLogic element with Inputs, Outputs and Jobs children under the resource;
        // jobs are filled while reading, inputs and outputs only after the whole file, from the
        // sorted number lists.
        Element resourceElem = super.getResourceElement(); //Get the ResourceElement node
	    Element logicElem = m_xmlDoc.createElement("ProgramLogic"); // create element
        resourceElem.appendChild(logicElem); //add the element to the resource element.
        Element inputElem = m_xmlDoc.createElement("Inputs");
        logicElem.appendChild(inputElem);
        Element outputElem = m_xmlDoc.createElement("Outputs");
        logicElem.appendChild(outputElem);
        Element jobElem = m_xmlDoc.createElement("Jobs");
        logicElem.appendChild(jobElem);
        // The job-list name is the file name without its last four characters, e.g.
        // "C:\jobs\LOGIC1.JBI" gives "LOGIC1"; the later of the last '/' and the last '\' marks
        // where it starts.
        int slash1 = fullPath.lastIndexOf('/');
        int slash2 = fullPath.lastIndexOf('\\');

        if (slash1 < slash2)
            slash1 = slash2;
        if (slash1 < 0)
            slash1 = 0;
        jobElem.setAttribute("Name", fullPath.substring(slash1+1, fullPath.length()-4));

        // Current job being filled: null between jobs, so the next DOUT, WAIT or CALL opens an
        // unconditional job through checkJobElem.
        Element currJobElem = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(fullPath)))
            {
            String oneLine;
		    oneLine = reader.readLine();

            while(oneLine != null)
                {
                if (oneLine.equals("")) // skip blank lines
                    {
                    oneLine = reader.readLine();
                    continue;
                    }

                // Lines after END are handed, on the same reader, to the motion-program parser; a
                // failure there is returned at once, and the input and output lists are written
                // only when it succeeds.
                if (oneLine.equalsIgnoreCase("END"))
                    {
                    int retValue = processRobotProgramLines(reader);
                    if (retValue == 0)
                        break;
                    else
                        return retValue;
                    }

                for (int i=0; i<m_keywords.length; i++)
                    {
                    Matcher matcher=m_keywords[i].matcher(oneLine);

                    if(matcher.find())
                        {
                        switch(i)
                            {
                            case 9: // DOUT
                                currJobElem = checkJobElem(currJobElem, jobElem);
                                processDOUTLogicProg(oneLine, currJobElem);
                                break;
                            case 11: // WAIT
                                currJobElem = checkJobElem(currJobElem, jobElem);
                                processWaitSignalLogicProg(oneLine, currJobElem);
                                break;
                            case 28: // CALL
                                currJobElem = checkJobElem(currJobElem, jobElem);
                                processCallLogicProg(oneLine, currJobElem);
                                break;
                            case 29: // Asterisk '*'
                                // Statements after a lone "*" go to a new job.
                                currJobElem = null;
                                break;
                            case 30: // JUMP to Job
                                // A JUMP always starts a new job, even when one is open; if the
                                // line fails the pattern checked there, currJobElem becomes null.
                                currJobElem = processJobStartLogicProg(oneLine, jobElem);
                                break;
                            default:
                                break; // do nothing
                            }
                        break; // exit the for loop
                        }
                    } // end of for

                oneLine = reader.readLine();
                } // end of while
            } // end of try

        catch(java.io.IOException e)
            {
            e.getMessage();
            return 1;
            }

        // Add input and output names
        for (int i=0; i<inputNameNum.size(); i++)
            {
            String name = (String)inputNameNum.get(i);
            Element oneInputElem = m_xmlDoc.createElement("Input");
            oneInputElem.setAttribute("InputName", "DI"+name);
            oneInputElem.setAttribute("InputNumber", name);
            inputElem.appendChild(oneInputElem);
            }

        for (int i=0; i<outputNameNum.size(); i++)
            {
            String name = (String)outputNameNum.get(i);
            Element oneOutputElem = m_xmlDoc.createElement("Output");
            oneOutputElem.setAttribute("OutputName", "DO"+name);
            oneOutputElem.setAttribute("OutputNumber", name);
            outputElem.appendChild(oneOutputElem);
            }

        return 0;
        }

    // check if the jobElement is created, if not create one and add it to the JobList
    private Element checkJobElem(Element currJobElem, Element jobListElem)
        {
        // The job is created on first use with a StartCondition whose expression is the literal
        // "true", so statements outside any JUMP-started job run unconditionally.
        if (currJobElem == null)
            {
            currJobElem = m_xmlDoc.createElement("Job");
            jobListElem.appendChild(currJobElem);
            jobCount++;
            currJobElem.setAttribute("Name", "Job"+jobCount);
            Element startElem = m_xmlDoc.createElement("StartCondition");
            currJobElem.appendChild(startElem);
            Element cond1Elem = m_xmlDoc.createElement("Expression");
            startElem.appendChild(cond1Elem);
            cond1Elem.appendChild(m_xmlDoc.createTextNode("true"));
            }
        return currJobElem;
        }

    // process the main job of the logic program
    private Element processJobStartLogicProg(String oneLine, Element jobListElem)
        {
        String indexParam, inputCondition;
	    Element jobElem;

        indexParam = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
        inputCondition = "\\s+IN" + indexParam + "=\\s*(ON|OFF)";
        // Same pattern as slot 30, compiled again here so that its groups belong to this matcher.
        Pattern pattern = Pattern.compile("^JUMP\\s+\\*\\w*\\s+IF" + inputCondition,Pattern.CASE_INSENSITIVE);
        // Pattern is Jump and then Job name in string followed by If and then IN (N) = ON
        Matcher matcher=pattern.matcher(oneLine);
	
        if (matcher.find() == false)
            return null;

        jobElem = m_xmlDoc.createElement("Job");
        jobListElem.appendChild(jobElem);
        jobCount++;
        jobElem.setAttribute("Name", "Job"+jobCount);
        Element startElem = m_xmlDoc.createElement("StartCondition");
        jobElem.appendChild(startElem);
        // processLogicExpr inverts the state for a start condition, e.g. "JUMP *L1 IF IN#(5)=ON"
        // yields the expression "DI5 = false".
        processLogicExpr(matcher, startElem);

        return jobElem;
        }

    // process WAIT statement of logic program
    private void processWaitSignalLogicProg(String oneLine, Element currJobElem)
        {
        String indexParam, inputCondition;
        Element logicExprElem;

        indexParam = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
        inputCondition = "\\s+IN" + indexParam + "=\\s*(ON|OFF)";
        // Unanchored, unlike slot 11, so a WAIT anywhere in the line is found.
        Pattern pattern = Pattern.compile("WAIT" + inputCondition,Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(oneLine);

        if (matcher.find() == false)
            return;

        // Example: "WAIT IN#(3)=OFF" gives a WaitExpression holding "DI3 = false".
        logicExprElem = m_xmlDoc.createElement("WaitExpression");
        currJobElem.appendChild(logicExprElem);
        processLogicExpr(matcher, logicExprElem);
        } // end for processWaitSignalLogicProg

    // match the pattern passed to it with the statements of logic program specially with the Wait signal and Jump statement
    private void processLogicExpr(Matcher matcher, Element logicExprElem)
        {
        String inputNum, cond;
        
        inputNum = matcher.group(1); // this is contained in matcher, 1 is an integer
        // Registers the input number so it is declared once in the Inputs list.
        addToArrayList(inputNameNum, matcher.group(1));

        // For a start condition the state is inverted (ON gives "= false"); a wait expression
        // keeps it as written (ON gives "= true").
        if (logicExprElem.getTagName().equals("StartCondition")) // In case of branch 
            {
            if (matcher.group(2).equalsIgnoreCase("ON"))
                cond = "DI"+inputNum+" = false";
            else
                cond = "DI"+inputNum+" = true";
            }
        else // In case of Wait signal
            {
            if (matcher.group(2).equalsIgnoreCase("ON"))
                cond = "DI"+inputNum+" = true";
            else
                cond = "DI"+inputNum+" = false";
            }

        Element cond1Elem = m_xmlDoc.createElement("Expression");
        logicExprElem.appendChild(cond1Elem);
        cond1Elem.appendChild(m_xmlDoc.createTextNode(cond));
        }

    // output signal that are turned on and off are processed by this method
    private void processDOUTLogicProg(String oneLine, Element currJobElem)
        {
        String indexParam;
        Element setOutElem;
        
        indexParam = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
        Pattern pattern = Pattern.compile("^DOUT\\s+OT" + indexParam + "(ON|OFF)",Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(oneLine);

        if (matcher.find())
            {
            setOutElem = m_xmlDoc.createElement("SetOutput");
            currJobElem.appendChild(setOutElem);
            
            String outputNum = matcher.group(1);
            String onOff;
            // Example: "DOUT OT#(7) ON" appends SetOutput text "DO7 = true" and registers output
            // 7.
            if (matcher.group(2).equalsIgnoreCase("ON"))
                onOff = "true";
            else
                onOff = "false";
            
            String cond1 = "DO"+outputNum+" = "+onOff;
            setOutElem.appendChild(m_xmlDoc.createTextNode(cond1));
            addToArrayList(outputNameNum, outputNum);
            }
        }

    // protecting the arraylist from the possible duplicates, keeping it sorted by number
    private void addToArrayList(ArrayList outputNameNum, String number)
        {
        // duplicated condition
        if (outputNameNum.indexOf(number) < 0)
            {
            // Works on whichever list is passed; the parameter name hides the field of the same
            // name. A new number goes before the first entry with a larger value, or at the end:
            // ["2","7"] plus "5" gives ["2","5","7"], and plus "9" gives ["2","7","9"].
            int len = outputNameNum.size();
            int i;

            if (len == 0)
                outputNameNum.add(0, number);
                
            else
                {
		for (i=0; i<len; i++)
                    {
                    if (Integer.parseInt((String)outputNameNum.get(i)) > Integer.parseInt(number))
                        {
                        outputNameNum.add(i, number);
                        break;
                        }
                    else if (i+1 == len)
                        outputNameNum.add(len, number);
                    }
                }
            }
        }

    // process the Call statement, we need split and substring
    private void processCallLogicProg(String oneLine, Element currJobElem)
        {
        String jobName, temp;

        // Example: "CALL JOB:SUB1" gives CallTask text "SUB1" and queues "SUB1.jbi" once, for main
        // to parse from the program's directory.
        jobName = oneLine.substring(oneLine.indexOf(':')+1);

        Element elem = m_xmlDoc.createElement("CallTask");
        currJobElem.appendChild(elem);
        elem.appendChild(m_xmlDoc.createTextNode(jobName));

        temp = jobName+".jbi";
        if(programCallNames.indexOf(temp) < 0)
            {
            programCallNames.add(programCallCount, temp);
            programCallCount++;
            }
        }
        
    // this process statements in program
    private int processRobotProgram(String fullPath)
        {
        // Reads with the configured program encoding; the reader is closed when this method
        // returns, after processRobotProgramLines has consumed it.
        try (InputStreamReader instReader = new InputStreamReader (new FileInputStream(fullPath),prgFileEncoding))
            {
            BufferedReader reader = new BufferedReader(instReader);

            // Each parsed file gets its own heading in the log before its lines are processed.
            bw.write("Unparsed entities from the file \"");
            bw.write(fullPath);
            bw.write("\":\n\n");

            return processRobotProgramLines(reader);
            }
        catch(java.io.IOException e)
            {
            try
                {
                bw.write("ERROR: " + e.getMessage() + "\n");
                }
            catch (java.io.IOException ex)
                {
                }
            return 1;
            }
        } // end of method processRobotProgram

    /**
     * Main dispatch loop for motion statements, used both for whole job files and for the part of
     * a logic program after its END line; returns 0 on success and 1 on a read error or an
     * axis-index error.
     */
    private int processRobotProgramLines(BufferedReader reader)
        {
        String oneLine;
        // Stays null until a //NAME line creates the activity list, so every activity-producing
        // statement needs a NAME line before it in the file.
        Element allActListElem = null;
        super.getResourceElement();
        Matcher matcher;
        try
            {
            oneLine = reader.readLine();
            while(oneLine != null)
                {
                // Set when any slot matches, even header slots that produce nothing; only lines
                // that no slot matches are treated as robot-language text below.
                boolean stmProced = false; // set the default value
                if(oneLine.equals("")) // skip blank lines
                    {
                    oneLine = reader.readLine();
                    continue;
                    }
                for (int i=0; i<m_keywords.length; i++)
                    {
                    matcher=m_keywords[i].matcher(oneLine);
                    if(matcher.find())
                        {
                        stmProced = true;
                        switch(i)
                            {
                            case 0: // ///NPOS
                                processNposStatement(oneLine);
                                break;
                            case 1:
                                m_targetType = JOINT; // targetType holds the value 1
                                break;
                            case 2:
                                m_targetType = CARTESIAN; // targetType holds the value 2
                                break;
                            case 3: // pattern CX, where X is the target number
                                processCStatement(oneLine);
                                break;
                            case 4: // pattern BCX
                            case 8: // pattern ECX
                                // Passing the slot index lets one method tell BC (4) from EC (8).
                                processBCorECStatement(oneLine, i);
                                break;
                            case 5:
                                processMOVStatement(oneLine, allActListElem);
                                break;
                            case 6: // Timer
                                processTimerStatement(oneLine, allActListElem);
                                break;
                            case 7: // 'Tag
                                processTagStatement(oneLine);
                                break;
                            case 9: // DOUT
                                processDOUTStatement(oneLine, matcher, allActListElem, "0"); //send zero as the last parameter
                                break;
                            case 10: // PULSE
                                processPULSEStatement(oneLine, matcher, allActListElem);
                                break;
                            case 11: // WAIT
                                processWAITStatement(oneLine, matcher, allActListElem);
                                break;
                            case 12: // tool#
                                // Positions read after this line are stamped with this tool
                                // number.
                                m_currentToolNumber = Integer.parseInt(matcher.group(1));
                                break;
                            case 13: // NAME
                                // Each NAME line starts a new activity list, and the statements
                                // that follow append to it.
                                allActListElem = processNAMEStatement(oneLine);
                                break;
                            case 14: // Spot welding
                                {
                                int extOffset;
                                if (EndOfArmToolingFirst == true)
                                    extOffset = 0;
                                else
                                    extOffset = m_numWorkAxes;
                                // the gun axes must exist, otherwise the index is out of bounds
                                for (int k=0; k<m_numExtAxes; k++)
                                    {
                                    // Reading each gun axis type throws
                                    // ArrayIndexOutOfBoundsException when there are fewer axis
                                    // types than robot plus tool-side axes (shifted by the
                                    // positioner axes when those come first); the catch at the end
                                    // of this method logs an error and returns 1.
                                    String extAxisType = m_axisTypes[m_numRobotAxes + k + extOffset];
                                    }
                                processSpotWeldStatement(oneLine, matcher, allActListElem);
                                break;
                                }
                            case 15: // Spot Dry
                                {
                                int extOffset;
                                if (EndOfArmToolingFirst == true)
                                    extOffset = 0;
                                else
                                    extOffset = m_numWorkAxes;
                                // the gun axes must exist, otherwise the index is out of bounds
                                for (int k=0; k<m_numExtAxes; k++)
                                    {
                                    // Same axis check as for spot welding, done before the
                                    // spot-dry action is built.
                                    String extAxisType = m_axisTypes[m_numRobotAxes + k + extOffset];
                                    }
                                processSpotDryStatement(oneLine, matcher, allActListElem);
                                break;
                                }
                            case 16: // Comment
                                processComment(oneLine, allActListElem, "Comment");
                                break;
                            case 17: // NOP
                                // Comments buffered before NOP are attached to the activity list
                                // as PreComment attributes, and those before END as PostComment
                                // attributes.
                                addAttributeList(allActListElem, "Pre");
                                break;
                            case 18: // END
                                addAttributeList(allActListElem, "Post");
                                break;
                            case 23:
                            case 24: // attribute line of the job
                            case 38:
                               // Attribute, group and comment header lines are kept verbatim as
                               // buffered comments with a "Robot Language:" prefix, in every
                               // upload style.
                               commentLines.add(commentCount, "Robot Language:" + oneLine);
                                      commentCount++;
                                      break;
                            case 26:
                                processSpotToolPickStatement(oneLine, matcher, allActListElem);
                                break;
                            case 27:
                                processSpotToolPlaceStatement(oneLine, matcher, allActListElem);
                                break;
                            case 28:
                                processCallJobStatement(oneLine, allActListElem);
                                break;
                            case 31:
                            case 32:
                                // Arc commands rewrite the element appended last, so they must
                                // follow a move in the program.
                                processArcOn(oneLine, allActListElem);
                                break;
                            case 33:
                            case 34:
                                processArcOff(oneLine, allActListElem);
                                break;
                            case 35: // P position variable
                                processPStatement(oneLine);
                                break;
                    
                            case 36: // BP
                            case 37: // EX
                                processBPorEXStatement(oneLine, i);
                                break;
                            case 39: // general spotweld expression
                                {
                                // The move is built first, which also sets dCloseJ from the gun
                                // axis of its target; the spot action built after it then uses
                                // that value as its first motion target.
                                processMOVStatement(oneLine, allActListElem);
                                int extOffset;
                                if (EndOfArmToolingFirst == true)
                                    extOffset = 0;
                                else
                                    extOffset = m_numWorkAxes;
                                // the gun axes must exist, otherwise the index is out of bounds
                                for (int k=0; k<m_numExtAxes; k++)
                                    {
                                    String extAxisType = m_axisTypes[m_numRobotAxes + k + extOffset];
                                    }
                                processSpotWeldMovStatement(oneLine, matcher, allActListElem);
                                break;
                                }
                            case 20: // //POS
                            case 21: // //INST
                            case 22: // ///DATE
                                break;
                            default:
                                break;
                            }
                        break; // exit the for loop
                        } // end of if to match key words

                    } // end of for loop

                if (stmProced == false) // This line is not matched with keywords
                    {
                   // In the two operation-comment styles tested here, the unmatched line becomes
                   // its own Operation activity; in any other style it is buffered and attached to
                   // the next activity.
                   if(!uploadStyle.equalsIgnoreCase("OperationComments") && !uploadStyle.equalsIgnoreCase("Honda"))
                      {
                      commentLines.add(commentCount, "Robot Language:" + oneLine);
                      commentCount++;
                      }
                   else
                      {
                      processComment(oneLine, allActListElem, "Robot Language");
                      }
                    }

                oneLine = reader.readLine();
                } // End of while loop
            } // end of try

        catch(java.io.IOException e)
            {
            e.getMessage();
            return 1;
            }
        catch(java.lang.ArrayIndexOutOfBoundsException ex)
            {
            // Every ArrayIndexOutOfBoundsException raised while handling a line lands here and is
            // logged with the external-axis message; parsing of this file stops and 1 is returned.
            try
                {
                bw.write("ERROR-Robot must have an external axis to upload Servo Gun program.\n");
                }
            catch (java.io.IOException exception)
                {
                }
            return 1;
        }

        return 0;
        }

     // parse the NPOS statement
    private void processNposStatement(String statement)
            throws NumberFormatException
        {
        String tokens[] = statement.split("[, \\t]+");

        int i=0;
        for (i=0; i<tokens.length; i++)
            {
            }
        }

    // this method be called on encountering Name string in the file
     private Element processNAMEStatement(String statement)
        {
        String str;
        int nameEnd;

        // The name starts after the first 'E' in the line, which for "//NAME MAIN" is the E of
        // NAME, giving "MAIN".
        nameEnd = statement.indexOf('E');
        str = statement.substring(nameEnd+1).trim();  // get the string after the name

        // if the program name is the same as the program call's name, remove it from the name array
        if (programCallNames.remove(str+".jbi"))
           programCallCount--;

        Element allActListElem = super.createActivityList(str); //Create ActivityList Element

        Element resourceElem = super.getResourceElement(); //Get the ResourceElement node
        //insert allActListElem before ProgramLogic
        Element logicElem = helper.findChildElemByName(resourceElem,"ProgramLogic",null,null);
        // When no ProgramLogic element exists the lookup gives null, and DOM insertBefore with a
        // null reference appends the list at the end.
        resourceElem.insertBefore(allActListElem, logicElem);   //add allActListElem as a child of <Resource Element>

        return allActListElem;
        }

    // this processes the C position statements (C followed by the target number)
    private void processCStatement(String statement)
        {
        String strArray[];
        int axisNum;
        int sizeCArr;
        int i=0;

        // Example: "C00003=1000,-2000,300,0,0,0" splits into ["C00003","1000","-2000",...]; the
        // key becomes "00003" and the target number 3, and the whole array (key first, then the
        // values) is stored.
        strArray = statement.split("[=, \\t]+");

        strArray[0] = strArray[0].substring(1); //Remove leading (Ie, chop off C, so the remaining number is the target number (C3 -> 3)

        axisNum = (Integer.parseInt(strArray[0].trim())); //Convert the string to an interger
        sizeCArr = m_listOfRobotTargets.size();
        // Growing the list fills every new slot up to the target number with this same array, and
        // positions read later replace their slot through set; an empty list and C3 fill slots 0
        // to 3.
        if(sizeCArr < (axisNum + 1))
            {
	        for(i=sizeCArr; i<= axisNum; i++)
                {
                m_listOfRobotTargets.add(i, strArray);
                }
            }
        else
            {
            m_listOfRobotTargets.set(axisNum, strArray);
            }
        m_listOfRobotTargets.trimToSize();
        // Keys keep leading zeros ("00003"), matching how processMOVStatement and processTarget
        // strip only the first letter of the MOV operand.
        m_targetTypes.put(strArray[0],new Integer(m_targetType));
        // save the tools of the target
        m_targetTools.put(strArray[0], new Integer(m_currentToolNumber));

        // TAG available
        if(!m_currentTagPoint.equals(""))
            {
            // The tag name gets a trailing dot, as does the fallback "C00003." built from the key.
            m_tagNames.put(strArray[0],m_currentTagPoint+".");
            m_currentTagPoint = "";
            }
        else
            {
            m_tagNames.put(strArray[0], "C"+strArray[0]+".");
            }
        }

    // this processes the P position variable statements (P followed by the target number)
    private void processPStatement(String statement)
        {
        String strArray[];
        int axisNum;
        int sizeCArr;
        int i=0;

        strArray = statement.split("[=, \\t]+");

        strArray[0] = strArray[0].substring(1); //Remove leading P, so the remaining number is the target number (P3 -> 3)

        axisNum = (Integer.parseInt(strArray[0].trim())); //Convert the string to an interger
        
        // Same scheme as processCStatement, kept in the p_ collections so P and C numbers do not
        // collide.
        sizeCArr = p_listOfRobotTargets.size();
        if(sizeCArr < (axisNum + 1))
            {
	        for(i=sizeCArr; i<= axisNum; i++)
                {
                p_listOfRobotTargets.add(i, strArray);
                }
            }
        else
            {
            p_listOfRobotTargets.set(axisNum, strArray);
            }
        
        p_listOfRobotTargets.trimToSize();
        p_targetTypes.put(strArray[0],new Integer(m_targetType));
        p_targetTools.put(strArray[0], new Integer(m_currentToolNumber));

        // TAG available
        if(!m_currentTagPoint.equals(""))
            {
            p_tagNames.put(strArray[0],m_currentTagPoint+".");
            m_currentTagPoint = "";
            }
        else
            {
            p_tagNames.put(strArray[0], "P"+strArray[0]+".");
            }
        }

    // this processes the BC and EC target points
    private void processBCorECStatement(String statement, int matchIndex)
        {
        String strArray[];
        int axeNum=0;
        int sizeArr=0;
        int i=0;
        strArray = statement.split("[=, \\t]+");

        // Two letters are stripped, so "BC00001=1200" gives key "00001" and slot 1; the stored
        // array keeps that key at index 0 and the axis values after it.
        strArray[0] = strArray[0].substring(2); //Remove leading BC or EC, so the remaining number is the target number
        axeNum = (Integer.parseInt(strArray[0].trim())); //Convert the string to an interger

        if(matchIndex == 4) // BC
            {
            sizeArr = m_listOfAuxTargets.size();
            // Same gap filling as for C positions: all new slots up to the number get this array.
            if(sizeArr < (axeNum + 1))
                {
                for(i=sizeArr; i<= axeNum; i++)
                    {
                    m_listOfAuxTargets.add(i, strArray);
                    }
                }
            else
                {
                m_listOfAuxTargets.set(axeNum, strArray);
                }
            m_listOfAuxTargets.trimToSize();
            }
        else if(matchIndex == 8)  //ECx
            {
            sizeArr = m_listOfExtTargets.size();
            if(sizeArr < (axeNum + 1))
                {
                for(i=sizeArr; i<= axeNum; i++)
                    {
                    m_listOfExtTargets.add(i, strArray);
                    }
                }
            else
                {
                m_listOfExtTargets.set(axeNum, strArray);
                }
            m_listOfExtTargets.trimToSize();
            }
        }

     // this method processes the BP and EX target points
    private void processBPorEXStatement(String statement, int matchIndex)
        {
        String strArray[];
        int axeNum;
        int sizeArr;
        int i=0;

        strArray = statement.split("[=, \\t]+");
        // Same as processBCorECStatement, but stored in the p_ lists for P-variable moves.
        strArray[0] = strArray[0].substring(2); //Remove leading BP or EX, so the remaining number is the target number
        axeNum = (Integer.parseInt(strArray[0].trim())); //Convert the string to an interger
        if(matchIndex == 36) // BP
            {
            sizeArr = p_listOfAuxTargets.size();
            if(sizeArr < (axeNum + 1))
                {
                for(i=sizeArr; i<= axeNum; i++)
                    {
                    p_listOfAuxTargets.add(i, strArray);
                    }
                }
                    else
                        {
                        p_listOfAuxTargets.set(axeNum, strArray);
                }
            p_listOfAuxTargets.trimToSize();
            }

        else if(matchIndex == 37)  //EXx
            {
            sizeArr = p_listOfExtTargets.size();
            if(sizeArr < (axeNum + 1))
                {
                for(i=sizeArr; i<= axeNum; i++)
                    {
                    p_listOfExtTargets.add(i, strArray);
                    }
                }
            else
                {
                p_listOfExtTargets.set(axeNum, strArray);
                }
            p_listOfExtTargets.trimToSize();
            }
    }
    // handles Move statement
    private void processMOVStatement(String statement, Element allActListElem)
        {
        Matcher matcher;

         // Moves are named RobotMotion.n with the shared move counter, which is advanced only
         // after the target has been built.
         Element moveElement = super.createMotionActivityHeader(allActListElem, "RobotMotion."+m_moveCounter); // MOVJ, MOVL, MOVC
         String speedProfileName = "Default";

         // "MOVL C00002 V=500" gives profile "V=500" with value "500" (0.5 after the division in
         // createSpeedProfile); "MOVJ C00001 VJ=50.00" gives "VJ=50.00" with "%50.00", a percent
         // profile of 50. Without a speed the move uses the "Default" profile.
         matcher = Pattern.compile("VJ?\\s?=\\s?[0-9]+\\.?[0-9]*",Pattern.CASE_INSENSITIVE).matcher(statement);

        if(true==matcher.find())
            {
            String value = matcher.group().split("=")[1].trim();
            speedProfileName = "V=" + value;

            if(statement.startsWith("MOVJ") == true)
                {
                speedProfileName = "VJ=" + value;
                value = "%"+value;
                }
            // Profiles are created once per stored value; joint speeds carry the % prefix, so
            // VJ=50 and V=50 give two profiles.
            if(false == m_listOfSpeedValues.contains(value))
                {
                m_listOfSpeedValues.add(value);
                //Create Speed Profile Element for m_listOfSpeedValues (Alter as appropriate)
                createSpeedProfile(value, speedProfileName);
                }
            }

        String tokens[] = statement.split("[, \\t]+");

         // The operand after the keyword names the target; dropping its first letter gives the
         // table key, e.g. "P00010" gives "00010".
         String targetName = tokens[1].substring(1);//Remove Lead character (Ie. C, P, etc)

         Integer toolNum;
         if(tokens[1].toUpperCase().startsWith("P"))
            {
            toolNum = (Integer)p_targetTools.get(targetName);  // find the tool as stored in the hash table
            }
         else //C
            {
           toolNum = (Integer)m_targetTools.get(targetName);  // find the tool as stored in the hash table
            }
         // The tool stored with the target, not the last ///TOOL line, decides the tool profile of
         // this move.
         m_currentToolNumber = toolNum;
         String toolProfileName= getToolName();

         // Matches PL= and PLIN=; e.g. "PL=3" gives profile "PL=3", created once through
         // createAccuracyProfile("3", ...).
         matcher = Pattern.compile("PLI?N?\\s?=\\s?[0-9]+",Pattern.CASE_INSENSITIVE).matcher(statement);

        if(true==matcher.find())
             {
             String value = matcher.group().split("=")[1]; //Extract each value
             value = value.trim();

            m_accuracyProfileName = "PL=" + value;
             if(!m_listOfAccuracyValues.contains(value))
                 {
                 m_listOfAccuracyValues.add(value);
                 //Create Accuracy Profile Element for m_listOfAccuracyValues (Alter as appropriate)
                 createAccuracyProfile(value, m_accuracyProfileName);
                 }
             }

        DNBIgpOlpUploadEnumeratedTypes.MotionType motionProf = DNBIgpOlpUploadEnumeratedTypes.MotionType.JOINT_MOTION;
	
	        // The fourth character of the keyword (MOVJ, MOVL, MOVC) picks the motion type.
	        if(tokens[0].trim().charAt(3)=='J')//Check for "J"
            {
            firstCircular = true; //flag that first circular move next will have no blend
            motionProf = DNBIgpOlpUploadEnumeratedTypes.MotionType.JOINT_MOTION;
            }
        else if(tokens[0].trim().charAt(3)=='C')//Check for "C"
            {
            if (firstCircular)
                {
                firstCircular = false;
                motionProf = DNBIgpOlpUploadEnumeratedTypes.MotionType.CIRCULARVIA_MOTION;
                }
            else
                {
                motionProf = DNBIgpOlpUploadEnumeratedTypes.MotionType.CIRCULAR_MOTION;
                }
            }
        else
            {
            firstCircular = true;
            motionProf = DNBIgpOlpUploadEnumeratedTypes.MotionType.LINEAR_MOTION;
        }

        //Enumerated = [JOINT_MOTION, LINEAR_MOTION, CIRCULAR_MOTION, CIRCULARVIA_MOTION, SLEWTO_MOTION, SLEWVIA_MOTION]

        super.createMotionAttributes(moveElement, speedProfileName, m_accuracyProfileName, toolProfileName, "Default", motionProf);

        // processTarget adds a joint target only for positions stamped JOINT, and as a side effect
        // sets or clears dCloseJ.
        processTarget(statement, moveElement);

        // The arc handlers rely on this: right after a move, m_moveCounter-1 is that move's
        // number.
        m_moveCounter++;

        // Attributes record where the target came from: "MOVL P00010 BP00001 EX00001 V=100" gives
        // P, BP and EX numbers plus PosType P, PosReg, BType BP and EType EX. BP is recognised
        // only right after the target, and EX only right after the target or BP.
        int index = 2;
        if(tokens[1].toUpperCase().startsWith("P"))
            {
            addAttribute(moveElement,"P",targetName);

            if(tokens[index].toUpperCase().startsWith("BP"))
                {
                addAttribute(moveElement,"BP",tokens[index].substring(2));
                index++;
                }
            if(tokens[index].toUpperCase().startsWith("EX"))
                {
                addAttribute(moveElement,"EX",tokens[index].substring(2));
                }
            addAttribute(moveElement,"PosType","P");
            addAttribute(moveElement,"PosReg",targetName);
            index = 2;
            if(tokens[index].toUpperCase().startsWith("BP"))
                {
                addAttribute(moveElement,"BType","BP");
                index++;
                }
            if(tokens[index].toUpperCase().startsWith("EX"))
                {
                addAttribute(moveElement,"EType","EX");
                }
            }
        else //C
            {
            //Atribute=PosType Value=
            addAttribute(moveElement,"PosType","C");
            addAttribute(moveElement,"PosReg",targetName);
            if(tokens[index].toUpperCase().startsWith("BC"))
                {
                addAttribute(moveElement,"BType","BC");
                index++;
                }
            if(tokens[index].toUpperCase().startsWith("EC"))
                {
                addAttribute(moveElement,"EType","EC");
                }
            }

        // Pending comments are attached after the position attributes and before
        // modifySpotOpenJoint looks at the preceding element.
        addAttributeList(moveElement, "Pre");
        modifySpotOpenJoint(moveElement);
    }

    // process TIMER Keyword that pauses for the given number of seconds
     private void processTimerStatement(String statement, Element allActListElem)
        {
        // Example: "TIMER T=1.50" gives 1.5, passed as the second time value with 0.0 as the
        // first. Spot actions call this with a built "TIMER T=1.5" line.
        String strArray[] = statement.split("=");

        Double time1 = new Double (0.0);
        Double time2 = Double.valueOf(strArray[1].trim());

        Element delayElement = super.createDelayActivity(allActListElem, "RobotDelay."+m_delayCounter, time1, time2);

        m_delayCounter++;
        addAttributeList(delayElement, "Pre");
        }

    // copies comment statement, which starts with ', to Comment.
    private void processComment(String statement, Element allActListElem, String comment)
        {
        String str;
        int quote;
        
        // Text after the first quote is kept; a line without a quote (robot-language text) gives
        // -1 and so keeps the whole line.
        quote = statement.indexOf('\'');
        str = statement.substring(quote+1); 
        
        if(!uploadStyle.equalsIgnoreCase("OperationComments") && !uploadStyle.equalsIgnoreCase("Honda"))
            {
            commentLines.add(commentCount, str);
            commentCount++;
            }
        else
            {
            Element newAllActListElem = m_xmlDoc.createElement("Activity");
            allActListElem.appendChild(newAllActListElem);
            newAllActListElem.setAttribute("ActivityType", "Operation");
            Element commentNameElement = m_xmlDoc.createElement("ActivityName");
            newAllActListElem.appendChild(commentNameElement);

            // Names follow separate counters, giving Comment.1, Comment.2 and Robot Language.1 in
            // one list.
            String activityName = "Comment.1";

            if (comment.equals("Comment"))
                activityName = comment+'.'+m_commentCounter++;
            else if (comment.equals("Robot Language"))
                activityName = comment+'.'+m_rbtLangCounter++;

            commentNameElement.appendChild(m_xmlDoc.createTextNode(activityName));
            super.createAttributeList(newAllActListElem, new String[] {comment}, new String[] {str});
            }
        }

     private void addAttributeList(Element newAllActListElem, String atrribName)
        {
        // Nothing is attached when no comment is waiting.
        if(commentCount == 0)
            {
            return;
            }
        else
            {
            // Attribute names are the prefix plus Comment plus position, e.g. PreComment1,
            // PreComment2. New comments are inserted at index commentCount, so the first
            // commentCount entries are always the current batch in order; older entries are pushed
            // behind them and not read again.
            String[] comment = new String[commentCount];
            String[] strComment = new String[commentCount];

        for(int i=0; i<commentCount; i++)
            {
            comment[i] = atrribName+"Comment"+String.valueOf(i+1);
            strComment[i] = (String) commentLines.get(i);
            }
        super.createAttributeList(newAllActListElem, comment, strComment);
        // Resetting the count makes the next buffered comment start again at index 0.
        commentCount = 0;
        }
        }

    private void addAttribute(Element newAllActListElem, String name, String value)
        {
        // Wraps one name/value pair in the arrays the base class expects.
        super.createAttributeList(newAllActListElem, new String[] {name}, new String[] {value});
        }

    // get the tag point of the statements
    private void processTagStatement(String oneLine)
        {
        String[] tokens;

        // Example: "'TAG Approach1" stores "Approach1" for the next position line.
        tokens = oneLine.split("[ \\t]+"); // split with spaces
        m_currentTagPoint = tokens[1];
        }

     private void processTarget(String statement, Element moveElement)
        {
        String TValues[] = statement.split("[, \\t]+");
        Integer tType ;
        String TArr[] ;
        int c=0;

        // The target number indexes the position list directly; the type and the stored values
        // come from the P or C collections according to the operand's first letter.
        int target = Integer.parseInt(TValues[1].substring(1));

        if (TValues[1].startsWith("P") || TValues[1].startsWith("p"))
            {
            tType = (Integer)p_targetTypes.get(TValues[1].substring(1));
            TArr = (String[]) p_listOfRobotTargets.get(target);
            }
        else
            {
            tType = (Integer) m_targetTypes.get(TValues[1].substring(1));
            TArr = (String[]) m_listOfRobotTargets.get(target);
            }
            
        // A Cartesian position leaves the move without a target and leaves dCloseJ as the previous
        // call set it.
        if (false == tType.equals(new Integer(JOINT)))//We only process Joint angles here
            return;

        int maxAxis = m_numRobotAxes + m_numAuxAxes + m_numExtAxes + m_numWorkAxes;
        // One list per model axis, indexed by axis number minus one; formatJointValueInPulses
        // fills each axis that has a value.
        ArrayList common[] = new ArrayList[maxAxis];

        for(c=0;c<maxAxis;c++)
            {
            common[c] = new ArrayList(1);
            }

        // Robot values follow the key in the stored array, so value i goes to axis i; a six-value
        // C line fills axes 1 to 6.
        for(int i=1; i<TArr.length;i++)
            {
	        formatJointValueInPulses(TArr[i], "Robot", i, common[i-1]);//Robot
            }

        if(m_numAuxAxes>0)
            {
	        // Every operand token starting with BC or BP is looked up; its value j feeds the model
	        // axis in m_bcAxisMapping[j-1], and values mapped onto a robot axis or past the last
	        // axis are ignored. With 6 robot axes and the default mapping, "BC00001=1200" sends
	        // 1200 to axis 7.
	        for(int i=1; i<TValues.length; i++)
                {
                int axisNumber;
                String[] AuxCArr = null;
                if(TValues[i].substring(0, 2).equals("BC"))
                    {
                    axisNumber = Integer.parseInt(TValues[i].substring(2));

                    AuxCArr =(String[]) m_listOfAuxTargets.get(axisNumber);
                    }
                else if(TValues[i].substring(0, 2).equals("BP"))
                    {
                    axisNumber = Integer.parseInt(TValues[i].substring(2));

                    AuxCArr =(String[]) p_listOfAuxTargets.get(axisNumber);
                    }

                if(AuxCArr != null)
                    {
                    for(int j=1; j<AuxCArr.length;j++)
                        {
                        int fileIndex = m_bcAxisMapping[j-1];//Axis we are looking at
                        if(fileIndex > m_numRobotAxes && fileIndex <= maxAxis)// is external to robot but not past our max axis
                            {
                            formatJointValueInPulses(AuxCArr[j], "RailTrackGantry", fileIndex, common[fileIndex-1]);
                            }
                        }
                    }
                }
		    } //(m_numAuxAxes>0)

        if(m_numExtAxes+m_numWorkAxes>0)
            {
	        // EC and EX values go through m_ecAxisMapping the same way; the axis type passed on
	        // depends on which range of model axes the mapped number falls in.
	        for(int i=1; i<TValues.length; i++)
                {
                int auxAxisNumber;
                String[] ExtCArr=null;
                if(TValues[i].substring(0, 2).equals("EC"))
                    {
                    auxAxisNumber = Integer.parseInt(TValues[i].substring(2));

                    ExtCArr =(String[]) m_listOfExtTargets.get(auxAxisNumber);
                    }
                else if(TValues[i].substring(0, 2).equals("EX"))
                    {
                    auxAxisNumber = Integer.parseInt(TValues[i].substring(2));

                    ExtCArr =(String[]) p_listOfExtTargets.get(auxAxisNumber);
				    }

                if(ExtCArr != null)
                    {
                    for(int j=1; j<ExtCArr.length;j++)
                        {
                        int fileIndex = m_ecAxisMapping[j-1];
                        if(fileIndex > m_numRobotAxes && fileIndex <= maxAxis)// is external to robot but not past our max axis
                            {
                            String type;

                            // Example with 6 robot, 0 rail, 1 tool-side and 2 positioner axes:
                            // when tool-side axes come first, axis 7 is EndOfArmTooling and axes
                            // 8-9 WorkpiecePositioner; otherwise axes 7-8 are WorkpiecePositioner
                            // and 9 is EndOfArmTooling.
                            if(EndOfArmToolingFirst == true)
                                {
		                        if (fileIndex <= ((m_numRobotAxes)+(m_numAuxAxes)+(m_numExtAxes)))
                                    {
		                            type = "EndOfArmTooling";//EndOfArmTooling
                                    }
		                        else
                                    {
		                            type = "WorkpiecePositioner";//WorkpiecePositioner
                                    }
			                    }
                            else
		                        {
		                        if (fileIndex <= ((m_numRobotAxes)+(m_numAuxAxes)+(m_numWorkAxes)))
                                    {		
		                            type = "WorkpiecePositioner";//WorkpiecePositioner
                                    }
                                else
                                    {
		                            type = "EndOfArmTooling";//EndOfArmTooling
                                    }
                                }
		                    // Calls run robot, rail, then EC/EX axes, and each call sets or clears
		                    // dCloseJ, so it ends up holding a value only when the last converted
		                    // axis is tool-side.
		                    formatJointValueInPulses(ExtCArr[j], type, fileIndex, common[fileIndex-1]);
                            }
                        }
                    }
                } //for
            }
        // The joint target is attached to the move element after all axis lists are filled.
        Element jointTarget = super.createTarget(moveElement, DNBIgpOlpUploadEnumeratedTypes.TargetType.JOINT, false);
        super.createJointTarget(jointTarget, common);
}
     // checks if on or off, and turns output on or off
    private void processDOUTStatement(String oneLine, Matcher matcher, Element actLstElem, String pulseTime)
            throws IllegalStateException
        {
        String outputNum, onOff;
        boolean setProcessed;
        Element stateElem;
        // Groups come from slot 9's pattern, matched either on the program line or on the line
        // built by processPULSEStatement.
        outputNum = matcher.group(1);
        onOff = matcher.group(2);

        if (onOff.equalsIgnoreCase("ON"))
            setProcessed = true;
        else
            setProcessed = false;

         // The whole source line is passed as the activity name; pulseTime is "0" for DOUT and the
         // pulse length for PULSE.
         stateElem = super.createSetIOActivity(actLstElem, oneLine, setProcessed, outputNum, Integer.valueOf(outputNum), Double.valueOf(pulseTime));

         addAttributeList(stateElem, "Pre"); //Attributes of command have been added to the resolved code.
        }

    // this method process signal pulses of particular seconds, as a DOUT ON with the pulse time
    private void processPULSEStatement(String oneLine, Matcher matcher, Element actLstElem)
            throws IllegalStateException
        {
        String[] cond;
        String outputNum, pulseTime, cond1;
        
        outputNum = matcher.group(1);
        // Example: "PULSE OT#(4) T=0.50" splits at '=' into two parts, giving pulse time "0.50";
        // without a T= part the default is kept.
        cond = oneLine.split("=");
        pulseTime = "0.3"; // default pulse time 0.3 seconds
        
        if (cond.length == 2)
            pulseTime = cond[1];
        // A DOUT ON line is built for the same output so that the DOUT handler creates the
        // activity.
        cond1 = "DOUT OT#("+outputNum+") ON";
        
        // check if the condition is satisfied
        Matcher matcher2=m_keywords[9].matcher(cond1);
        if (matcher2.find())
            processDOUTStatement(oneLine, matcher2, actLstElem, pulseTime);
        }

    // process the Wait statement in main program
    private void processWAITStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String signalToChk, checkCondition, time;
        String waitTime="0";

        signalToChk = matcher.group(1);
        checkCondition = matcher.group(2);
        time = matcher.group(3);
        if(time!=null)
            {
            // Group 3 is the whole " T=2.0" part; the text after '=' is the timeout, and "0" is
            // used when it is absent.
            waitTime = time.split("=")[1].trim(); //Extract each value
            }
        Double waitTimeDbl = Double.valueOf(waitTime);

        Integer sigNoInt = Integer.valueOf(signalToChk);
        boolean expectedState;

        expectedState = false;
        if (checkCondition.equalsIgnoreCase("ON"))
            expectedState = true;
        // With CommentWaitSignal=false a wait activity is created for the input and pending
        // comments attach to it; otherwise the line is kept as comment text like any unmatched
        // line.
        if(m_commentWaitSignal == 0)
            {
            addAttributeList(super.createWaitForIOActivity(actLstElem, oneLine, expectedState, signalToChk, sigNoInt, waitTimeDbl), "Pre");
            }
        else
            {
            if(!uploadStyle.equalsIgnoreCase("OperationComments") && !uploadStyle.equalsIgnoreCase("Honda"))
                {
                commentLines.add(commentCount, "Robot Language:" + oneLine);
                commentCount++;
                }
            else
                {
                processComment(oneLine, actLstElem, "Robot Language");
                }
            }
        }

    // Process main job call
    private void processCallJobStatement(String statement, Element allActListElem)
        {
        String jobName, temp;
        jobName = statement.substring(statement.indexOf(':')+1);
        temp = jobName + ".jbi";
  
        // The activity number is one more than the queue count before this call is added, so the
        // first call gives RobotCall.1; a call to a job already queued is named with the unchanged
        // count plus one and is not queued again.
        Element callTask = super.createCallTaskActivity(allActListElem, "RobotCall."+(programCallCount+1), jobName);
        if(programCallNames.indexOf(temp) < 0)
            {
            programCallNames.add(programCallCount, temp);
            programCallCount++;
            }
        addAttributeList(callTask, "Pre");
        }

     // spot welding
    private void processSpotWeldStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String spotAtrib[] = {"GUN#", "PRESS#", "WTM", "WST" };
        String values[]={"0", "0", "0", "0"};
        for (int i=0; i<values.length; i++)
            {
            values[i] = matcher.group(i+1);
            }

        int gunNumber = Integer.parseInt(values[0]);

        // The gun number picks the mounted tool when a Tool.N entry exists; otherwise the last
        // mounted tool is kept.
        if(mountedTools.size() > gunNumber && mountedTools.get(gunNumber) != null)
            {
            m_mountedTool = (String)mountedTools.get(gunNumber);
            }

        Element actionElem = super.createActionHeader(actLstElem, "MRCSpotWeld."+m_spotWeldCounter, "MRCSpotWeld", m_mountedTool);
        super.createAttributeList(actionElem, spotAtrib, values);
        addAttributeList(actionElem, "Pre");
        // creating operation home motion
        Element newActLstElem = super.createActivityListWithinAction(actionElem);

        // Each spot action holds its own activity list: a motion to the weld target, a 1.5 s
        // delay, then a motion to the close home. Both motions take numbers from the shared move
        // counter.
        String targetName = "Basic Motion Activity."+m_moveCounter++;
        String weldTargetName = weldHome;
        String prompt = "PROMPT";
        Double speed = new Double (0.0);
        Double marker = new Double(1.0);
        int extLocation=0;

        // use the stored closing joint value of the gun instead of the weld home
        if (!Double.isNaN(dCloseJ))
            {
            // The string form of dCloseJ, e.g. "35.0", replaces the weld-home name when the
            // preceding move set a tool-side joint value; it is then cleared so only one action
            // uses it.
            weldTargetName = String.valueOf(dCloseJ);
            dCloseJ = Double.NaN;
           }
        if (EndOfArmToolingFirst == true)
            extLocation = 0;
        else
            extLocation = m_numWorkAxes;
        // Picks the axis type of this gun's external axis: 6 robot axes, gun 1 and tool-side first
        // give index 6. An index past the end is stepped back, but not below the first external
        // index; with 7 axis types, gun 2 gives 7 and then 6.
        int axisN = m_numRobotAxes + (gunNumber - 1) + extLocation;
        while (axisN > (m_axisTypes.length - 1) && axisN > m_numRobotAxes)
            axisN--;
        String axisType = m_axisTypes[axisN];

        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        // creating timer
        oneLine = "TIMER T=1.5";
        processTimerStatement(oneLine, newActLstElem);

        targetName = "Basic Motion Activity."+m_moveCounter++;
        weldTargetName = closeHome;
        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        m_spotWeldCounter++;
        }

    // Takes the SpotWeld information from MOV statements
    private void processSpotWeldMovStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String spotAtrib[] = {"PLIN", "PLOUT", "CLF#", "GUN#", "PRESS#", "WTM", "WST", "WGO"};
        String values[]={"", "", "", "0", "0", "0", "0", ""};
        // PLIN, PLOUT and WGO values are kept only when both the keyword and its number matched;
        // otherwise they stay empty.
        if ((matcher.group(1)!=null)&&(matcher.group(2)!=null))
            {
            values[0] = matcher.group(2);
            }
        if ((matcher.group(3)!=null)&&(matcher.group(4)!=null))
            {
            values[1] = matcher.group(4);
            }
        // Groups 5 to 9 fill CLF#, GUN#, PRESS#, WTM and WST in order.
        for (int i=2; i<7; i++)
            {
            values[i] = matcher.group(i+3);
            }
        if ((matcher.group(10)!=null)&&(matcher.group(11)!=null))
            {
            values[7] = matcher.group(11);
            }

        // From here on the action is built as in processSpotWeldStatement, sharing its counter so
        // both kinds are numbered in one sequence.
        int gunNumber = Integer.parseInt(values[3]);
        if(mountedTools.size() > gunNumber && mountedTools.get(gunNumber) != null)
            {
            m_mountedTool = (String)mountedTools.get(gunNumber);
            }

        Element actionElem = super.createActionHeader(actLstElem, "MRCSpotWeld."+m_spotWeldCounter, "MRCSpotWeld", m_mountedTool);
        super.createAttributeList(actionElem, spotAtrib, values);
        addAttributeList(actionElem, "Pre");
        // creating operation home motion
        Element newActLstElem = super.createActivityListWithinAction(actionElem);

        String targetName = "Basic Motion Activity."+m_moveCounter++;
        String weldTargetName = weldHome;
        String prompt = "PROMPT";
        Double speed = new Double (0.0);
        Double marker = new Double(1.0);
        int extLocation=0;

        // use the stored closing joint value of the gun instead of the weld home
        if (!Double.isNaN(dCloseJ))
            {
            weldTargetName = String.valueOf(dCloseJ);
            dCloseJ = Double.NaN;
            }
        if (EndOfArmToolingFirst == true)
            extLocation = 0;
        else
            extLocation = m_numWorkAxes;

        int axisN = m_numRobotAxes + (gunNumber - 1) + extLocation;
        while (axisN > (m_axisTypes.length - 1) && axisN > m_numRobotAxes)
            axisN--;
        String axisType = m_axisTypes[axisN];
        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        // creating timer
        oneLine = "TIMER T=1.5";
        processTimerStatement(oneLine, newActLstElem);

        targetName = "Basic Motion Activity."+m_moveCounter++;
        weldTargetName = closeHome;
        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        m_spotWeldCounter++;
        }
     // spot dry
    private void processSpotDryStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String spotAtrib[] = {"GUN#", "PRESSCL#", "TWC"};
        String values[]={"0", "0", ""};

        for (int i=0; i<2; i++)
            values[i] = matcher.group(i+1);

        // Example: "SVGUNCL GUN#(1) PRESSCL#(2) TWC-A" gives GUN# 1, PRESSCL# 2 and TWC "A"; only
        // the single character after "TWC-" is kept.
        int index = oneLine.indexOf("TWC-");
        if (index!=-1)
            values[2] = oneLine.substring(index+4, index+5);
    
	    int gunNumber = Integer.parseInt(values[0]);

        if(mountedTools.size() > gunNumber && mountedTools.get(gunNumber) != null)
            {
            m_mountedTool = (String)mountedTools.get(gunNumber);
            }

        // Built like a spot weld but counted separately, with the same weld-home, delay and
        // close-home motions.
        Element actionElem = super.createActionHeader(actLstElem, "MRCSpotDry."+m_spotDryCounter, "MRCSpotDry", m_mountedTool);
        super.createAttributeList(actionElem, spotAtrib, values);
        addAttributeList(actionElem, "Pre");

        // creating operation home motion
        Element newActLstElem = super.createActivityListWithinAction(actionElem);

        String targetName = "Basic Motion Activity."+m_moveCounter++;
        String weldTargetName = weldHome;
        String prompt = "PROMPT";
        Double speed = new Double (0.0);
        Double marker = new Double(1.0);
        int extLocation=0;

        // use the stored closing joint value of the gun instead of the weld home
        if (!Double.isNaN(dCloseJ))
            {
            weldTargetName = String.valueOf(dCloseJ);
            dCloseJ = Double.NaN;
            }
        if (EndOfArmToolingFirst == true)
            extLocation = 0;
        else
            extLocation = m_numWorkAxes;

        int axisN = m_numRobotAxes + (gunNumber - 1) + extLocation;
        while (axisN > (m_axisTypes.length - 1) && axisN > m_numRobotAxes)
            axisN--;

        String axisType = m_axisTypes[axisN];

        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        // creating timer
        oneLine = "TIMER T=1.5";
        processTimerStatement(oneLine, newActLstElem);

        targetName = "Basic Motion Activity."+m_moveCounter++;
        weldTargetName = closeHome;
        helper.createActionMotionActivity(newActLstElem, targetName, speed, marker, weldTargetName, axisType, prompt, "DNBRobotMotionActivity", m_xmlDoc);

        m_spotDryCounter++;
        }

    // sets the gun joint of the last motion of the preceding spot action to the closing joint value of this move
    private void modifySpotOpenJoint(Element moveElement)
        {
        if (Double.isNaN(dCloseJ))
            return;

        // Acts only when the element right before this move is a spot-weld or spot-dry action,
        // that is, when the move directly follows the spot line. dCloseJ is not cleared here, so a
        // spot line right after this move still uses it.
        Element actionElem = (Element)moveElement.getPreviousSibling();
        if(actionElem != null && actionElem.getTagName().equals("Action"))
            {
        	        	
            if (actionElem.getAttribute("ActionType").equals("MRCSpotWeld") || actionElem.getAttribute("ActionType").equals("MRCSpotDry"))
                {
                // The last child of the action's activity list is its close-home motion; the first
                // child of its JointTarget is removed and replaced by one Joint holding dCloseJ.
                Element actLstElem = (Element)actionElem.getElementsByTagName("ActivityList").item(0);
                Element motionActElem = (Element)(actLstElem.getLastChild());

                Element jointTargetElem = (Element)motionActElem.getElementsByTagName("JointTarget").item(0);
                jointTargetElem.removeChild(jointTargetElem.getFirstChild());

                Element jointElem = m_xmlDoc.createElement("Joint");
                jointTargetElem.appendChild(jointElem);

                jointElem.setAttribute("DOFNumber", "1");
                jointElem.setAttribute("JointName", "Joint 1");

                Text joint1Text;
               int extTypeIndex=0;

                if (EndOfArmToolingFirst == true)
                    extTypeIndex = 0;
		else
		    extTypeIndex = extTypeIndex + m_numWorkAxes;
		
                // The external axis comes from the mounted tool's slot: slots 1 and up map to
                // tool-side axis slot minus one, slot 0 to the first; "GunB" in slot 2 reads
                // m_axisTypes[robot axes + 1] when tool-side axes come first.
                int extNum = mountedTools.lastIndexOf(m_mountedTool);
                if (extNum > 0)
                    extNum = extNum - 1;

                // getting the type of the external axis of the mounted tool
                String type = m_axisTypes[m_numRobotAxes + extTypeIndex + extNum];
                jointElem.setAttribute("JointType", type);

                // Translational values are divided by 1000 and written with unit m, e.g. 35.0
                // becomes 0.035; other types are written as given with unit deg.
                if (type.equals("Translational"))
                    {
                    jointElem.setAttribute("Units", "m");
                    joint1Text = m_xmlDoc.createTextNode(String.valueOf(dCloseJ/1000.));
                    }
                else
                    {
                    jointElem.setAttribute("Units", "deg");
                    joint1Text = m_xmlDoc.createTextNode(String.valueOf(dCloseJ));
                    }
                
                Element jointValueElem = m_xmlDoc.createElement("JointValue");
                jointElem.appendChild(jointValueElem);
                jointValueElem.appendChild(joint1Text);
                }
            }
        }

     // tool pick
    private void processSpotToolPickStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String spotAtrib[] = {"GUN#" };
        String values[]={"0"};

        values[0] = matcher.group(1);

        int toolNumber = Integer.parseInt(values[0]);

        // The tool number selects the mounted tool as for guns; the mount activity pairs that tool
        // with the profile getToolName gives for the current tool number, which the last move set.
        if(mountedTools.size() > toolNumber && mountedTools.get(toolNumber) != null)
            {
            m_mountedTool = (String)mountedTools.get(toolNumber);
            }

        Element actionElem = super.createActionHeader(actLstElem, "MRCSpotToolPick."+m_spotPickCounter, "MRCSpotToolPick", m_mountedTool);
        super.createAttributeList(actionElem, spotAtrib, values);
        addAttributeList(actionElem, "Pre");

        // creating operation home motion
        Element newActLstElem = super.createActivityListWithinAction(actionElem);

        // currentToolNumber holds the desired tool number
        String toolName = m_mountedTool;
        String name = "DNBIgpMountActivity."+m_spotPickCounter;
        String toolMount = getToolName();

        Element mountElement = super.createMountActivity(newActLstElem, name, toolName, toolMount);
        // The arrays are reused to give the mount activity one PROMPT attribute naming its
        // activity type.
        spotAtrib[0] = "PROMPT";
        values[0] = "DNBIgpMountActivity";

        super.createAttributeList(mountElement, spotAtrib, values);
        m_spotPickCounter++;
        }

     // spot place
    private void processSpotToolPlaceStatement(String oneLine, Matcher matcher, Element actLstElem)
        {
        String spotAtrib[] = {"GUN#" };
        String values[]={"0"};

        values[0] = matcher.group(1);

        int toolNumber = Integer.parseInt(values[0]);

        if(mountedTools.size() > toolNumber && mountedTools.get(toolNumber) != null)
            {
            m_mountedTool = (String)mountedTools.get(toolNumber);
            }

        Element actionElem = super.createActionHeader(actLstElem, "MRCSpotToolPlace."+m_spotPlaceCounter, "MRCSpotToolPlace", m_mountedTool);
        super.createAttributeList(actionElem, spotAtrib, values);
        addAttributeList(actionElem, "Pre");

        // creating operation home motion
        Element newActLstElem = super.createActivityListWithinAction(actionElem);
        // currentToolNumber holds the desired tool number
        String toolName = m_mountedTool;
        String name = "DNBIgpUnMountActivity."+m_spotPlaceCounter;
        // Mirrors the pick handler with an unmount activity and its own counter.
        String toolMount = getToolName();

        Element mountElement = super.createUnMountActivity(newActLstElem, name, toolName, toolMount);
        spotAtrib[0] = "PROMPT";
        values[0] = "DNBIgpUnMountActivity";

        super.createAttributeList(mountElement, spotAtrib, values);
        m_spotPlaceCounter++;
        }

     // start arc
    private void processArcOn(String oneLine, Element allActList)
        {
        Element userProfileElem, arcProfElem;
        userProfileElem = super.getUserProfileListElement();

        // One UserProfile element of type ARCStart collects all arc-start profiles; it is created
        // on first use.
        arcProfElem = helper.findChildElemByName(userProfileElem,"UserProfile","Type","ARCStart");
        if (arcProfElem == null)
            {
            arcProfElem = m_xmlDoc.createElement("UserProfile");
            userProfileElem.appendChild(arcProfElem);
            arcProfElem.setAttribute("Type", "ARCStart");
            }

        // The preceding move is the last child of the activity list; it is renamed ArcOn.n with
        // its own move number and gets a UserProfile reference inserted before its MotionType.
        Element moveElem = (Element)allActList.getLastChild();
        Element actNameElem = helper.findChildElemByName(moveElem,"ActivityName",null,null);
        actNameElem.getFirstChild().setNodeValue("ArcOn."+(m_moveCounter-1));

        Element motionAttElem = helper.findChildElemByName(moveElem,"MotionAttributes",null,null);
        Element motionTypeElem = helper.findChildElemByName(motionAttElem,"MotionType",null,null);
        Element referenceElem = m_xmlDoc.createElement("UserProfile");
        motionAttElem.insertBefore(referenceElem, motionTypeElem);
        referenceElem.setAttribute("Type", "ARCStart");

        int profileExists=0;
        String current, voltage, timer, speed, retry, instruction;
        Pattern[] arcOnPatterns = new Pattern[2];

        String num = "(\\d+(?:\\.(?:\\d+)?)?)\\s+";

        // Explicit form, values in fixed order separated by whitespace, e.g. "ARCON AC=220 AVP=95
        // T=0.30 V=60 RETRY" gives 220, 95, 0.30, 60 and retry true.
        arcOnPatterns[0] = Pattern.compile("^ARCON\\s+AC=" + num + "AVP=" + num + "T=" + num + "V=" + "(\\d+(?:\\.(?:\\d+)?)?)" + "(\\s+RETRY)?",Pattern.CASE_INSENSITIVE); //must be in order, with or without parameters
        arcOnPatterns[1] = Pattern.compile("^ARCON\\s+ASF#\\((\\d+)\\)",Pattern.CASE_INSENSITIVE); //must be in order, with or without parameters

        // Defaults for a profile built from the file-number form, which carries no values of its
        // own.
        current = "200";
        voltage = "100";
        timer = "0.5";
        speed = "80";
        retry = "false";
        instruction = "";

        for (int i=0; i<arcOnPatterns.length; i++)
            {
            //cant use createProductiveMotionActivity making own arc start, need createUserProfile, have to hard-code matchers
            Matcher matcher2 = arcOnPatterns[i].matcher(oneLine);
            if (matcher2.find())
                {
                switch (i)
                    {
                    case 0:
                        current = matcher2.group(1);
                        voltage = matcher2.group(2);
                        timer = matcher2.group(3);
                        speed = matcher2.group(4);
                        retry = "false";
                        if (matcher2.group(5) != null)
                            retry = "true";
                        // Matching values reuse the number of the existing profile, so two
                        // identical ARCON lines both reference "as1" and only the first creates a
                        // profile. The value array must follow the order of arcStartCond, which
                        // uPInstExist pairs by position.
                        profileExists = uPInstExist(arcProfElem, new String[] {current, voltage, timer, speed, retry});
                        if (profileExists > 0)
                            instruction = "as"+profileExists;
                        else
                            instruction = "as"+(arcStartCount++);
                        break;
                    case 1:
                        // Example: "ARCON ASF#(3)" references "file_as3"; uPInstExist returns 1
                        // when a profile of that name already exists, so it is created only once.
                        instruction = "file_as"+matcher2.group(1);
                        profileExists = uPInstExist(arcProfElem, new String[] {instruction});
                        break;
                    default:
                            break;
                    }
        
                break;
                }
            }

        referenceElem.appendChild(m_xmlDoc.createTextNode(instruction));

        if (profileExists > 0)
            return;

        // Each list holds display name, value type and value; entries are written in the order
        // Retry, Speed, Current, Voltage, Timer, while lookups match them by name.
        LinkedList[] oneUserProfile = new LinkedList[arcStartCond.length];
        for (int i=0; i<arcStartCond.length; i++)
            oneUserProfile[i] = new LinkedList();
        oneUserProfile[0].add(arcStartCond[4]);
        oneUserProfile[0].add("boolean");
        oneUserProfile[0].add(retry);
        oneUserProfile[1].add(arcStartCond[3]);
        oneUserProfile[1].add("double");
        oneUserProfile[1].add(speed);
        oneUserProfile[2].add(arcStartCond[0]);
        oneUserProfile[2].add("double");
        oneUserProfile[2].add(current);
        oneUserProfile[3].add(arcStartCond[1]);
        oneUserProfile[3].add("double");
        oneUserProfile[3].add(voltage);
        oneUserProfile[4].add(arcStartCond[2]);
        oneUserProfile[4].add("double");
        oneUserProfile[4].add(timer);
        super.createUserProfile(userProfileElem, "ARCStart", instruction, oneUserProfile);
        }

    // stop arc
    private void processArcOff(String oneLine, Element allActList)
        {
        Element userProfileElem, arcProfElem;
        userProfileElem = super.getUserProfileListElement();

        arcProfElem = helper.findChildElemByName(userProfileElem,"UserProfile","Type","ARCEnd");
        if (arcProfElem == null)
            {
            arcProfElem = m_xmlDoc.createElement("UserProfile");
            userProfileElem.appendChild(arcProfElem);
            arcProfElem.setAttribute("Type", "ARCEnd");
            }

        // Handled like arc start: the preceding move is renamed ArcOf.n and gets a reference to an
        // ARCEnd profile.
        Element moveElem = (Element)allActList.getLastChild();
        Element actNameElem = helper.findChildElemByName(moveElem,"ActivityName",null,null);
        actNameElem.getFirstChild().setNodeValue("ArcOf."+(m_moveCounter-1));

        Element motionAttElem = helper.findChildElemByName(moveElem,"MotionAttributes",null,null);
        Element motionTypeElem = helper.findChildElemByName(motionAttElem,"MotionType",null,null);
        Element referenceElem = m_xmlDoc.createElement("UserProfile");
        motionAttElem.insertBefore(referenceElem, motionTypeElem);
        referenceElem.setAttribute("Type", "ARCEnd");

        int profileExists=0;
        String current, voltage, timer, antstk, instruction;
        Pattern[] arcOffPatterns = new Pattern[2];

        String num = "(\\d+(?:\\.(?:\\d+)?)?)\\s+";

        // Example: "ARCOF AC=150 AVP=80 T=0.40 ANTSTK" gives 150, 80, 0.40 and antstk true, and
        // reuses an existing "aeN" when all four values match.
        arcOffPatterns[0] = Pattern.compile("^ARCOF\\s+AC=" + num + "AVP=" + num + "T=" + "(\\d+(?:\\.(?:\\d+)?)?)" + "(\\s+ANTSTK)?",Pattern.CASE_INSENSITIVE);
        arcOffPatterns[1] = Pattern.compile("^ARCOF\\s+AEF#\\((\\d+)\\)",Pattern.CASE_INSENSITIVE);

        current = "30";
        voltage = "90";
        timer = "0.5";
        antstk = "false";
        instruction = "";

        for (int i=0; i<arcOffPatterns.length; i++)
            {
            //cant use createProductiveMotionActivity making own arc end, need createUserProfile, have to hard-code matchers
            Matcher matcher2 = arcOffPatterns[i].matcher(oneLine);
            if (matcher2.find())
                {
                switch (i)
                    {
                    case 0:
                        current = matcher2.group(1);
                        voltage = matcher2.group(2);
                        timer = matcher2.group(3);
                        antstk = "false";
                        if (matcher2.group(4) != null)
                            antstk = "true";
                        profileExists = uPInstExist(arcProfElem, new String[] {current, voltage, timer, antstk});
                        if (profileExists > 0)
                            instruction = "ae"+profileExists;
                        else
                            instruction = "ae"+(arcEndCount++);
                        break;
                    case 1:
                        // File form: "ARCOF AEF#(2)" references "file_ae2".
                        instruction = "file_ae"+matcher2.group(1);
                        profileExists = uPInstExist(arcProfElem, new String[] {instruction});
                        break;
                    default:
                        break;
                    }

                break;
                }
            }

        referenceElem.appendChild(m_xmlDoc.createTextNode(instruction));

        if (profileExists > 0)
            return;

        // Entries are AntStk, Current, Voltage and Timer in that order, each as name, type and
        // value.
        LinkedList[] oneUserProfile = new LinkedList[arcEndCond.length];
        
        for (int i=0; i<arcEndCond.length; i++)
            oneUserProfile[i] = new LinkedList();
        oneUserProfile[0].add(arcEndCond[3]);
        oneUserProfile[0].add("boolean");
        oneUserProfile[0].add(antstk);
        oneUserProfile[1].add(arcEndCond[0]);
        oneUserProfile[1].add("double");
        oneUserProfile[1].add(current);
        oneUserProfile[2].add(arcEndCond[1]);
        oneUserProfile[2].add("double");
        oneUserProfile[2].add(voltage);
        oneUserProfile[3].add(arcEndCond[2]);
        oneUserProfile[3].add("double");
        oneUserProfile[3].add(timer);
        super.createUserProfile(userProfileElem, "ARCEnd", instruction, oneUserProfile);
        }

     // look up an existing arc profile: by name for one value, by condition values for four (arc end) or five (arc start)
    private int uPInstExist(Element profileElem, String[] arcValues)
        {
        NodeList userProfilesList = profileElem.getChildNodes();
        Element profileSet, expressionElem, nameElem, valueElem;
        int numOfPsets = userProfilesList.getLength();
        int sameValues, k, i, j, l;
        // The number of values picks the mode: one value is a profile name, four are arc-end
        // values in arcEndCond order, five are arc-start values in arcStartCond order.
        switch (arcValues.length)
            {
            case 1:
                for (i=0; i<numOfPsets; i++)
                    {
                    profileSet = (Element)userProfilesList.item(i);
                    // A name match returns 1 as a found flag, not the profile's number.
                    if (profileSet.getAttribute("Name").equals(arcValues[0]))
                        return 1;
                    }
            break;
            case 4: // 4 names
                l = arcEndCond.length;
                // Each explicit profile (file_ profiles are skipped) is scored by counting entries
                // whose display name and value both match; reaching all four returns the number
                // after the two-letter prefix, so "ae3" gives 3.
                for (i=0; i<userProfilesList.getLength(); i++)
                    {
                    profileSet = (Element)userProfilesList.item(i);
                    //dont want to ARC profiles for rgf/mod files
                    if (profileSet.getAttribute("Name").startsWith("file_ae"))
                        continue;

                    NodeList arcSets = profileSet.getChildNodes();
                    sameValues = 0;
                    for (j=0; j<arcSets.getLength(); j++)
                        {
                        expressionElem = (Element)arcSets.item(j);
                        
                        nameElem = helper.findChildElemByName(expressionElem,"DisplayName",null,null);
                        valueElem = helper.findChildElemByName(expressionElem,"Value",null,null);
                        for (k=0; k<l; k++)
                            {
                            if (nameElem.getFirstChild().getNodeValue().equals(arcEndCond[k]))
                                {
                                if (valueElem.getFirstChild().getNodeValue().equals(arcValues[k]))
                                    {
                                    sameValues++;
                                    break;
                                    }
                                }
                            }

			            // The check runs after each entry, so a profile returns as soon as its
			            // last needed match is counted.
			            if (sameValues == l)
				            return Integer.parseInt(profileSet.getAttribute("Name").substring(2));
                        }
                    }
            break;

            case 5: // 5 names
                l = arcStartCond.length;
                // Same scoring for arc start, skipping file_as profiles; "as2" with all five
                // values matching returns 2.
                for (i=0; i<userProfilesList.getLength(); i++)
                    {
                    profileSet = (Element)userProfilesList.item(i);
                    //dont want to ARC profiles for rgf/mod files
                    if (profileSet.getAttribute("Name").startsWith("file_as"))
                        continue;

                    NodeList arcSets = profileSet.getChildNodes();

                    sameValues = 0;
                    for (j=0; j<arcSets.getLength(); j++)
                        {
                        expressionElem = (Element)arcSets.item(j);

                        nameElem = helper.findChildElemByName(expressionElem,"DisplayName",null,null);
                        valueElem = helper.findChildElemByName(expressionElem,"Value",null,null);
                        for (k=0; k<l; k++)
                            {
                            if (nameElem.getFirstChild().getNodeValue().equals(arcStartCond[k]))
                                {
                                if (valueElem.getFirstChild().getNodeValue().equals(arcValues[k]))
                                    {
                                    sameValues++;
                                    break;
                                    }
                                }
                            }

                        if (sameValues == l)
                            return Integer.parseInt(profileSet.getAttribute("Name").substring(2));
                        }
                    }
                break;
            }

        // 0 means no matching profile, which makes the callers create one.
        return 0;
        }

     // Create and process tool file
    private void processToolFile(File toolFile)
        {
        // Reads tool blocks in sequence, each a number line, a name line, an offset line and
        // further lines that are skipped, and creates one on-robot tool profile per block.
        Element toolListElem = super.getToolProfileListElement();
        String oneLine, handleArr[];
        double[] toolOffsets = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        int toolNum;
        String toolName;
        
	    try (BufferedReader reader = new BufferedReader(new FileReader(toolFile)))
            {
            oneLine = reader.readLine();
            while(oneLine != null)
                {
                // The tool number is the text after the first seven characters, e.g. "//TOOL 3"
                // gives 3; it also indexes m_toolProfileNames, which has 24 slots.
                toolNum = Integer.parseInt(oneLine.substring(7).trim());
                toolName = "TOOL "+toolNum;
                oneLine = reader.readLine();
                // Characters after the eighth hold the name; a short or blank name falls back to
                // "TOOL n".
                if (oneLine.length() > 8)
                    {
                    toolName = oneLine.substring(8).trim();
                    if (toolName.length() == 0)
                        toolName = "TOOL "+toolNum;
                    }

                // In the default style a name from the command line wins over the tool file; in
                // the two operation-comment styles the tool file's name replaces it.
                if(!uploadStyle.equalsIgnoreCase("OperationComments") && !uploadStyle.equalsIgnoreCase("Honda"))
                    {
		            if (m_toolProfileNames[toolNum] == null)
		                m_toolProfileNames[toolNum] = toolName;
                    }
                else
                    {
                    m_toolProfileNames[toolNum] = toolName;
                    }

                oneLine = reader.readLine();
                // Example: "100.0,0.0,250.0,0,0,90" gives offsets 0.1, 0.0, 0.25, 0, 0, 90: the
                // first three are divided by 1000 and the three angles are kept.
                handleArr = oneLine.split(",");
                int len2 = 3;
                for(int i=0; i<len2; i++)
                    toolOffsets[i] = (Double.parseDouble(handleArr[i].trim()))/1000.0;

                len2 = 6;
                for(int i=3; i<len2; i++)
                    toolOffsets[i] = Double.parseDouble(handleArr[i].trim());
                    
                super.createToolProfile(toolListElem, toolName, DNBIgpOlpUploadEnumeratedTypes.ToolType.ON_ROBOT, toolOffsets,
                                    null, null, null);

                reader.readLine();  // for MASS
                reader.readLine();
                    
                oneLine = reader.readLine();

                // After the two skipped lines, a line that does not start the next block means one
                // more line belongs to this block; it is skipped and the line after it is taken as
                // the next block start or end of file.
                if(!oneLine.startsWith("//TOOL "))
                    {
                    reader.readLine();
                    oneLine = reader.readLine();
                    }
                }
            } // end of try

        catch(java.io.IOException e)
            {
            try
                {
                bw.write("ERROR: " + e.getMessage() + "\n");
                }
            catch(java.io.IOException ex)
                {
                }
            }
        } // end of processToolFile

    private String getToolName()
        {
        String toolName=null;

        // With a tool file, the name comes straight from m_toolProfileNames for the current tool
        // number and may be null.
        if(toolFileExists)
            {
            toolName = m_toolProfileNames[m_currentToolNumber];
            }
        else
            {
            // Without one, the ToolProfile.n parameter for this number wins, then the command-line
            // name, then "Default"; ToolProfile.2=GunTool gives "GunTool" for tool 2.
            toolName = (String)m_toolNumberMapping.get(Integer.toString(m_currentToolNumber));
            if(toolName==null)
                {
                if(m_currentToolNumber< m_toolProfileNames.length )
                    toolName = m_toolProfileNames[m_currentToolNumber];
                }
            if(toolName==null)
                toolName="Default";
            }
        return toolName;
    }

    /** Converts encoder values for each axis back to degrees
     * Formula is [(PrecisionPoint - ZeroOffset)/Resolution] = DegreeValue
     * @param axisName     <code>String</code> The name of the axis type
     * @param resolution   <code>double</code> The resolution of the encoder for this axis (Pulses/Revolution)
     * @param zeroOffset   <code>double</code> The zero offset of the encoder for this axis (Ie the 0 point (in encoder pulses) when axis is in zero position)
     * @param encoderPulse <code>double</code> The encoder value for the joint angle value being converted
     * @return             <code>double</code> The joint angle converted into degrees
     *
     */
    public double encoderPulsesToDegreesConversion(String axisName, double resolution, double zeroOffset, double encoderPulse)
        {
        double jointAngleValue=0.0;//value in degrees
        // Example for a rotational axis with resolution 4000, zero offset 500 and pulse 1500:
        // (1500-500)/4000*360 = 90 degrees. A translational axis omits the factor 360.
        if( !Double.isNaN(resolution) && ( resolution != Double.MIN_VALUE ) )
            {
            if( !Double.isNaN(zeroOffset) && !Double.isNaN(encoderPulse) )
                {
                if ( axisName.equals("Rotational") )
                    {
                    jointAngleValue = ( ( (encoderPulse-zeroOffset)/resolution)*360);
                    }
                else if ( axisName.equals("Translational") )
                    {
                    jointAngleValue = ( ( (encoderPulse-zeroOffset)/resolution));
                    }
                else
                    {
                    // An axis type other than Rotational or Translational gives NaN.
                    jointAngleValue = Double.NaN;
                    }
                }
            else
                {
                // With a resolution but no zero offset the raw pulse value is returned unchanged,
                // as it is when the resolution is missing.
                if ( !Double.isNaN(encoderPulse) )
                    {
                    jointAngleValue = encoderPulse;//No zero offset - default is 0
                    }
                else
                    {
                    jointAngleValue = Double.NaN;
                    }
                }
            }
        else
            {
            if ( !Double.isNaN(encoderPulse) )
                {
                jointAngleValue = encoderPulse;//No zero offset - default is 0
                }
            else
                {
                jointAngleValue = Double.NaN;
                }
            }
        return (jointAngleValue);
        }

    /** Helper method called by processTarget. Converts axis values from encoder pulses into radians (or metres)
     *
     * In addition we keep track of the external axes closed joint value - which is the last value passed to this
     * function and is used by the 'processSpotWeldStatement' and 'processSpotDryStatement' functions.
     *
     * @param pulses      <code>String</code> The encoder pulse value
     * @param type        <code>String</code> The type of axis: 'Robot','EndOfArmTooling','WorkpiecePositioner', or 'RailTrackGantry'
     * @param axisNumber  <code>int</code> The axis number being dealt with
     * @param A           <code>ArrayList</code><br>
     * Contains the following:                       <br>
     * String <b>A[0]</b>  - The axis name ('Joint X')<br>
     * Double <b>A[1]</b>  - The axis value (rotational angle or translational position)<br>
     * Integer <b>A[2]</b> - The X axis number (where X is axis number)<br>
     *
     */

    public void formatJointValueInPulses(String pulses, String type, int axisNumber, ArrayList A)
        {
        double encoderPulse = 0.0;
        try
            {
            // A value that does not parse becomes NaN and stays NaN through the conversion.
            encoderPulse = Double.parseDouble(pulses);
            }
        catch( NumberFormatException e)
            {
            e.getMessage();
            encoderPulse = Double.NaN;
            }

        // axisNumber is 1-based, while the per-axis arrays are indexed from 0.
        int axisNum = axisNumber - 1;
        double jointValue = encoderPulsesToDegreesConversion(m_axisTypes[axisNum], m_resolution[axisNum], m_zeroOffset[axisNum], encoderPulse);

        // Only a tool-side external axis keeps its value in dCloseJ; any other axis clears it.
        if ((axisNumber > m_numRobotAxes) && type.equals("EndOfArmTooling"))//something on the end of the robot, not the robot or the work piece
            {
            dCloseJ = jointValue;
            }
        else
            {
            dCloseJ = Double.NaN;
            }

        double value;

        // Rotational values go from degrees to radians; all other types are scaled by 0.001, so 90
        // degrees becomes about 1.5708 and 250.0 becomes 0.25.
        if ( m_axisTypes[axisNum].equals("Rotational") )
            {
            value = Math.toRadians(jointValue);
        }
        else
            {
	        value = jointValue*(0.001);
            }
        // Fixed slots: 0 name, 1 value, 2 axis number, 3 DOF type, and 4 the auxiliary axis type,
        // which is added only for non-robot types.
        A.add(0,"Joint "+axisNumber);
        A.add(1,new Double(value));
        A.add(2,new Integer(axisNumber));

        //axisType;
        DNBIgpOlpUploadEnumeratedTypes.DOFType dofType = DNBIgpOlpUploadEnumeratedTypes.DOFType.ROTATIONAL;

        if ( m_axisTypes[axisNum].equals("Translational") )
            {
            dofType = DNBIgpOlpUploadEnumeratedTypes.DOFType.TRANSLATIONAL;
            }
         A.add(3,dofType); //ENUMERATED [ROTATIONAL, TRANSLATIONAL]

        //Attribute for external axis [RAIL_TRACK_GANTRY, END_OF_ARM_TOOLING, WORKPIECE_POSITIONER],
        if ( type.equals("RailTrackGantry") || type.equals("EndOfArmTooling") || type.equals("WorkpiecePositioner") )
            {
            DNBIgpOlpUploadEnumeratedTypes.AuxAxisType atype = DNBIgpOlpUploadEnumeratedTypes.AuxAxisType.RAIL_TRACK_GANTRY;

            if ( type.equals("RailTrackGantry") )
                {
                atype = DNBIgpOlpUploadEnumeratedTypes.AuxAxisType.RAIL_TRACK_GANTRY ;
                }
            else if ( type.equals("EndOfArmTooling") )
                {
                atype = DNBIgpOlpUploadEnumeratedTypes.AuxAxisType.END_OF_ARM_TOOLING ;
                }
            else if ( type.equals("WorkpiecePositioner") )
                {
                atype = DNBIgpOlpUploadEnumeratedTypes.AuxAxisType.WORKPIECE_POSITIONER;
                }
            A.add(4,atype);
            }
        }

      /**
       * Creates a speed profile element within the xml document.
       * SpeedProfile naming convention: "V"+"=####"
       * <p>
       * Example:
       *        <SpeedProfile Name="V=100">
       *
       * @param speedValue   <code>String</code> The value for the speed profile
       * @param profileName  <code>String</code> The name of the Speed profile
       */
    public void createSpeedProfile(String speedValue, String profileName)
        {
        Element motionProfileListElem = super.getMotionProfileListElement(); //Retrieve Speed Profile List

        DNBIgpOlpUploadEnumeratedTypes.MotionBasis typeofMotion;

        // A leading % marks a joint speed given as a percentage; any other value is absolute and
        // divided by 1000, so "500" becomes 0.5 and "%50.00" becomes 50.0 percent.
        if ( speedValue.startsWith("%") )//percent
            {
            typeofMotion = DNBIgpOlpUploadEnumeratedTypes.MotionBasis.PERCENT;
            speedValue = speedValue.substring(1);
            }
        else//absolute
            {
            typeofMotion = DNBIgpOlpUploadEnumeratedTypes.MotionBasis.ABSOLUTE;
            speedValue = Double.toString(Double.parseDouble(speedValue)/1000);
        }
    double appSpeed=Double.parseDouble(speedValue);

    // The remaining three values are passed as a fixed 100.0 each.
    super.createMotionProfile(motionProfileListElem, profileName, typeofMotion, appSpeed, 100.000, 100.000, 100.000);
}


    /** Creates an accuracy profile element within the xml document. Sets the appropriate accuracy profile type (based on match exact value)
     * <b>Example for Motoman</b><br>
     * <Accuracy Name="PL=#"><br>
     * -1 = Design Default<br>
     * *IF ZERO USE FINEPOINT<br>
     *<br>
     * @param positionLevel <code>String</code> The accuracy value
     *    @param profileName <code>String</code> The name of the accuracy profile
     */


    public void createAccuracyProfile(String positionLevel, String profileName) throws NumberFormatException
        {
        Element accuracyProfileListElem = super.getAccuracyProfileListElement();
        double accuracyValue;
        boolean acc=true;
    
        // Position level "0" clears the flag passed to the base class; every other level sets it.
        if(positionLevel.equals("0"))
            acc = false;

        int pl = Integer.parseInt(positionLevel);

        // Level -1, used for the default profile main creates, maps to 63.0. Other levels scale by
        // 25, so PL=3 gives 75, or 37.5 when XRCPositionLevel is 8.
        if(pl==-1)  // default of robot in mm
            accuracyValue = 63.0;
        else
            {
            accuracyValue = 25 * pl;

            if (xrc_pl == 8) // XRC position level 8 halves the accuracy value
		{
			accuracyValue = accuracyValue / 2.;
		}
            }

        // The profile's type is SPEED in every case.
        super.createAccuracyProfile(accuracyProfileListElem, profileName, DNBIgpOlpUploadEnumeratedTypes.AccuracyType.SPEED, acc, accuracyValue);
    }
}
