package com.cyteto.v20.figures.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Type-safe constant set of figure ranges. Instances made through the public constructor only
 * register the constant names in a server collection.
 */
public class FigureRange
implements Comparable, Serializable, ProgrammingConstants {

    public static final String COLLECTION_NAME = "FigureRange";
    
    
    public String getCollectionName() {
        return COLLECTION_NAME;
    }
    
    
    private final String name;

    /**
     * This instance has a null name and no place in VALS; it exists to publish the names under
     * COLLECTION_NAME.
     */
    public FigureRange(ServerCollectionManager serverCollectionManager) {

        this.name = null;
        
        // Initialize collection
        ReloadableCollection col = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);

        for (Iterator i = this.getAll().iterator(); i.hasNext(); ) {
            FigureRange c = (FigureRange) i.next();
            col.add(Value.create(c.getName()));
        }
    }

    /**
     * Must stay declared above the constants: static fields initialise in textual order, so TOTAL
     * gets 0 and PERIOD gets 2.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private FigureRange(String name) {
    	this.name = name;
    }

    /**
      * Return display or caption name of this constant
      */
    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
      * @return a negative integer, zero, or a positive integer as this object
      *  is less than, equal to, or greater than the specified object
      * @pre specified object is of same class
      */
    public int compareTo( Object obj ) {
        // Order follows declaration order; only valid when both sides come from the same ordinal
        // counter.
        return ordinal - ((FigureRange) obj).ordinal;
    }

    // ---------------------------- First all constants:

    public static final FigureRange TOTAL = new FigureRange("Total");
    public static final FigureRange ACCUMULATED = new FigureRange("Accumulated");
    public static final FigureRange PERIOD = new FigureRange("Period");
    /**
     * No default range exists, so getDefault returns null.
     */
    public static final FigureRange DEFAULT = null;

    /**
     * Order must match the ordinals, as readResolve indexes this array with them.
     */
    private static final FigureRange[] VALS = new FigureRange[] {
        TOTAL,
        ACCUMULATED,
        PERIOD,
    };

    // ---------------------------- Then all other methods:

    /**
      * Used by Serializable to resolve an instance by its ordinal
      */
    private Object readResolve() throws ObjectStreamException {
        // Deserialised copies are swapped for the shared constant, so identity comparison stays
        // valid.
        return VALS[ordinal];    // preserve singleton
    }

    /**
     * Matching is exact and case-sensitive; a null name finds nothing and throws.
     */
    public static FigureRange forName(String name) throws ClassNotFoundException {

        for (int i=0; i<VALS.length; i++) {
            if (VALS[i].name.equals(name)) return VALS[i];
        }

        throw new ClassNotFoundException("Invalid FigureRange name: '" + name + "'");
    }

    public FigureRange create(String name) throws ClassNotFoundException {
    	return forName(name);    
    }

    public void reload() {
        // Nothing to do
    }

    public List getAll() {
        return Arrays.asList(VALS);
    }

    public static FigureRange[] all() {
        return VALS;
    }

    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }

    public void start() {

    }

    public void stop() {
        
    }

    /**
     * Lowest order value, so this component sorts before all others.
     */
    public int getOrder() {
        return Integer.MIN_VALUE;        
    }

}
