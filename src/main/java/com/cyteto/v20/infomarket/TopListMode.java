/*
 * Fixed set of four top-list kinds, built as a serializable type-safe enumeration. Each constant
 * also acts as a Comparator over KeyWords for its kind.
 */
package com.cyteto.v20.infomarket;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Unter diversen Top-Listen kann ausgewählt werden.
 */

public class TopListMode implements Comparable, Serializable, Comparator {

    private static final long serialVersionUID = 1;

    private final String name;

    private static int nextOrdinal = 0;

    /**
     * Ordinals follow declaration order, 0 to 3, and must match the positions in VALS, because
     * readResolve and compareTo rely on them.
     */
    private final int ordinal = nextOrdinal++;

    private TopListMode(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public String toString(){
        return getName();
    }

    public int compareTo(Object obj){
        return ordinal - ((TopListMode) obj).ordinal;
    }

    public final static TopListMode MOST_VISITED = new TopListMode("MOST_VISITED");

    public final static TopListMode LAST_MODIFIED = new TopListMode("LAST_MODIFIED");

    public final static TopListMode LAST_CREATED = new TopListMode("LAST_CREATED");

    public final static TopListMode MOST_STARS = new TopListMode("MOST_STARS");

    private static final TopListMode[] VALS = {MOST_VISITED, LAST_MODIFIED, LAST_CREATED, MOST_STARS};

    /**
     * Deserialization returns the shared constant for the stored ordinal, so identity checks such
     * as this == MOST_VISITED still hold.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Searches by exact name; a null or unknown name throws ClassNotFoundException.
     */
    public static TopListMode forName(String name) throws ClassNotFoundException {
        for(int i = 0;i < VALS.length;i++ ){
            if (VALS[i].name.equals(name))
                return VALS[i];
        }

        throw new ClassNotFoundException("Invalid top list mode name: '" + name + "'");
    }

    public int compare(Object obj1, Object obj2) {
        KeyWord keyWord1 = (KeyWord) obj1;
        KeyWord keyWord2 = (KeyWord) obj2;
		
        int result = 0;

        if (this == MOST_VISITED) {
            // Descending by visit count: counts 5 and 3 give 3 - 5 = -2, so the keyword with 5
            // visits comes first.
            result = keyWord2.getVisitCount() - keyWord1.getVisitCount();
        }
        else {
            Date modified1 = keyWord1.getLastModifiedTime();
            Date modified2 = keyWord2.getLastModifiedTime();
			
            // Null times sort after any non-null time; equal times give 0 here.
            if (modified1 == null && modified2 == null)
                result = 0;
            else if (modified2 == null)
                result = -1;
            else if (modified1 == null)
                result = 1;
            else
                result = modified2.compareTo(modified1);
        }

        
        // Ties fall back to hash codes, so two keywords compare as 0 only if their hash codes are
        // also equal; a sorted set keeps just one of two elements that compare as 0.
        if (result == 0)
            result = Integer.compare(obj1.hashCode(), obj2.hashCode());

        return result;
    }

    public static TopListMode[] getAll() {
        return VALS;
    }
}
