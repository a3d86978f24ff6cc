/*
 * Defines a fixed set of AccessMode constants in the typesafe-constant pattern: a private
 * constructor, an ordinal taken from a static counter in declaration order, and a VALS table
 * indexed by that ordinal. Ordering, lookup by name and deserialization all go through the ordinal
 * or VALS, so the array must list the constants in exactly the order they are declared. Legacy
 * byte codes are converted by a separate explicit mapping.
 */
package com.cyteto.v20.access.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** Describes
  * the type of credentials,
  * on the base of which an access right
  * is evaluated.
  */
public class AccessMode implements Comparable, Serializable {


  private static final long serialVersionUID = 1L;


  private final String name;


  private static int nextOrdinal = 0;
  /**
   * Each new instance takes the next counter value, so UNEVALUATED gets 0 and NO_CREDENTIALS gets
   * 12.
   */
  private final int ordinal = nextOrdinal++;


  private AccessMode( String name ) {
    this.name = name;
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  public int compareTo( Object object ) {
    // Ordinals are small, so the subtraction cannot overflow; an argument that is not an
    // AccessMode throws ClassCastException.
    return ordinal - ((AccessMode) object).ordinal;
  }



  public static final AccessMode UNEVALUATED =
    new AccessMode( "UNEVALUATED" );

  public static final AccessMode STATIC_ACCESS_RIGHTS =
    new AccessMode( "STATIC_ACCESS_RIGHTS" );

  public static final AccessMode NO_ACCESS_RIGHTS =
    new AccessMode( "NO_ACCESS_RIGHTS" );

  public static final AccessMode OWNER =
    new AccessMode( "OWNER" );

  public static final AccessMode RELATIVE =
    new AccessMode( "RELATIVE" );

  public static final AccessMode FRIEND =
    new AccessMode( "FRIEND" );

  public static final AccessMode GENERAL_RELATIVE =
    new AccessMode( "GENERAL_RELATIVE" );

  public static final AccessMode GENERAL_FRIEND =
    new AccessMode( "GENERAL_FRIEND" );

  public static final AccessMode SERVER_DYNAMIC =
    new AccessMode( "SERVER_DYNAMIC" );

  public static final AccessMode APPLICATION_DYNAMIC =
    new AccessMode( "APPLICATION_DYNAMIC" );

  public static final AccessMode ACCESS_RESTRICTION =
    new AccessMode( "ACCESS_RESTRICTION" );

  public static final AccessMode OTHER =
    new AccessMode( "OTHER" );

  public static final AccessMode NO_CREDENTIALS =
    new AccessMode( "NO_CREDENTIALS" );


  private static final AccessMode[] VALS = {
      UNEVALUATED,
      STATIC_ACCESS_RIGHTS,
      NO_ACCESS_RIGHTS,
      OWNER,
      RELATIVE,
      FRIEND,
      GENERAL_RELATIVE,
      GENERAL_FRIEND,
      SERVER_DYNAMIC,
      APPLICATION_DYNAMIC,
      ACCESS_RESTRICTION,
      OTHER,
      NO_CREDENTIALS };


  private Object readResolve()
    throws ObjectStreamException {

    // Replaces a deserialized copy with the shared constant, so identity comparisons with == keep
    // working after serialization.
    return VALS[ ordinal ];
  }


  public static AccessMode forName( String name )
    throws ClassNotFoundException {

    // Linear scan with case-sensitive equals; an unknown or null name reaches the exception below.
    for( int i=0; i<VALS.length; i++ )
      if( VALS[i].name.equals( name ) )
        return VALS[i];

    throw new ClassNotFoundException( "Invalid access mode: '" + name + "'" );
  }


  public static AccessMode fromLegacy( byte byteConstant ) {
    // Legacy codes -1 and 1 to 10 map one to one, for example 3 to OWNER; any other byte, such as
    // 0 or 11, gives OTHER, and NO_CREDENTIALS is never returned.
    if( byteConstant == -1 ) return UNEVALUATED; else
    if( byteConstant == 1 ) return STATIC_ACCESS_RIGHTS; else
    if( byteConstant == 2 ) return NO_ACCESS_RIGHTS; else
    if( byteConstant == 3 ) return OWNER; else
    if( byteConstant == 4 ) return RELATIVE; else
    if( byteConstant == 5 ) return FRIEND; else
    if( byteConstant == 6 ) return GENERAL_RELATIVE; else
    if( byteConstant == 7 ) return GENERAL_FRIEND; else
    if( byteConstant == 8 ) return SERVER_DYNAMIC; else
    if( byteConstant == 9 ) return APPLICATION_DYNAMIC; else
    if( byteConstant == 10 ) return ACCESS_RESTRICTION; else
    return OTHER;
  }
}
