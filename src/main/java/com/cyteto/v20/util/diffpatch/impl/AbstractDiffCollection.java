/*
 * Base for diffs made of child diffs that subclasses supply through getDiffs. Type, description
 * and count are all derived from the children whose type is not EQUAL, so an empty collection is
 * EQUAL, describes as an empty string and counts 0.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.util.diffpatch.Diff;
import com.cyteto.v20.util.diffpatch.DiffCollection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract Diff Collection that can be used by CollectionDiff and other
 * collections of Diff objects.
 */
public abstract class AbstractDiffCollection implements DiffCollection {

    /**
     * Cached by getDiffType on its first call, so the children must be complete before then;
     * children added later do not change it.
     */
    private DiffType diffType;

    private String key;

    public AbstractDiffCollection(String key) {
        this.key = key;
    }

    @Override
    public abstract Collection getDiffs();


    @Override
    public DiffType getDiffType() {
        if (diffType == null) {
            diffType = DiffType.EQUAL;

            // check if at least one DiffObject is not equal, then the
            // collection itself is also DiffType.CHANGED...

            Diff diff;
            for (Iterator i = getDiffs().iterator(); i.hasNext(); ) {
                diff = (Diff) i.next();
                if (diff.getDiffType() != DiffType.EQUAL) {
                    diffType = DiffType.CHANGED;
                    break;
                }
            }
        }
        return diffType;
    }



    @Override
    public String getKey() {
        return key;
    }



    @Override
    public String describe(String indent) {
        String result = "";

        Diff diff;
        for (Iterator i = getDiffs().iterator(); i.hasNext(); ) {
            diff = (Diff) i.next();
            if (diff.getDiffType() != DiffType.EQUAL) {
                // Each changed child adds its own text plus a newline; equal children add nothing.
                result += diff.describe(indent) + "\n";
            }
        }

        return result;
    }




    /**
     * Uses describe() as string representation.
     */
    @Override
    public String toString() {
        return describe("");
    }


    @Override
    public int getDiffCount() {
        int result = 0;
        Diff diff;
        for (Iterator i = getDiffs().iterator(); i.hasNext(); ) {
            diff = (Diff) i.next();
            if (diff.getDiffType() != DiffType.EQUAL) {
                // Sums the children's own recursive counts; for example, two changed children
                // counting 1 and 3 give 4.
                result += diff.getDiffCount();
            }
        }
        return result;
    }


}
