/*
 * Diffs two ValueLists as unordered sets and holds the result as ValueDiffs that carry either an
 * old or a new value. The two-list constructor computes them, the single-list constructor reads
 * them back from the form that store writes, and patch applies them to a list in place.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Compute Diffs for small collection types such as ValueList.
 */
public class CollectionDiff extends AbstractDiffCollection {


    private List<ValueDiff> diffs = new ArrayList<ValueDiff>();


    @Override
    public Collection<ValueDiff> getDiffs() {
        return diffs;
    }


    /**
     * Values present in both lists yield no ValueDiff, so duplicates and order are ignored: old
     * [a,b] and new [b,c] give one diff holding old a and one holding new c. A null list counts as
     * empty.
     */
    public CollectionDiff(String key, ValueList oldCollection,
                          ValueList newCollection) {
        super(key);

        Value value;
        int i;
        for (i = 0; oldCollection != null && i < oldCollection.size(); i++) {
            value = oldCollection.get(i);
            if (newCollection == null ||
                    ! newCollection.contains(value)) {
                diffs.add(new ValueDiff(key, value, null));
            }
        }
        for (i = 0; newCollection != null &&  i < newCollection.size(); i++) {
            value = newCollection.get(i);
            if (oldCollection == null ||
                    ! oldCollection.contains(value)) {
                diffs.add(new ValueDiff(key, null, value));
            }
        }
    }


    /**
     * Use this constructor to supply definition lists to be applied.
     */
    public CollectionDiff(String name, ValueList collection) {
        super(name);

        for (int i = 0; i < collection.size(); i++) {
            Value value = collection.get(i);

            // Entries starting with the REMOVE marker, as written by store, become removals of the
            // text after the marker; all others become additions.
            if (("" + value).startsWith(DiffPatch.REMOVE)) {
                String origValue = StringUtils.after("" + value,
                        DiffPatch.REMOVE);
                diffs.add(new ValueDiff(name, new Value(origValue), null));
            } else {
                diffs.add(new ValueDiff(name, null, value));
            }
        }
    }




    @Override
    public Object patch(Object obj) {
        // The given list is changed and returned; a null argument gets a fresh list.
        ValueList collection = (ValueList)obj;
        if (collection == null) {
            collection = new ValueList();
        }

        ValueDiff diff;
        for (Iterator<ValueDiff> i = diffs.iterator(); i.hasNext(); ) {
            diff = i.next();

            if (diff.getDiffType() == DiffType.REMOVED) {
                collection.remove(diff.getValue());
            } else if (diff.getDiffType() == DiffType.ADDED) {
                // The contains check keeps an addition from duplicating a value already present;
                // diffs of types other than REMOVED and ADDED are skipped.
                if (! collection.contains(diff.getValue())) {
                    collection.add(diff.getValue());
                }
            }
        }

        return collection;
    }


    /**
     * Uses describe() as string representation.
     */
    @Override
    public String toString() {
        return describe("");
    }





    /**
     * @return List that can be stored in a property.
     */
    public ValueList store() {
        ValueList collection = new ValueList();
        ValueDiff diff;
        for (Iterator<ValueDiff> i = diffs.iterator(); i.hasNext(); ) {
            diff = i.next();
            if (diff.getDiffType() == DiffType.REMOVED) {
                // Removals are written as the REMOVE marker followed by the value, which the
                // single-list constructor recognises.
                collection.add(new Value(DiffPatch.REMOVE + diff.getValue()));
            } else {
                collection.add(diff.getValue());
            }
        }
        return collection;
    }


}
