/*
 * Defines a fixed set of word-matching modes, ALL, ONE and SENTENCE, with ALL as the default, and
 * also acts as a component that publishes these names. Each instance draws an ordinal from a
 * static counter as it is created, and compareTo and readResolve both rely on that ordinal. The
 * public constructor registers every constant's name in a server collection.
 */
package com.cyteto.v20.datastore.util;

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

public class WordQueryType
        implements Comparable, Serializable, ProgrammingConstants {


    public static final String COLLECTION_NAME = "WordQueryType";


    /**
     * Builds a nameless instance that only registers the names of ALL, ONE and SENTENCE in a
     * server collection named COLLECTION_NAME.
     */
    public WordQueryType( final ServerCollectionManager serverCollectionManager ) {
        this.name = null;
        ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
        for( Iterator i=getAll().iterator(); i.hasNext(); ) {
            collection.add( Value.create( ((WordQueryType)i.next()).getName() ));
        }
    }


    public String getCollectionName() {
        return COLLECTION_NAME;
    }


    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Ordinals follow creation order, ALL 0, ONE 1, SENTENCE 2, matching the VALS order, so
     * VALS[ordinal] maps back to the constant.
     */
    private final int ordinal = nextOrdinal++;

    private WordQueryType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
	public String toString() { return getName(); }

    /**
     * Orders by ordinal, e.g. ONE against SENTENCE gives 1 - 2 = -1.
     */
    public int compareTo( Object o ) {
        return (ordinal - ((WordQueryType)o).ordinal );
    }

    public final static WordQueryType ALL = new WordQueryType( "ALL" ); // Default
    public final static WordQueryType ONE = new WordQueryType( "ONE" );
    public final static WordQueryType SENTENCE = new WordQueryType( "SENTENCE" );
    public final static WordQueryType DEFAULT = ALL;

    private static final WordQueryType[] VALS = {
        ALL,
        ONE,
        SENTENCE,
    };

    /**
     * Swaps a deserialized copy for the shared constant, so identity checks such as ==
     * WordQueryType.SENTENCE still hold.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Matches names exactly and case-sensitively, and throws ClassNotFoundException for any other
     * name, including null.
     */
    public static WordQueryType forName( String name ) throws ClassNotFoundException {
        for (int i=0; i<VALS.length; i++)
            if (VALS[i].name.equals(name))
                return VALS[i];
        throw new ClassNotFoundException(
            "Invalid WordQueryType name: '" + name + "'");
    }


    public WordQueryType create(String name) throws ClassNotFoundException {
        return forName(name);
    }


    public void reload() {
    }


    public List getAll() {
        return Arrays.asList( VALS );
    }


    public static WordQueryType[] all() { return VALS; }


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
