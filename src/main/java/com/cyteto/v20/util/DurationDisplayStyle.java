/*
 * Fixed set of duration display styles, each named by its pattern, with DEFAULT pointing to the
 * same instance as CLASSIC. A static counter gives each new instance its ordinal in creation
 * order, and compareTo sorts by that ordinal. readResolve swaps a deserialized copy for the shared
 * constant with the same ordinal, so identity comparisons still hold.
 */
package com.cyteto.v20.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Describes the format style of the toString() method of class Duration
 * (serializable).
 */
@SuppressWarnings("serial")
public class DurationDisplayStyle implements Comparable, Serializable {
   
 
   private final String name;
 
   //ordinal of next style to be created
   private static int nextOrdinal = 0;
 
   //assign an ordinal to this style
   private final int ordinal = nextOrdinal++;    
   
   private DurationDisplayStyle (String name) {
      this.name = name;
   }
 
   public String getName () {
      return name;
   }
 
   public String toString () {
      return getName ();
   }
 
   public int compareTo (Object o) {
      return ordinal - ((DurationDisplayStyle)o).ordinal;
   }
   
   public static final DurationDisplayStyle CLASSIC = new DurationDisplayStyle ("HH:MM");
   
   public static final DurationDisplayStyle INDUSTRIAL = new DurationDisplayStyle ("HH,II");
   
   public static final DurationDisplayStyle DEFAULT = CLASSIC;
   
   /**
    * readResolve indexes this array by ordinal, so its order must match creation order (CLASSIC 0,
    * INDUSTRIAL 1); the DEFAULT entry is reached only through forName.
    */
   private static final DurationDisplayStyle[] VALS = {
      CLASSIC, INDUSTRIAL, DEFAULT
   };

   private Object readResolve () throws ObjectStreamException {
      return VALS [ordinal];  // Canonicalize
   }
 
   static public DurationDisplayStyle forName( String name) throws ClassNotFoundException {
      for (int i=0; i<VALS.length; i++) {
         if (VALS [i].name.equals( name))
            return VALS [i];
      }
      throw new ClassNotFoundException( "Invalid duration display style: '" + name + "'");
   }
}
