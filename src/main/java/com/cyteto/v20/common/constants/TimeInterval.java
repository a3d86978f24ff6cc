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

/**
 * Typesafe enumeration of repeat intervals, ordered from shortest to longest.
 */
public class TimeInterval implements Comparable, Serializable, ProgrammingConstants {

  public static final String COLLECTION_NAME = "TimeInterval";

  private final String name;

  public TimeInterval( ServerCollectionManager cm ) {
    name = null;

    // Registers only the six canonical names. The "Quartal" alias is not added to the collection.
    ReloadableCollection c = new SimpleServerCollection( cm, COLLECTION_NAME );
    for( Iterator i = getAll().iterator(); i.hasNext(); ) {
      c.add( Value.create( ( (TimeInterval) i.next() ).getName() ) );
    }

  }


  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  private static int nextOrdinal = 0;
  /**
   * Ordinals follow declaration order: DAILY=0 through YEARLY=5. Because of this, compareTo ranks
   * by interval length.
   */
  private final int ordinal = TimeInterval.nextOrdinal++;

  private TimeInterval( String _name ) {
    name = _name;
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  public int compareTo( Object x ) {
    return ordinal - ( (TimeInterval) x ).ordinal;
  }

  public final static TimeInterval DAILY      = new TimeInterval( "Daily" );
  public final static TimeInterval WEEKLY     = new TimeInterval( "Weekly" );
  public final static TimeInterval MONTHLY    = new TimeInterval( "Monthly" );
  public final static TimeInterval QUARTERLY  = new TimeInterval( "Quarterly" );
  public final static TimeInterval HALFYEARLY = new TimeInterval( "Halfyearly" );
  public final static TimeInterval YEARLY     = new TimeInterval( "Yearly" );

  /**
   * There is no default interval, so getDefault returns null.
   */
  public final static TimeInterval DEFAULT = null;

  /**
   * Must match declaration order, because readResolve uses VALS[ordinal].
   */
  private final static TimeInterval[] VALS = {DAILY, WEEKLY, MONTHLY, QUARTERLY, HALFYEARLY, YEARLY};

  private Object readResolve() throws ObjectStreamException {
    // Returns the shared constant in place of a deserialized copy.
    return VALS[ordinal];
  }


  /**
   * Converts a String into ordinal value. The parameter 'name' must
   * exactly match a TimeInterval value name.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public static TimeInterval forName( String name ) throws ClassNotFoundException {
    // The explicit null check means null goes straight to the exception rather than reaching
    // name.equals.
    if( name != null ) {

      for( int i = 0; i < VALS.length; i++ ) {

        if( VALS[ i ].name.equals( name ) ) {
          return VALS[ i ];
        }

      }

      // "Quartal" is accepted as an alternative name for QUARTERLY
      if( name.equals( "Quartal" ) ) {
        // The alias resolves to the same instance, so == against QUARTERLY still holds. getName
        // still returns "Quarterly".
        return TimeInterval.QUARTERLY;
      }

    }

    throw new ClassNotFoundException( "Invalid TimeInterval name: '" + name + "'" );
  }


  /**
   * Converts a String into ordinal value. Same as {@link #forName(String)}.
   *
   * @param name
   * @return Ordinal value.
   * @throws ClassNotFoundException The value is invalid, aka no valid ordinal value could be found.
   */
  public TimeInterval create( String name ) throws ClassNotFoundException {
    return forName( name );
  }


  public void reload() {
    // no implementation
  }


  public List getAll() {
    return Arrays.asList( VALS );
  }


  public static TimeInterval[] all() {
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
    // Integer.MIN_VALUE puts this collection ahead of any other order value.
    return Integer.MIN_VALUE;
  }
}
