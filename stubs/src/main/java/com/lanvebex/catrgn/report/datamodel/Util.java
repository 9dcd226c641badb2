package com.lanvebex.catrgn.report.datamodel;

/**
 * Stand-in for the host's standard report types.
 */
public class Util {
    public static final Type STANDARD_BOOLEAN = new Type("Boolean", null, null);
    public static final Type STANDARD_INTEGER = new Type("Integer", null, null);
    public static final Type STANDARD_STRING = new Type("String", null, null);
    public static final Type STANDARD_RICHTEXT = new Type("RichText", null, null);
    public static final Type STANDARD_IMAGE = new Type("Image", null, null);
    public static final Type STANDARD_UNKNOWN = new Type("?", null, null);
}
