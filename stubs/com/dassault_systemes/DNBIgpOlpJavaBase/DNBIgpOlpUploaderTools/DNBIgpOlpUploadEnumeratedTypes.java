/*
 * Stand-in for DELMIA V5's OLP upload enumerated types, which the host program supplies.
 * Written from how MotomanUploader calls them: only the constants it names.
 * A real DELMIA install replaces this file with its own.
 */
package com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools;

public class DNBIgpOlpUploadEnumeratedTypes
    {
    public enum MotionType { JOINT_MOTION, LINEAR_MOTION, CIRCULAR_MOTION, CIRCULARVIA_MOTION }

    public enum TargetType { JOINT }

    public enum DOFType { ROTATIONAL, TRANSLATIONAL }

    public enum AuxAxisType { RAIL_TRACK_GANTRY, END_OF_ARM_TOOLING, WORKPIECE_POSITIONER }

    public enum MotionBasis { PERCENT, ABSOLUTE }

    public enum AccuracyType { SPEED }

    public enum ToolType { ON_ROBOT }
    }
