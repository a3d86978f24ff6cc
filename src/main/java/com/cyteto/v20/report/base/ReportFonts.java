/*
 * Fixed set of three report font names, Times, Helvetica and Courier, built as a serializable
 * enumeration class. The static constants are the values. The public constructor makes an unnamed
 * instance that only publishes their names to a server collection. forName looks values up by
 * exact name, and readResolve returns the constant with the deserialized ordinal.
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

public class ReportFonts implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "ReportFonts";

  private final String name;

  /**
   * Adds "Times", "Helvetica" and "Courier", in that order, to a SimpleServerCollection named
   * COLLECTION_NAME.
   */
  public ReportFonts( ServerCollectionManager serverCollectionManager ) {
    this.name = null;
    ReloadableCollection collection = new SimpleServerCollection(
        serverCollectionManager, COLLECTION_NAME );
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      collection.add( Value.create( ( (ReportFonts) i.next() ).getName() ) );
    }
  }
  
  public String getCollectionName() {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;
  /**
   * Constants are created in VALS order, so TIMES is 0, HELVETICA 1 and COURIER 2; later instances
   * continue the count.
   */
  private final int ordinal = nextOrdinal++;

  
  private ReportFonts( String name ) {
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
    // E.g. COURIER.compareTo(TIMES) is 2 - 0 = 2.
    return ordinal - ( (ReportFonts) object ).ordinal;
  }

  
  public static final ReportFonts TIMES = new ReportFonts(
      "Times" );
  
  public static final ReportFonts HELVETICA = new ReportFonts(
      "Helvetica" );
  
  public static final ReportFonts COURIER = new ReportFonts(
      "Courier" );
  
  /**
   * Alias of TIMES, not a fourth value.
   */
  public static final ReportFonts DEFAULT = TIMES;

  private static final ReportFonts[] VALS = {
      TIMES, HELVETICA, COURIER
  };

  private Object readResolve() throws ObjectStreamException {
    // Depends on the ordinal being the VALS index, which holds for the three constants.
    return VALS[ ordinal ];
  }

  public static ReportFonts forName( String name )
      throws ClassNotFoundException {
    // Case-sensitive; "times" or null fails with ClassNotFoundException.
    for ( int i = 0; i < VALS.length; ++i ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }
    throw new ClassNotFoundException( "Invalid "
                                      + "ReportFonts" + " name: '"
                                      + name + "'" );
  }

  public ReportFonts create( String name )
      throws ClassNotFoundException {
    return forName( name );
  }

  public void reload() {
  }

  public List getAll() {
    return Arrays.asList( VALS );
  }

  public static ReportFonts[] all() {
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
