package com.cyteto.v20.util.diffpatch;

import com.cyteto.v20.common.constants.DiffType;

/**
 * A generic Diff that can be used to compare Strings, Values, Documents and the
 * like. The structure of the Diff objects is used independent of the Diff
 * algorithm used and can be used for patching.
 */
public interface Diff {

    /**
     * May be used to identify the Diff object in the Diff structure or when
     * listing diffs.
     *
     * @return Key of this Diff, e.g. the field name for FieldDiff, null for
     * DocumentDiff
     */
    String getKey();

    /**
     * @return Type of the Diff
     */
    DiffType getDiffType();

    /**
     * Patches the old value by applying this Diff.
     *
     * @param obj Old value
     * @return New value
     */
    Object patch(Object obj);

    /**
     * Returns a human readable description of this Diff object.
     *
     * @param indent Indention string per line
     * @return Human readable description
     */
    String describe(String indent);

    /**
     * Can be used as a quick hint for how good matching both objects were.
     *
     * @return Recursively determines number of changed objects
     */
    int getDiffCount();

}
