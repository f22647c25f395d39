/*
 * Stand-in for DELMIA V5's OLP upload base class, which the host program supplies to an uploader.
 * Written from how MotomanUploader and the Kuka helpers call it and read its document back, not from DELMIA:
 * it takes the arguments the host passes, builds the uploader XML document and writes it out.
 * A real DELMIA install replaces this file with its own.
 *
 * Arguments it reads (the uploader reads args[3], args[6], args[7] and args[9] itself), lists tab-separated:
 *   args[0] robot program file, args[1] XML file written, args[2] error log,
 *   args[4] numbers of robot, rail, tool and workpiece-positioner axes,
 *   args[5] each axis' type, Rotational or Translational, robot axes first,
 *   args[8] parameters as NAME=VALUE pairs, possibly empty.
 */
package com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DNBIgpOlpUploadBaseClass
    {
    private String[] m_args;
    private String[] m_numberOfAxes;
    private Document m_doc;
    private Element m_resource, m_motionProfileList, m_accuracyProfileList, m_toolProfileList, m_userProfileList;

    public DNBIgpOlpUploadBaseClass(String[] args) throws ParserConfigurationException
        {
        m_args = args;
        m_numberOfAxes = args[4].split("[\\t]+");
        m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        m_resource = append(append(m_doc, "OLPData", null), "Resource", null);
        Element controller = append(m_resource, "Controller", null);
        m_motionProfileList = append(controller, "MotionProfileList", null);
        m_accuracyProfileList = append(controller, "AccuracyProfileList", null);
        m_toolProfileList = append(controller, "ToolProfileList", null);
        m_userProfileList = append(controller, "UserProfileList", null);
        }

    public String getPathToRobotProgramFile() { return m_args[0]; }
    public String getPathToErrorLogFile() { return m_args[2]; }
    public int getNumberOfRobotAxes() { return Integer.parseInt(m_numberOfAxes[0]); }
    public int getNumberOfRailAuxiliaryAxes() { return Integer.parseInt(m_numberOfAxes[1]); }
    public int getNumberOfToolAuxiliaryAxes() { return Integer.parseInt(m_numberOfAxes[2]); }
    public int getNumberOfWorkpiecePositionerAuxiliaryAxes() { return Integer.parseInt(m_numberOfAxes[3]); }
    public String[] getAxisTypes() { return m_args[5].split("[\\t]+"); }
    public Document getDOMDocument() { return m_doc; }
    public Element getResourceElement() { return m_resource; }
    public Element getMotionProfileListElement() { return m_motionProfileList; }
    public Element getAccuracyProfileListElement() { return m_accuracyProfileList; }
    public Element getToolProfileListElement() { return m_toolProfileList; }
    public Element getUserProfileListElement() { return m_userProfileList; }

    public Hashtable getParameterData()
        {
        Hashtable parameters = new Hashtable();
        String[] pairs = m_args[8].split("[\\t]+");
        for (int i=0; i<pairs.length; i++)
            {
            int equals = pairs[i].indexOf('=');
            if (equals > 0)
                parameters.put(pairs[i].substring(0, equals).trim(), pairs[i].substring(equals+1).trim());
            }
        return parameters;
        }

    public void writeXMLStreamToFile() throws IOException, TransformerException
        {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        try (FileOutputStream out = new FileOutputStream(m_args[1]))
            {
            transformer.transform(new DOMSource(m_doc), new StreamResult(out));
            }
        }

    public Element createActivityList(String task)
        {
        Element list = append(m_resource, "ActivityList", null);
        list.setAttribute("Task", task);
        return list;
        }

    public Element createMotionActivityHeader(Element list, String name)
        {
        return activity(list, "DNBRobotMotionActivity", name);
        }

    public Element createMotionAttributes(Element move, String speed, String accuracy, String tool, String objectFrame,
                                          DNBIgpOlpUploadEnumeratedTypes.MotionType motionType)
        {
        Element attributes = append(move, "MotionAttributes", null);
        append(attributes, "MotionProfile", speed);
        append(attributes, "AccuracyProfile", accuracy);
        append(attributes, "ToolProfile", tool);
        append(attributes, "ObjectFrameProfile", objectFrame);
        append(attributes, "MotionType", text(motionType));
        return attributes;
        }

    // the flag, always false from this uploader, is not written
    public Element createTarget(Element move, DNBIgpOlpUploadEnumeratedTypes.TargetType type, boolean flag)
        {
        Element target = append(move, "Target", null);
        target.setAttribute("Default", text(type));
        return target;
        }

    // each non-empty list: [0] joint name, [1] value in radians or metres, [2] DOF number, [3] DOFType, [4] AuxAxisType
    public Element createJointTarget(Element target, ArrayList[] joints)
        {
        Element jointTarget = append(target, "JointTarget", null);
        for (int i=0; i<joints.length; i++)
            {
            if (joints[i].isEmpty())
                continue;
            boolean rotational = joints[i].get(3) == DNBIgpOlpUploadEnumeratedTypes.DOFType.ROTATIONAL;
            double value = ((Double)joints[i].get(1)).doubleValue();
            Element joint = append(jointTarget, "Joint", null);
            joint.setAttribute("DOFNumber", joints[i].get(2).toString());
            joint.setAttribute("JointName", joints[i].get(0).toString());
            joint.setAttribute("JointType", text((Enum)joints[i].get(3)));
            joint.setAttribute("Units", rotational ? "deg" : "m");
            if (joints[i].size() > 4)
                joint.setAttribute("AuxAxisType", text((Enum)joints[i].get(4)));
            append(joint, "JointValue", String.valueOf(rotational ? Math.toDegrees(value) : value));
            }
        return jointTarget;
        }

    public Element createDelayActivity(Element list, String name, Double start, Double end)
        {
        Element activity = activity(list, "DelayActivity", name);
        Element time = append(activity, "ActivityTime", null);
        append(time, "StartTime", start);
        append(time, "EndTime", end);
        return activity;
        }

    // adds to the element's AttributeList, made on first use
    public Element createAttributeList(Element elem, String[] names, String[] values)
        {
        Element list = child(elem, "AttributeList", null);
        if (list == null)
            list = append(elem, "AttributeList", null);
        for (int i=0; i<names.length; i++)
            {
            Element attribute = append(list, "Attribute", null);
            append(attribute, "AttributeName", names[i]);
            append(attribute, "AttributeValue", values[i]);
            }
        return list;
        }

    public Element createSetIOActivity(Element list, String name, boolean state, String portName, Integer portNumber, Double time)
        {
        return ioActivity(list, "SetIOActivity", name, state, portName, portNumber, "SignalDuration", time);
        }

    public Element createWaitForIOActivity(Element list, String name, boolean state, String portName, Integer portNumber, Double maxTime)
        {
        return ioActivity(list, "WaitForIOActivity", name, state, portName, portNumber, "MaxWaitTime", maxTime);
        }

    public Element createCallTaskActivity(Element list, String name, String taskName)
        {
        Element activity = activity(list, "CallTaskActivity", name);
        append(activity, "CalledTask", taskName);
        return activity;
        }

    public Element createActionHeader(Element list, String name, String type, String tool)
        {
        Element action = append(list, "Action", null);
        action.setAttribute("ActionType", type);
        append(action, "ActionName", name);
        append(append(action, "ToolResource", null), "ResourceName", tool);
        return action;
        }

    public Element createActivityListWithinAction(Element action)
        {
        return append(action, "ActivityList", null);
        }

    public Element createMountActivity(Element list, String name, String tool, String toolProfile)
        {
        Element activity = activity(list, "DNBIgpMountActivity", name);
        append(activity, "MountTool", tool);
        append(activity, "SetToolProfile", toolProfile);
        return activity;
        }

    public Element createUnMountActivity(Element list, String name, String tool, String toolProfile)
        {
        Element activity = activity(list, "DNBIgpUnMountActivity", name);
        append(activity, "UnmountTool", tool);
        append(activity, "UnsetToolProfile", toolProfile);
        return activity;
        }

    // an instance of the list's user profile of that type; each LinkedList is {display name, type, value}
    public Element createUserProfile(Element list, String type, String name, LinkedList[] values)
        {
        Element profile = child(list, "UserProfile", type);
        if (profile == null)
            {
            profile = append(list, "UserProfile", null);
            profile.setAttribute("Type", type);
            }
        Element instance = append(profile, "UserProfileInstance", null);
        instance.setAttribute("Name", name);
        for (int i=0; i<values.length; i++)
            {
            Element attribute = append(instance, "UserDefinedAttribute", null);
            append(attribute, "DisplayName", values[i].get(0));
            append(attribute, "Type", values[i].get(1));
            append(attribute, "Value", values[i].get(2));
            }
        return instance;
        }

    // offsets: x, y, z in metres, then three angles in degrees; the mass data, always null from this uploader, is not written
    public Element createToolProfile(Element list, String name, DNBIgpOlpUploadEnumeratedTypes.ToolType type, double[] offsets,
                                     Object centreOfGravity, Object mass, Object inertia)
        {
        String[] axes = {"X", "Y", "Z", "Rx", "Ry", "Rz"};
        Element profile = profile(list, "ToolProfile", name);
        append(profile, "ToolType", text(type));
        Element offset = append(profile, "TCPOffset", null);
        for (int i=0; i<axes.length; i++)
            offset.setAttribute(axes[i], String.valueOf(offsets[i]));
        return profile;
        }

    public Element createMotionProfile(Element list, String name, DNBIgpOlpUploadEnumeratedTypes.MotionBasis basis,
                                       double speed, double accel, double angularSpeed, double angularAccel)
        {
        Element profile = profile(list, "MotionProfile", name);
        append(profile, "MotionBasis", text(basis));
        append(profile, "Speed", speed);
        append(profile, "Accel", accel);
        append(profile, "AngularSpeed", angularSpeed);
        append(profile, "AngularAccel", angularAccel);
        return profile;
        }

    public Element createAccuracyProfile(Element list, String name, DNBIgpOlpUploadEnumeratedTypes.AccuracyType type,
                                         boolean flyBy, double value)
        {
        Element profile = profile(list, "AccuracyProfile", name);
        append(profile, "AccuracyType", text(type));
        append(profile, "FlyBy", flyBy);
        append(profile, "AccuracyValue", value);
        return profile;
        }

    private Element ioActivity(Element list, String type, String name, boolean state, String portName, Integer portNumber,
                               String timeTag, Double time)
        {
        Element activity = activity(list, type, name);
        append(activity, "PortName", portName);
        append(activity, "PortNumber", portNumber);
        append(activity, "SignalValue", state);
        append(activity, timeTag, time);
        return activity;
        }

    private Element activity(Element list, String type, String name)
        {
        Element activity = append(list, "Activity", null);
        activity.setAttribute("ActivityType", type);
        append(activity, "ActivityName", name);
        return activity;
        }

    // a profile's first child holds its name, as Kuka.util.listHasProfile reads it
    private Element profile(Element list, String tag, String name)
        {
        Element profile = append(list, tag, null);
        append(profile, "Name", name);
        return profile;
        }

    private Element child(Element parent, String tag, String type)
        {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeName().equals(tag) && (type == null || ((Element)node).getAttribute("Type").equals(type)))
                return (Element)node;
        return null;
        }

    // a new element under parent, with text when text is not null
    private Element append(Node parent, String tag, Object text)
        {
        Element elem = m_doc.createElement(tag);
        parent.appendChild(elem);
        if (text != null)
            elem.appendChild(m_doc.createTextNode(text.toString()));
        return elem;
        }

    // the XML text of a constant: JOINT_MOTION is Joint, CIRCULARVIA_MOTION CircularVia, END_OF_ARM_TOOLING EndOfArmTooling
    private static String text(Enum value)
        {
        String text = "";
        String[] words = value.name().replace("_MOTION", "").replace("VIA", "_VIA").split("_");
        for (int i=0; i<words.length; i++)
            text += words[i].charAt(0) + words[i].substring(1).toLowerCase();
        return text;
        }
    }
