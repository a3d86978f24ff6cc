/*
 * Defines a fixed set of four named access contexts as singleton constants, each with an ordinal
 * taken from creation order that drives comparison, the lookup table and deserialization. Callers
 * find a constant by its exact name through forName or create, or list them through getAll and
 * all. An instance built with a ServerCollectionManager carries no name and only publishes every
 * constant's name into a server collection called AccessContext; the lifecycle methods do nothing.
 */
package com.cyteto.v20.access.constants;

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

public class AccessContext
implements Comparable, Serializable, ProgrammingConstants {

    public static final String COLLECTION_NAME = "AccessContext";
    private final String name;


    /**
     * Builds a nameless registrar instance. The static constants already exist, because class
     * initialization finishes before any constructor runs, so iterating getAll adds the names
     * STANDARD, DEPENDENT_DELETE, ARCHIVE and DEPENDENT_ARCHIVE to the collection in that order.
     */
    public AccessContext(ServerCollectionManager serverCollectionManager) {
        name = null;
        ReloadableCollection collection
            = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);
        Iterator i = getAll().iterator();
        while (i.hasNext()) {
            collection.add(Value.create(
                ((AccessContext)i.next()).getName()));
        }
    }


    public String getCollectionName() {
        return COLLECTION_NAME;
    }


    /**
     * Static initializers run in text order, so this counter is zero before the constants below
     * are built. That gives STANDARD ordinal 0 through DEPENDENT_ARCHIVE ordinal 3.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private AccessContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Orders constants by creation order; for example ARCHIVE.compareTo(STANDARD) is 2 - 0 = 2.
     * Passing anything other than an AccessContext throws ClassCastException.
     */
    public int compareTo(Object object) {
        return ordinal - ((AccessContext)object).ordinal;
    }

    public static final AccessContext STANDARD = new AccessContext("STANDARD");
    public static final AccessContext DEPENDENT_DELETE = new AccessContext("DEPENDENT_DELETE");
    public static final AccessContext ARCHIVE = new AccessContext("ARCHIVE");
    public static final AccessContext DEPENDENT_ARCHIVE = new AccessContext("DEPENDENT_ARCHIVE");
    public static final AccessContext DEFAULT = STANDARD;

    private static final AccessContext VALS[] = {
        STANDARD,
        DEPENDENT_DELETE,
        ARCHIVE,
        DEPENDENT_ARCHIVE,
    };

    // Replaces deserialized elements with the canonical instances,
    // otherwise "==" tests to those elements will fail
    private Object readResolve() throws ObjectStreamException { return VALS[ordinal]; }

    /**
     * Matches the exact, case-sensitive name. A null or unknown name falls through the loop to a
     * ClassNotFoundException.
     */
    public static AccessContext forName(String name)
    throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++)
            if (VALS[i].name.equals(name))
                return VALS[i];
        throw new ClassNotFoundException("Invalid AccessContext name: '" + name + "'");
    }


    public AccessContext create(String name)
    throws ClassNotFoundException {
        return forName(name);
    }


    public void reload() {
    }


    public List getAll() {
        return Arrays.asList(VALS);
    }


    public static AccessContext[] all() {
        return VALS;
    }


    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }


    public void start() {
    }


    public void stop() {
    }


    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
