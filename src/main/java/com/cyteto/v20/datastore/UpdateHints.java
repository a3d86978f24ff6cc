/*
 * Typesafe enumeration of three update hints, CHANGED_ONLY, RIGHTS_ONLY and ALL, with DEFAULT as
 * an alias of CHANGED_ONLY. Instances compare and deserialize by an ordinal assigned at
 * construction. The public constructor builds a nameless instance that creates a server collection
 * named UpdateHints and adds each hint's name to it as a Value. getDefault, start, stop, reload
 * and getOrder belong to the ProgrammingConstants role.
 */
package com.cyteto.v20.datastore;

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
 * Named update hints, also published as a server collection.
 */
public class UpdateHints
  implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "UpdateHints";


  /**
   * This instance also takes the next ordinal from the counter, and its name is null.
   */
  public UpdateHints( ServerCollectionManager serverCollectionManager ) {

    this.name = null;
    ReloadableCollection collection;
    collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );

    // getAll returns the static VALS, so the collection receives CHANGED_ONLY, RIGHTS_ONLY and ALL
    // in that order.
    Iterator i = getAll().iterator();
    while( i.hasNext() ) {

      collection.add( Value.create( ( (UpdateHints) i.next() ).getName() ) );

    }

  }


  public String getCollectionName() { return COLLECTION_NAME; }



  private UpdateHints( String name ) {

    this.name = name;

  }



  /**
   * Returns the name of the update hint.
   * @return An internal name.
   */
  public String getName() {

    return name;

  }



  public String toString() {

    return getName();

  }



  public int compareTo( Object object ) {

    // A non-UpdateHints argument throws ClassCastException. For example, CHANGED_ONLY (0) compared
    // with ALL (2) gives -2.
    return ordinal - ( (UpdateHints) object ).ordinal;

  }



  private final String name;

  private static int nextOrdinal = 0;
  /**
   * Constants get 0, 1 and 2 in declaration order; any instance built with the public constructor
   * gets the numbers after them.
   */
  private final int ordinal = nextOrdinal++;



  /**
   * Define a new update hint here.
   */

  public static final UpdateHints CHANGED_ONLY = new UpdateHints( "CHANGED_ONLY" );
  public static final UpdateHints RIGHTS_ONLY = new UpdateHints( "RIGHTS_ONLY" );
  public static final UpdateHints ALL = new UpdateHints( "ALL" );



  /**
   * The same instance as CHANGED_ONLY, not a fourth value, so it uses no ordinal.
   */
  public static final UpdateHints DEFAULT = CHANGED_ONLY;

  private static final UpdateHints [] VALS = {
      CHANGED_ONLY,
      RIGHTS_ONLY,
      ALL
  };


  private Object readResolve()
  throws ObjectStreamException {

    // Indexes VALS by ordinal, which works because VALS lists the constants in declaration order.
    // ALL has ordinal 2 and VALS[2] is ALL, so a new hint must be appended at the same position in
    // both places.
    return VALS[ ordinal ];

  }



  /**
   * Exact, case-sensitive match; an unknown or null name throws ClassNotFoundException.
   */
  public static UpdateHints forName( String name )
  throws ClassNotFoundException {

    for( int i = 0; i < VALS.length; ++ i ) {

      if( VALS[i].name.equals( name ) ) {

        return VALS[i];

      }

    }

    throw new ClassNotFoundException( "Invalid UpdateHints name: '" + name + "'" );

  }



  public UpdateHints create( String name )
  throws ClassNotFoundException {

    // Instance form of forName, so the provider can turn names into hints.
    return forName( name );

  }



  public void reload() { }



  public List getAll() { return Arrays.asList( VALS ); }
  public static UpdateHints [] all() { return VALS; }

  public ProgrammingConstants getDefault() { return DEFAULT; }
  public void start() { }
  public void stop() { }
  public int getOrder() { return Integer.MIN_VALUE; }

}
