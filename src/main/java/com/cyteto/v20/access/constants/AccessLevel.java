/*
 * Defines six permission levels as singleton constants, ranked from Access denied up to AllRights,
 * with a creation-order ordinal that drives comparison, the lookup table and deserialization.
 * Levels are found by their display name through forName or create, or listed through getAll and
 * all. An instance built with a ServerCollectionManager has no name and only publishes every
 * level's name into a server collection called AccessLevel; the lifecycle methods do nothing.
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

/**
 * Permission constants.
 */
public class AccessLevel
implements Comparable, Serializable, ProgrammingConstants {

    public static final String COLLECTION_NAME = "AccessLevel";
    private final String name;


    public AccessLevel(ServerCollectionManager serverCollectionManager) {
        name = null;
        ReloadableCollection collection
            = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);
        Iterator i = getAll().iterator();
        while (i.hasNext()) {
            collection.add(Value.create(
                ((AccessLevel)i.next()).getName()));
        }
    }


    public String getCollectionName() {
        return COLLECTION_NAME;
    }


    /**
     * Declared before the constants, so it is zero when they are built. That gives ACCESS_DENIED
     * ordinal 0 through ALL_RIGHTS ordinal 5.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private AccessLevel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Ranks levels by ordinal, so READ.compareTo(WRITE) is 2 - 3 = -1 and
     * FULL.compareTo(EXISTENCE) is 4 - 1 = 3.
     */
    public int compareTo(Object object) {
        return ordinal - ((AccessLevel)object).ordinal;
    }

    public static final AccessLevel ACCESS_DENIED
        = new AccessLevel("Access denied");
    public static final AccessLevel EXISTENCE
        = new AccessLevel("Existence");
    public static final AccessLevel READ
        = new AccessLevel("Read");
    public static final AccessLevel WRITE
        = new AccessLevel("Write");
    public static final AccessLevel FULL
        = new AccessLevel("Full");
    public static final AccessLevel ALL_RIGHTS
        = new AccessLevel("AllRights");
    /**
     * Unlike the other constants this is null, so getDefault returns null and callers have to
     * handle a missing default.
     */
    public static final AccessLevel DEFAULT
        = null;

    private static final AccessLevel VALS[] = {
        ACCESS_DENIED,
        EXISTENCE,
        READ,
        WRITE,
        FULL,
        ALL_RIGHTS,
    };

    // Replaces deserialized elements with the canonical instances,
    // otherwise "==" tests to those elements will fail
    private Object readResolve() throws ObjectStreamException { return VALS[ordinal]; }

    /**
     * Names are the display strings, so forName("Access denied") matches, while "ACCESS_DENIED" or
     * "access denied" throws ClassNotFoundException.
     */
    public static AccessLevel forName(String name)
    throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++)
            if (VALS[i].name.equals(name))
                return VALS[i];
        throw new ClassNotFoundException("Invalid AccessLevel name: '" + name + "'");
    }


    public AccessLevel create(String name)
    throws ClassNotFoundException {
        return forName(name);
    }


    public void reload() {
    }


    public List getAll() {
        return Arrays.asList(VALS);
    }


    /**
     * Hands out the lookup array itself rather than a copy, so writing into it changes what
     * forName and readResolve return.
     */
    public static AccessLevel[] all() {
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
