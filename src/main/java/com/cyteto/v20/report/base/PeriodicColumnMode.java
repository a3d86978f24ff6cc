/*
 * Fixed set of named modes (None, Periodic, Accumulated, Total, Sum), built as a serializable
 * enumeration class whose ordinals come from a static counter. The static constants are the real
 * values. The public constructor instead makes an unnamed instance that fills a server collection
 * with their names. forName and create look up values by exact name, and readResolve maps a
 * deserialized instance back to the constant with the same ordinal.
 */
package com.cyteto.v20.report.base;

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

public class PeriodicColumnMode
       implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "PeriodicColumnMode";

  private final String name;

  /**
   * Publishes the names in VALS order, "None" first, to a SimpleServerCollection named
   * COLLECTION_NAME; this instance itself has a null name.
   */
  public PeriodicColumnMode( ServerCollectionManager serverCollectionManager ) {
    this.name = null;
    ReloadableCollection collection = new SimpleServerCollection(
        serverCollectionManager, COLLECTION_NAME );
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      collection.add( Value.create( ( (PeriodicColumnMode) i.next() ).getName() ) );
    }
  }
  
  public String getCollectionName() {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;
  /**
   * The counter follows creation order, so the constants get 0 to 4, matching their VALS
   * positions; instances made by the public constructor get higher numbers.
   */
  private final int ordinal = nextOrdinal++;

  
  private PeriodicColumnMode( String name ) {
    this.name = name;
  }

   
  public String getName() {
    return name;
  }

  
  @Override
  public String toString() {
    return getName();
  }

  
  @Override
  public int compareTo( Object object ) {
    // Orders by creation order, e.g. SUM.compareTo(PERIODIC) is 4 - 1 = 3; any object of another
    // type throws ClassCastException.
    return ordinal - ( (PeriodicColumnMode) object ).ordinal;
  }

  
  public static final PeriodicColumnMode NONE = new PeriodicColumnMode(
      "None" );
  
  public static final PeriodicColumnMode PERIODIC = new PeriodicColumnMode(
      "Periodic" );
  
  public static final PeriodicColumnMode ACCUMULATED = new PeriodicColumnMode(
      "Accumulated" );
  
  public static final PeriodicColumnMode TOTAL = new PeriodicColumnMode(
      "Total" );
  
  public static final PeriodicColumnMode SUM = new PeriodicColumnMode(
      "Sum" );
  
  /**
   * Alias for NONE, not a sixth value.
   */
  public static final PeriodicColumnMode DEFAULT = NONE;

  private static final PeriodicColumnMode[] VALS = {
      NONE,
      PERIODIC, ACCUMULATED, TOTAL, SUM
  };

  private Object readResolve() throws ObjectStreamException {
    // Keeps each constant a single instance after deserialization, relying on its ordinal being
    // equal to its VALS index.
    return VALS[ ordinal ];
  }

  public static PeriodicColumnMode forName( String name )
      throws ClassNotFoundException {
    // Case-sensitive linear search; an unknown or null name ends in ClassNotFoundException.
    for ( int i = 0; i < VALS.length; ++i ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }
    throw new ClassNotFoundException( "Invalid "
                                      + "PeriodicColumnMode" + " name: '"
                                      + name + "'" );
  }

  public PeriodicColumnMode create( String name )
      throws ClassNotFoundException {
    return forName( name );
  }

  public void reload() {
  }

  public List getAll() {
    return Arrays.asList( VALS );
  }

  public static PeriodicColumnMode[] all() {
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
