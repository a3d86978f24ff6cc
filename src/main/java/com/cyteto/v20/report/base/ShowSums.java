/*
 * Serializable enumeration class with three values, Below, Above and None, whose default is Below.
 * The static constants are the values. The public constructor creates an unnamed instance that
 * fills a server collection with their names. forName finds a value by exact name, and readResolve
 * maps a deserialized instance back to the constant sharing its ordinal.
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

public class ShowSums
       implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "ShowSums";

  private final String name;


  /**
   * Publishes "Below", "Above" and "None", in VALS order, under COLLECTION_NAME.
   */
  public ShowSums( ServerCollectionManager serverCollectionManager ) {
    this.name = null;
    ReloadableCollection collection = new SimpleServerCollection(
        serverCollectionManager, COLLECTION_NAME );
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      collection.add( Value.create( ( (ShowSums) i.next() ).getName() ) );
    }
  }


  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  private static int nextOrdinal = 0;
  /**
   * BELOW, ABOVE and NONE get 0, 1 and 2, their VALS indexes; instances from the public
   * constructor get higher numbers.
   */
  private final int ordinal = nextOrdinal++;

  private ShowSums( String name ) {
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
    // E.g. NONE.compareTo(BELOW) is 2 - 0 = 2, so NONE sorts last.
    return ordinal - ( (ShowSums) object ).ordinal;
  }


  public static final ShowSums BELOW = new ShowSums(
      "Below" );

  public static final ShowSums ABOVE = new ShowSums(
      "Above" );

  public static final ShowSums NONE = new ShowSums(
      "None" );

  public static final ShowSums DEFAULT = BELOW;

  private static final ShowSums[] VALS = {
      BELOW, ABOVE, NONE
  };


  private Object readResolve() throws ObjectStreamException {
    // Keeps one instance per constant after deserialization.
    return VALS[ ordinal ];
  }


  public static ShowSums forName( String name )
      throws ClassNotFoundException {
    // Case-sensitive match; unknown or null names throw ClassNotFoundException.
    for ( int i = 0; i < VALS.length; ++i ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }
    throw new ClassNotFoundException( "Invalid "
                                      + "ShowSums" + " name: '"
                                      + name + "'" );
  }


  public ShowSums create( String name )
      throws ClassNotFoundException {
    return forName( name );
  }


  public void reload() {
  }


  public List getAll() {
    return Arrays.asList( VALS );
  }


  public static ShowSums[] all() {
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
