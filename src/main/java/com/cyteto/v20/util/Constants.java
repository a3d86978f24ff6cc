/*
 * Keeps a two-way table between "A" and "B" values. Each add stores the pair forward in map and
 * backward in remap; map looks up the B for an A, and remap looks up the A for a B. A missing key,
 * or one stored with a null value, yields the matching default instead. The byte overloads box
 * their arguments into Byte, so they reach the same entries as Byte objects passed directly.
 */
package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**

 Class for assigning a set of constants to each other.

 */
public class Constants
implements Serializable {

  private static final long serialVersionUID = 1L;
  private Map<Object, Object> map = new HashMap<>();
  /**
   * Reverse table from B to A. When two adds share one B, the later A wins here, while the forward
   * table keeps both pairs.
   */
  private HashMap<Object, Object> remap = new HashMap<>();
  /**
   * defaultA is what remap returns on a miss, and defaultB is what map returns.
   */
  private Object defaultA, defaultB;

  public Constants() {}

  public Constants( Object defaultA, Object defaultB ) {
    setDefaultA( defaultA );
    setDefaultB( defaultB );
  }

  public Constants( byte defaultA, Object defaultB ) {
    this();
    setDefaultA( new Byte( defaultA ) );
    setDefaultB( defaultB );
  }

  public Constants( Object defaultA, byte defaultB ) {
    this();
    setDefaultA( defaultA );
    setDefaultB( new Byte( defaultB ) );
  }

  public void add( Object a, Object b ) {
    map.put( a, b );
    remap.put( b, a );
  }

  public void add( byte a, Object b ) {
    map.put( new Byte(a), b );
    remap.put( b, new Byte(a) );
  }

  public void add( Object a, byte b ) {
    map.put( a, new Byte(b) );
    remap.put( new Byte(b), a );
  }

  public void add( byte a, byte b ) {
    map.put( new Byte(a), new Byte(b) );
    remap.put( new Byte(b), new Byte(a) );
  }

  public Object map( Object a ) {
    Object b = map.get(a);
    return b != null ? b : defaultB;
  }

  public Object map( byte a ) {
    return map( new Byte(a) );
  }

  /**
   * Casts the mapped value, or defaultB, to Byte. It throws ClassCastException for a non-Byte
   * value, and NullPointerException when the key is missing and defaultB is null.
   */
  public byte mapToByte( Object a ) {
    return ((Byte) map( a )).byteValue();
  }

  public byte mapToByte( byte a ) {
    return mapToByte( new Byte(a) );
  }

  public Object remap( Object b ) {
    Object a = remap.get(b);
    return a != null ? a : defaultA;
  }

  public Object remap( byte b ) {
    return remap( new Byte(b) );
  }

  public byte remapToByte( Object b ) {
    return ((Byte) remap( b )).byteValue();
  }

  public byte remapToByte( byte b ) {
    return remapToByte( new Byte(b) );
  }

  public Object getDefaultA() {
    return defaultA;
  }

  public void setDefaultA(Object defaultA) {
    this.defaultA = defaultA;
  }

  public void setDefaultA( byte a ) {
    this.defaultA = new Byte( a );
  }

  public Object getDefaultB() {
    return defaultB;
  }

  public void setDefaultB(Object defaultB) {
    this.defaultB = defaultB;
  }

  public void setDefaultB( byte b ) {
    this.defaultB = new Byte( b );
  }

  /** @return iterator for the set of "A" entries.
  */
  public Iterator<Object> iteratorA() { return map.keySet().iterator(); }
  /** @return iterator for the set of "B" entries.
  */
  public Iterator<Object> iteratorB() { return remap.keySet().iterator(); }
}
