/*
 * Defines six access-right constants in the same typesafe pattern as AccessMode, with ordinals
 * from a static counter and a VALS table that must follow declaration order. It also converts to
 * and from byte codes 0 to 5, which run in the same order as the ordinals.
 */
package com.cyteto.v20.access.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AccessRight_Unused implements Comparable, Serializable {


  private static final long serialVersionUID = 1L;


  private final String name;


  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;


  private AccessRight_Unused( String name ) {
    this.name = name;
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  public int compareTo( Object object ) {
    // The cast throws ClassCastException for any argument of another type.
    return ordinal - ((AccessRight_Unused) object).ordinal;
  }



  public static final AccessRight_Unused ACCESS_DENIED =
    new AccessRight_Unused( "ACCESS_DENIED" );

  public static final AccessRight_Unused EXISTENCE =
    new AccessRight_Unused( "EXISTENCE" );

  public static final AccessRight_Unused READ =
    new AccessRight_Unused( "READ" );

  public static final AccessRight_Unused WRITE =
    new AccessRight_Unused( "WRITE" );

  public static final AccessRight_Unused FULL =
    new AccessRight_Unused( "FULL" );

  public static final AccessRight_Unused ALL_RIGHTS =
    new AccessRight_Unused( "ALL_RIGHTS" );


  private static final AccessRight_Unused[] VALS = {
      ACCESS_DENIED,
      EXISTENCE,
      READ,
      WRITE,
      FULL,
      ALL_RIGHTS };


  private Object readResolve()
    throws ObjectStreamException {

    // Keeps a single instance per constant across serialization, which toByte relies on because it
    // compares with ==.
    return VALS[ ordinal ];
  }


  public static AccessRight_Unused forName( String name )
    throws ClassNotFoundException {

    for( int i=0; i<VALS.length; i++ )
      if( VALS[i].name.equals( name ) )
        return VALS[i];

    throw new ClassNotFoundException( "Invalid access right: '" + name + "'" );
  }


  public static AccessRight_Unused fromByte( byte byteConstant ) {
    // Out-of-range bytes fall back to ACCESS_DENIED, so fromByte(9) and fromByte(0) give the same
    // constant.
    if( byteConstant == 0 ) return ACCESS_DENIED; else
    if( byteConstant == 1 ) return EXISTENCE; else
    if( byteConstant == 2 ) return READ; else
    if( byteConstant == 3 ) return WRITE; else
    if( byteConstant == 4 ) return FULL; else
    if( byteConstant == 5 ) return ALL_RIGHTS; else
    return ACCESS_DENIED;
  }


  public static byte toByte( AccessRight_Unused accessRight ) {
    // Null or any unmatched value yields 0; for each constant fromByte(toByte(x)) returns x, for
    // example READ goes to 2 and back.
    if( accessRight == ACCESS_DENIED ) return 0; else
    if( accessRight == EXISTENCE ) return 1; else
    if( accessRight == READ ) return 2; else
    if( accessRight == WRITE ) return 3; else
    if( accessRight == FULL ) return 4; else
    if( accessRight == ALL_RIGHTS ) return 5; else
    return 0;
  }
}
