/*
 * Typesafe enumeration of the SQL dialects a backend can use. Each static constant gets a name and
 * an ordinal, taken from a static counter in the order the constants are declared. The VALS array
 * holds the same instances for lookup by name (forName), by ordinal during deserialization
 * (readResolve) and for listing (getAll). Ordering and deserialization both depend on the ordinal,
 * not on the position in VALS.
 */
package com.cyteto.v20.datastore;

import java.util.Arrays;
import java.util.Collection;

/**
 * ID for the concrete SQL dialect used by the backend.
 */
public class SqlDialect
    implements Comparable< SqlDialect >, java.io.Serializable {

  private static final long serialVersionUID = -4376460606631309645L;


  private SqlDialect( String name ) {

    this.name = name;

  }



  /**
   * Returns the name of this SQL dialect.
   * 
   * @return A non-localized name for internal use.
   */
  public String getName() {

    return name;

  }



  public String toString() {

    return getName();

  }



  /**
   * Orders by declaration order; for example, ACCESS (ordinal 0) compared with ORACLE (ordinal 2)
   * gives 0 - 2 = -2. Ordinals are small, so the subtraction cannot overflow.
   */
  public int compareTo( SqlDialect object ) {

    return ordinal - object.ordinal;

  }



  private final String name;
  private static int nextOrdinal = 0;
  /**
   * Instance initializer runs inside the constructor, so ACCESS gets 0, SQLSERVER 1, and so on
   * down to SQLSERVER_NOBOOL at 13.
   */
  private final int ordinal = nextOrdinal++;



  /**
   * The order of these declarations fixes the ordinals. The ordinal field is serialized and
   * readResolve matches on it, so inserting a constant in the middle would shift later ordinals
   * and make stored data resolve to a different dialect. A new constant must also be added to
   * VALS.
   */
  public static final SqlDialect ACCESS = new SqlDialect( "ACCESS" );
  public static final SqlDialect SQLSERVER = new SqlDialect( "SQLSERVER" );
  public static final SqlDialect ORACLE = new SqlDialect( "ORACLE" );
  public static final SqlDialect INFORMIX = new SqlDialect( "INFORMIX" );
  public static final SqlDialect ORACLE_ODBC = new SqlDialect( "ORACLE_ODBC" );
  public static final SqlDialect MYSQL = new SqlDialect( "MYSQL" );
  public static final SqlDialect MYSQL5 = new SqlDialect( "MYSQL5" );
  public static final SqlDialect SQLSERVER7 = new SqlDialect( "SQLSERVER7" );
  public static final SqlDialect SQLSERVER_JDBC = new SqlDialect( "SQLSERVER_JDBC" );
  public static final SqlDialect HSQLDB = new SqlDialect( "HSQLDB" );
  public static final SqlDialect H2 = new SqlDialect( "H2" );
  public static final SqlDialect SYBASE = new SqlDialect( "SYBASE" );
  public static final SqlDialect PROGRESS = new SqlDialect( "PROGRESS" );
  public static final SqlDialect SQLSERVER_NOBOOL = new SqlDialect( "SQLSERVER_NOBOOL" );


  /**
   * Not in ordinal order: SQLSERVER_JDBC (8) and H2 (10) come last. So lookups search the array
   * and cannot index it by ordinal, and getAll returns this order.
   */
  private static final SqlDialect [] VALS = {
      ACCESS,
      SQLSERVER,
      ORACLE,
      INFORMIX,
      ORACLE_ODBC,
      MYSQL,
      MYSQL5,
      SQLSERVER7,
      HSQLDB,
      SYBASE,
      PROGRESS,
      SQLSERVER_NOBOOL,
      SQLSERVER_JDBC,
      H2
  };


  /**
   * Replaces a deserialized copy with the matching constant, so identity checks such as
   * isSqlServer still work after deserialization. If no ordinal matches, the copy itself is
   * returned.
   */
  private Object readResolve()
      throws java.io.ObjectStreamException {

    // VALS is not in declaration order, so look the instance up by ordinal
    for( int i = 0; i < VALS.length; ++i ) {

      if( VALS[i].ordinal == ordinal ) {

        return VALS[i];

      }

    }

    return this;

  }



  /**
   * Exact, case-sensitive match on the name. An unknown or null name falls through to the
   * exception.
   */
  public static SqlDialect forName(
      String name ) throws ClassNotFoundException {

    for( int i = 0; i < VALS.length; ++i ) {

      if( VALS[i].name.equals( name ) ) {

        return VALS[i];

      }

    }

    throw new ClassNotFoundException( "Invalid sql dialect: '" + name + "'" );

  }



  public static Collection< SqlDialect > getAll() {

    // A fixed-size list view backed by VALS, in VALS order.
    return Arrays.asList( VALS );

  }



  public boolean isSqlServer() {

    // Uses identity (==), which holds because readResolve returns the canonical constants.
    return
        this == SqlDialect.SQLSERVER ||
        this == SqlDialect.SQLSERVER7 ||
        this == SqlDialect.SQLSERVER_JDBC ||
        this == SqlDialect.SQLSERVER_NOBOOL;

  }

}
