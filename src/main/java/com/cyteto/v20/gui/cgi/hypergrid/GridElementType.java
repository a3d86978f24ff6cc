/*
 * Fixed set of five grid element kinds written as a typesafe enumeration. Each constant takes the
 * next ordinal from a static counter, and ordinals drive ordering. Deserialization and name lookup
 * both map back to the shared constants in VALS.
 */
package com.cyteto.v20.gui.cgi.hypergrid;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class GridElementType implements Comparable, Serializable {
  
  private final String name;

  private static int nextOrdinal = 0;
  /**
   * Assigned in declaration order, so PAGELINK gets 0 and INPUT gets 4.
   */
  private final int ordinal = nextOrdinal++;
  
  private GridElementType(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  public String toString() {
    return getName();
  }

  public int compareTo(Object o) {
    // Orders constants by declaration and throws ClassCastException for any other type.
    return ordinal - ((GridElementType) o).ordinal;
  }

  public static final GridElementType PAGELINK = new GridElementType("PAGELINK");
  public static final GridElementType ACTION = new GridElementType("ACTION");
  public static final GridElementType IMAGE = new GridElementType("IMAGE");
  public static final GridElementType LABEL = new GridElementType("LABEL");
  public static final GridElementType INPUT = new GridElementType("INPUT");
  
  private static final GridElementType[] VALS = new GridElementType[] {
    PAGELINK, ACTION, IMAGE, LABEL, INPUT
  };
  
  private Object readResolve()
    throws ObjectStreamException {
    // Returns the canonical constant so deserialized copies compare equal with ==. This relies on
    // VALS listing the constants in ordinal order.
    return VALS[ordinal];
  }
  
  public static GridElementType forName(String name)
    throws ClassNotFoundException {

    for (int i = 0; i < VALS.length; i++) 
      if (VALS[i].name.equals(name)) return VALS[i];      

    throw new ClassNotFoundException(
      "Invalid grid element type: '" + name + "'");
  }
}
