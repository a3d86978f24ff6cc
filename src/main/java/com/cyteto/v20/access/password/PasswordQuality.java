/*
 * Defines a fixed set of password check outcomes as singleton constants. Each gets an ordinal from
 * a static counter in declaration order, from OK at 0 to PASSWORD_MUST_CHANGE at 8. VALS lists the
 * same constants in that order, so forName, getAll, all and readResolve can look them up, the last
 * by indexing with the ordinal. The public constructor serves the ProgrammingConstants side: it
 * builds a SimpleServerCollection named "PasswordQuality" and adds the name of each constant to it
 * as a Value.
 */
package com.cyteto.v20.access.password;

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

/** Constants for the PasswordQuality.
 */
public class PasswordQuality implements Comparable, Serializable, ProgrammingConstants
{

    public static final String COLLECTION_NAME = "PasswordQuality";

    public PasswordQuality(ServerCollectionManager serverCollectionManager)
    {
        // This instance is not one of the constants and has a null name; it only fills the
        // collection.
        name = null;
        ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);
        Iterator i = getAll().iterator();
        while (i.hasNext()){
            collection.add(Value.create(((PasswordQuality)i.next()).getName()));
        }
    }

    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }

    private static int nextOrdinal = 0;
    /**
     * The initializer runs for every instance, including ones made by the public constructor. The
     * nine constants take 0 to 8 because they are created in order during class initialisation,
     * after nextOrdinal is set to 0.
     */
    private final int ordinal = nextOrdinal++;
    private final String name;

    private PasswordQuality(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Orders by declaration, e.g. TOO_SHORT (1) against OK (0) gives 1; an argument of another
     * type throws ClassCastException.
     */
    public int compareTo(Object obj)
    {
        return ordinal - ((PasswordQuality)obj).ordinal;
    }

    // All PasswordQuality constants should be declared here:
    public static final PasswordQuality OK                        = new PasswordQuality("OK");
    public static final PasswordQuality TOO_SHORT                 = new PasswordQuality("TOO_SHORT");
    public static final PasswordQuality TOO_FEW_LOWERCASE_CHARS   = new PasswordQuality("TOO_FEW_LOWERCASE_CHARS");
    public static final PasswordQuality TOO_FEW_UPPERCASE_CHARS   = new PasswordQuality("TOO_FEW_UPPERCASE_CHARS");
    public static final PasswordQuality TOO_FEW_DIGITS            = new PasswordQuality("TOO_FEW_DIGITS");
    public static final PasswordQuality TOO_FEW_SPECIAL_CHARS     = new PasswordQuality("TOO_FEW_SPECIAL_CHARS");
    public static final PasswordQuality TOO_FEW_SPACES            = new PasswordQuality("TOO_FEW_SPACES");
    public static final PasswordQuality WRONG_PASSWORD            = new PasswordQuality("WRONG_PASSWORD");
    public static final PasswordQuality PASSWORD_MUST_CHANGE      = new PasswordQuality("PASSWORD_MUST_CHANGE");


    /**
     * DEFAULT is the same instance as OK, not a tenth constant, so it has no slot in VALS.
     */
    public static final PasswordQuality DEFAULT                   = PasswordQuality.OK;

    private final static PasswordQuality[] VALS =
        {
        PasswordQuality.OK,
        PasswordQuality.TOO_SHORT,
        PasswordQuality.TOO_FEW_LOWERCASE_CHARS,
        PasswordQuality.TOO_FEW_UPPERCASE_CHARS,
        PasswordQuality.TOO_FEW_DIGITS,
        PasswordQuality.TOO_FEW_SPECIAL_CHARS,
        PasswordQuality.TOO_FEW_SPACES,
        PasswordQuality.WRONG_PASSWORD,
        PasswordQuality.PASSWORD_MUST_CHANGE,
        // All PasswordQuality constants should be added here:
    };

    // This ensures that the constants are singletons. De-serialization
    // will cause readResolve() to be called.
    //
    private Object readResolve()
        throws ObjectStreamException
    {
        // Depends on VALS keeping declaration order, since the ordinal read from the stream is
        // used as the index.
        return VALS[this.ordinal];
    }

    public static PasswordQuality forName(String name)
        throws ClassNotFoundException
    {
        // Linear search over the nine constants; a null or unknown name matches none and ends in
        // ClassNotFoundException.
        for ( int i = 0; i < VALS.length; ++i )
            if ( VALS[i].name.equals(name) )
                return VALS[i];
        throw new ClassNotFoundException("Invalid PasswordQuality name: '" + name + "'");
    }

    public PasswordQuality create(String value)
            throws ClassNotFoundException {
        return PasswordQuality.forName(value);
    }

    @Override
    public void reload() {
        // nothing
    }

    @Override
    public List getAll() {
        // A fixed-size list view backed by VALS, in ordinal order.
        return Arrays.asList( VALS );
    }

    public static PasswordQuality[] all() { return VALS; }

    @Override
    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }

    @Override
    public void start() {
        // nothing
    }
    @Override
    public void stop(){
        // nothing
    }

    /**
     * Integer.MIN_VALUE is the smallest int, so this component comes before any other order value
     * in an ascending sort.
     */
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
