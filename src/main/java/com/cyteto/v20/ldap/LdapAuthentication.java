/*
 * Defines a fixed set of LDAP authentication mechanism values as shared instances, each carrying a
 * mechanism name. The instances are ordered by creation sequence and can be looked up by name. The
 * class also acts as a server collection provider: the public constructor puts every mechanism
 * name into a SimpleServerCollection called LdapAuthentication. When an instance is deserialized
 * it is mapped back to the shared instance through its ordinal, so comparing by identity keeps
 * working.
 */
package com.cyteto.v20.ldap;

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

public class LdapAuthentication implements Comparable, Serializable, ProgrammingConstants {

	public static final String COLLECTION_NAME = "LdapAuthentication";

	/**
	 * Creates a nameless instance that only publishes the names. It adds one Value per element of
	 * getAll, so the collection receives the seven names in VALS order, from none to KERBEROS_V5.
	 */
	public LdapAuthentication( ServerCollectionManager serverCollectionManager ) {
		name = null;
		ReloadableCollection collection =
			new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while( i.hasNext() ) {
			collection.add( Value.create( ((LdapAuthentication)i.next()).getName() ));
		}
	}

	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}

	/**
	 * nextOrdinal is declared before the constants, so it is already 0 when they are created.
	 * Static initializers run top to bottom, which gives NONE ordinal 0 and KERBEROS_V5 ordinal 6,
	 * the same as their positions in VALS.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal ++;

	private final String name;

	private LdapAuthentication( String name ) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	/**
	 * Orders instances by creation sequence. For example, SIMPLE (1) compared with EXTERNAL (4)
	 * gives -3. An argument of another type throws ClassCastException.
	 */
	public int compareTo( Object object ) {
		return ordinal - ((LdapAuthentication)object).ordinal;
	}

	// User-defined static instances ------------------------------------------

	public static final LdapAuthentication NONE =
		new LdapAuthentication( "none" );
	public static final LdapAuthentication SIMPLE =
		new LdapAuthentication( "simple" );
	public static final LdapAuthentication CRAM_MD5 =
		new LdapAuthentication( "CRAM-MD5" );
	public static final LdapAuthentication DIGEST_MD5 =
		new LdapAuthentication( "DIGEST-MD5" );
	public static final LdapAuthentication EXTERNAL =
		new LdapAuthentication( "EXTERNAL" );
	public static final LdapAuthentication KERBEROS_V4 =
		new LdapAuthentication( "KERBEROS_V4" );
	public static final LdapAuthentication KERBEROS_V5 =
		new LdapAuthentication( "KERBEROS_V5" );

	public static final LdapAuthentication DEFAULT = NONE;

	// Definition of ordered (sic!) list of static instances ------------------
	private static final LdapAuthentication[] VALS = new LdapAuthentication[] {
		NONE, SIMPLE, CRAM_MD5, DIGEST_MD5, EXTERNAL, KERBEROS_V4, KERBEROS_V5
	};

	// Serialization ----------------------------------------------------------
	private Object readResolve() throws ObjectStreamException
	{
		// Swaps a deserialized copy for the constant with the same ordinal. This depends on VALS
		// listing the constants in exactly the order they were created.
		return VALS[ordinal];
	}

	/**
	 * Matches names linearly and case-sensitively, so "cram-md5" does not match CRAM_MD5. An
	 * unknown name, or null, ends in ClassNotFoundException.
	 */
	public static LdapAuthentication forName( String name ) throws ClassNotFoundException {
		for( int i = 0; i < VALS.length; i++ )
			if( VALS[ i ].name.equals( name ))
				return VALS[ i ];
		throw new ClassNotFoundException( "Invalid LdapAuthentication name: '" + name + "'" );
	}

	public LdapAuthentication create( String name ) throws ClassNotFoundException {
		return forName( name );
	}

	@Override
	public void reload() {}

	@Override
	public List getAll() {
		// Returns a fixed-size list that is backed by VALS rather than a separate copy.
		return Arrays.asList( VALS );
	}

	public static LdapAuthentication[] all() {
		// Hands out the internal array itself. Callers must not write to it, because forName,
		// getAll and readResolve all read the same array.
		return VALS;
	}

	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

	@Override
	public void start() {}

	@Override
	public void stop() {}

	public int getOrder() {
		return Integer.MIN_VALUE;
	}

}
