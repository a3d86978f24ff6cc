/*
 * Defines a fixed set of client initialization modes, NONE and ALL, with DEFAULT being NONE. Each
 * instance takes an ordinal from a static counter when it is created, so NONE gets 0 and ALL gets
 * 1, matching their positions in VALS. compareTo and readResolve both rely on that ordinal. The
 * public constructor builds an instance with no name and writes the name of every mode into a
 * server collection called ClientInitialization. Lookup by name goes through forName.
 */
package com.cyteto.v20.multiclient.constants;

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
 *  Constants for client initialization
 *  
 */

public class ClientInitialization implements Comparable, Serializable, ProgrammingConstants {


  /**
   * The resulting instance has a null name. Its job is to fill the collection with "none" and
   * "all", taken from getAll.
   */
  public ClientInitialization( ServerCollectionManager colMgr ) {

    name = null;

    ReloadableCollection serverCollection = new SimpleServerCollection(
        colMgr,
        COLLECTION_NAME );

    Iterator vals = getAll().iterator();
    while ( vals.hasNext() ) {
      ClientInitialization val = (ClientInitialization) vals.next(); 
      serverCollection.add( Value.create( val.getName() ) );
    }

  }


  @Override
	public String getCollectionName() {
    return COLLECTION_NAME;
  }


  public static final String COLLECTION_NAME = "ClientInitialization";

  private final String name;
  private static int nextOrdinal = 0;
  /**
   * Instance initializers run in creation order, so the static constants receive ordinals 0 and 1
   * in declaration order.
   */
  private final int ordinal = nextOrdinal++;

  private ClientInitialization( String n ) {
    name = n;
  }

  @Override
	public String getName() {
    return name;
  }


  @Override
	public String toString() {
    return getName();
  }


  @Override
	public int compareTo( Object o ) {
    // Subtracting the ordinals puts NONE before ALL: NONE.compareTo(ALL) is 0-1=-1.
    return ordinal - ( (ClientInitialization) o ).ordinal;
  }


  public static final ClientInitialization NONE =
      new ClientInitialization( "none" );

  public static final ClientInitialization ALL =
      new ClientInitialization( "all" );

  public static final ClientInitialization DEFAULT = NONE;

  private static final ClientInitialization VALS[] = {
    NONE,
    ALL };


  // Ensure deserialization doesn't create
  // a different instance
  private Object readResolve() throws ObjectStreamException {
    // Returning the array element ensures a deserialized mode is the same object as the constant,
    // so == comparisons keep working.
    return VALS[ ordinal ];
  }


  /**
   * The match is exact and case-sensitive. An unknown name, or null, finds no match and throws
   * ClassNotFoundException.
   */
  public static ClientInitialization forName( String name )
      throws ClassNotFoundException {

    for ( int i = 0; i < VALS.length; i++ ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }

    throw new ClassNotFoundException( "Invalid ClientInitialization name: '"
        + name + "'" );
  }


  public ClientInitialization create( String name )
      throws ClassNotFoundException {
    return forName( name );
  }


  @Override
	public void reload() {
  }


  @Override
	public List getAll() {
    // The list is a fixed-size view backed by VALS.
    return Arrays.asList( VALS );
  }


  public static ClientInitialization[] all() {
    return VALS;
  }


  @Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}


 	@Override
 	public void start() {
 	}


  @Override
	public void stop() {
  }
  
  
  public int getOrder() {
    return Integer.MIN_VALUE;
  }
}
