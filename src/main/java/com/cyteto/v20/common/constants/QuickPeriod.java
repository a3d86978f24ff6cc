/*
 * Defines a fixed set of seventeen named period values (four quarters, twelve months, a year) as a
 * type-safe enumeration. Each instance gets an ordinal from a static counter, and that ordinal
 * drives ordering, deserialization and the index into VALS. Names map back to instances through
 * forName. A second public constructor, taking a ServerCollectionManager, creates a nameless
 * instance whose only job is to publish every value's name into a server collection called
 * "QuickPeriod".
 */
package com.cyteto.v20.common.constants;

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

public class QuickPeriod implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "QuickPeriod";

  private final String name;

  /**
   * Builds a helper instance with a null name, then adds each constant's name, in VALS order, as a
   * Value to a new SimpleServerCollection.
   */
  public QuickPeriod( ServerCollectionManager cm ) {
    name = null;

    ReloadableCollection c = new SimpleServerCollection( cm, COLLECTION_NAME );
    for( Iterator i = getAll().iterator(); i.hasNext(); ) {
      c.add( Value.create( ( (QuickPeriod) i.next() ).getName() ) );
    }

  }


  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  private static int nextOrdinal = 0;
  /**
   * Runs for every constructor, so the constants declared below take ordinals 0 to 16 in
   * declaration order; the helper constructor also takes the next number.
   */
  private final int ordinal = QuickPeriod.nextOrdinal++;

  private QuickPeriod( String _name ) {
    name = _name;
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  /**
   * Ordinals stay small, so subtraction cannot overflow; for example, QUARTER2 (1) against
   * M01_JANUARY (4) gives -3.
   */
  public int compareTo( Object x ) {
    return ordinal - ( (QuickPeriod) x ).ordinal;
  }

  public final static QuickPeriod QUARTER1       = new QuickPeriod( "Quarter1" );
  public final static QuickPeriod QUARTER2       = new QuickPeriod( "Quarter2" );
  public final static QuickPeriod QUARTER3       = new QuickPeriod( "Quarter3" );
  public final static QuickPeriod QUARTER4       = new QuickPeriod( "Quarter4" );
  public final static QuickPeriod M01_JANUARY    = new QuickPeriod( "M01_January" );
  public final static QuickPeriod M02_FEBRUARY   = new QuickPeriod( "M02_February" );
  public final static QuickPeriod M03_MARCH      = new QuickPeriod( "M03_March" );
  public final static QuickPeriod M04_APRIL      = new QuickPeriod( "M04_April" );
  public final static QuickPeriod M05_MAY        = new QuickPeriod( "M05_May" );
  public final static QuickPeriod M06_JUNE       = new QuickPeriod( "M06_June" );
  public final static QuickPeriod M07_JULY       = new QuickPeriod( "M07_July" );
  public final static QuickPeriod M08_AUGUST     = new QuickPeriod( "M08_August" );
  public final static QuickPeriod M09_SEPTEMBER  = new QuickPeriod( "M09_September" );
  public final static QuickPeriod M10_OCTOBER    = new QuickPeriod( "M10_October" );
  public final static QuickPeriod M11_NOVEMBER   = new QuickPeriod( "M11_November" );
  public final static QuickPeriod M12_DECEMBER   = new QuickPeriod( "M12_December" );
  public final static QuickPeriod YEAR           = new QuickPeriod( "Year" );

  /**
   * With no default value, getDefault returns null.
   */
  public final static QuickPeriod DEFAULT = null;

  /**
   * Positions here must match the ordinals given at construction, because readResolve indexes this
   * array by ordinal.
   */
  private final static QuickPeriod[] VALS = {QUARTER1, QUARTER2, QUARTER3, QUARTER4,
          M01_JANUARY, M02_FEBRUARY, M03_MARCH, M04_APRIL, M05_MAY, M06_JUNE, M07_JULY, M08_AUGUST, M09_SEPTEMBER, M10_OCTOBER, M11_NOVEMBER, M12_DECEMBER,
          YEAR};

  /**
   * Swaps a deserialized copy for the shared constant with the same ordinal, so comparisons with
   * == keep working after serialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return VALS[ordinal];
  }


  /**
   * Converts a String into ordinal value. The parameter 'name' must
   * exactly match a QuickPeriod value name.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public static QuickPeriod forName( String name ) throws ClassNotFoundException {
    // Linear scan with case-sensitive equals; a null or unmatched name falls through to the
    // exception.
    for( int i = 0; i < VALS.length; i++ ) {

      if( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }

    }

    throw new ClassNotFoundException( "Invalid QuickPeriod name: '" + name + "'" );
  }


  /**
   * Converts a String into ordinal value. Same as {@link #forName(String)}.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public QuickPeriod create( String name ) throws ClassNotFoundException {
    return forName( name );
  }


  public void reload() {
    // no implementation
  }


  /**
   * Fixed-size list view backed by VALS, in ordinal order.
   */
  public List getAll() {
    return Arrays.asList( VALS );
  }


  public static QuickPeriod[] all() {
    // Returns the array itself, so changes made through it affect forName and readResolve.
    return VALS;
  }


  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }


  public void start() {
    // no implementation
  }


  public void stop() {
    // no implementation
  }


  public int getOrder() {
    return Integer.MIN_VALUE;
  }
}
