/*
 * Holds marker strings and property names shared by the diff classes. Each can be replaced by a
 * bsm.diffpatch system property, read once when the class is initialised, so the property must be
 * set before first use.
 */
package com.cyteto.v20.util.diffpatch.impl;

/**
 * Configuration values, overridable by system properties.
 */
public class DiffPatch {


    public static String DIFF_PATCH_PROPERTY = "DiffPatch";

    public static String MOVE_PROPERTY = "MoveBehind";

    /**
     * Prefix that marks a removal in stored lists and, as a field property value, a removed field.
     */
    public static String REMOVE = "$$$REMOVE$$$";
    public static String SETVALUE = "$$$SETVALUE$$$";

    static {
        if (System.getProperty("bsm.diffpatch.remove") != null) {
            REMOVE = System.getProperty("bsm.diffpatch.remove");
        }

        if (System.getProperty("bsm.diffpatch.setValue") != null) {
            SETVALUE = System.getProperty("bsm.diffpatch.setValue");
        }

        if (System.getProperty("bsm.diffpatch.diffPatchProperty") != null) {
            DIFF_PATCH_PROPERTY = System
                    .getProperty("bsm.diffpatch.diffPatchProperty");
        }

        if (System.getProperty("bsm.diffpatch.moveProperty") != null) {
            MOVE_PROPERTY = System.getProperty("bsm.diffpatch.moveProperty");
        }
    }

}
