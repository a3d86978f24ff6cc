/*
 * Works out and replays reorderings of list entries, each recorded as a map from an entry to the
 * entry it must follow. getMoves compares two lists and fills that map, using move on a scratch
 * copy of the old list to settle each reordering before it looks for the next. moveAll later
 * replays such a map onto a list, and moveRec places an entry's predecessor before the entry
 * itself.
 */
package com.cyteto.v20.util.diffpatch;

import com.cyteto.v20.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for this package.
 */
public class DiffPatchUtils {

    /**
     * Stops at the first entry of newList whose predecessor differs from its old one, records it,
     * and recurses on a copy with that move done. Example: old [A,B,C] and new [B,A,C] give {A:
     * B}; the copy becomes [B,A,C] and the recursion adds nothing.
     */
    public static Map<Object, Object> getMoves(List<Object> oldList, List<Object> newList) {
        Map<Object, Object> moves = new HashMap<Object, Object>();
        for (int i = 0; i < newList.size(); i++) {
            Object entry = newList.get(i);
            if (oldList.contains(entry)) {
                Object newPred = null;
                if (i > 0) {
                    newPred = newList.get(i - 1);
                }
                Object oldPred = null;
                int oldIndex = oldList.indexOf(entry);
                if (oldIndex != -1) {
                    if (oldIndex > 0) {
                        oldPred = oldList.get(oldIndex - 1);
                    }
                }
                if (oldList.contains(newPred) &&
                        !ObjectUtils.equal(newPred, oldPred, true)) {
                    moves.put(entry, newPred);
                    List<Object> modList = new ArrayList<Object>(oldList);
                    move(modList, entry, newPred);
                    moves.putAll(getMoves(modList, newList));
                    return moves;
                }
            }
        }
        return moves;
    }

    public static void move(List<Object> list, Object entry, Object predecessor) {
        int index = list.indexOf(entry);
        if (index != -1) {
            list.remove(index);
            index = list.indexOf(predecessor);
            // An absent predecessor makes indexOf return -1, so the entry is inserted at the
            // front.
            if (index == list.size() - 1) {
                list.add(entry);
            } else {
                list.add(index + 1, entry);
            }
        }
    }


    public static void moveAll(List<Object> list, Map moves) {
        Iterator i;
        Object entry;
        Object predecessor;
        for (i = moves.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry listEntry = (Map.Entry) i.next();
            entry = listEntry.getKey();
            predecessor = listEntry.getValue();
            moveRec(list, moves, entry, predecessor);
        }
    }


    private static void moveRec(List<Object> list, Map moves, Object entry, Object predecessor) {
        if (moves.containsKey(predecessor)) {
            moveRec(list, moves, predecessor, moves.get(predecessor));
        }
        move(list, entry, predecessor);
    }

}
