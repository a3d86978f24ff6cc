/*
 * Fixed set of three search modes kept as shared instances. Ordinals come from a static counter in
 * creation order and drive comparison. Deserialization maps back to the shared instance, and
 * forName looks modes up by exact name.
 */
package com.cyteto.v20.datastore;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Search mode to apply to user input fields in query, if there are multiple
 * fields
 */
public class SearchMode implements Comparable, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  private SearchMode( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Declared before the constants so its initializer runs first, giving them ordinals 0, 1 and 2.
   */
  private static int nextOrdinal = 0;

  private final int ordinal = nextOrdinal++;

  @Override
  public int compareTo( Object object ) {
    return ordinal
        - ( (SearchMode) object ).ordinal;
  }

  public static final SearchMode ANY = new SearchMode( "ANY" );

  public static final SearchMode ALL = new SearchMode( "ALL" );

  public static final SearchMode STRING = new SearchMode( "STRING" );

  /**
   * Order must match creation order, because readResolve indexes this array by ordinal.
   */
  private static final SearchMode[] VALS = { ANY, ALL, STRING, };

  private Object readResolve() throws ObjectStreamException {
    return VALS[ordinal];
  }

  public static SearchMode forName( String name )
      throws ClassNotFoundException {
    for ( int i = 0; i < VALS.length; i++ ) {
      if ( VALS[i].name.equals( name ) ) {
        return VALS[i];
      }
    }
    // Name matching is case-sensitive; an unknown name throws rather than returning null.
    throw new ClassNotFoundException( "Invalid search mode: '"
        + name + "'" );
  }
}
