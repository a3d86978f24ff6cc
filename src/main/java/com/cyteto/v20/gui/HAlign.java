/*
 * Fixed set of four horizontal alignments, each given an ordinal from a static counter in
 * declaration order. Comparison follows that order, and forName finds a constant by exact,
 * case-sensitive name. On deserialization, a read copy is swapped for the matching constant, so
 * identity checks keep working.
 */
package com.cyteto.v20.gui;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class HAlign implements Comparable, Serializable {

	private final String name;

	private static int nextOrdinal = 0;

	private final int ordinal = nextOrdinal ++;

	/** A constructor
	*/
	private HAlign (String name) {
		this.name = name;
	}
	
	/** Get the name of this HAlign
	*/
	public String getName () {
		return name;
	}
	
	/** Implementation for toString ()
	*/
	public String toString () {
		return getName ();
	}
	
	/** Implementation for compareTo (Object)
	*/
	public int compareTo (Object object) {
		return ordinal - ((HAlign) object).ordinal;
	}

	/** LEFT
	*/
	public final static HAlign LEFT = new HAlign ("LEFT");

	/** RIGHT
	*/
	public final static HAlign RIGHT = new HAlign ("RIGHT");
	
	/** CENTER
	*/
	public final static HAlign CENTER = new HAlign ("CENTER");
	
	/** JUSTIFY
	*/
	public final static HAlign JUSTIFY = new HAlign ("JUSTIFY");
	
	/**
	 * Must list the constants in declaration order, since readResolve indexes this array by
	 * ordinal.
	 */
	private final static HAlign[] VALS = {
		LEFT,
		RIGHT,
		CENTER,
		JUSTIFY
	};
	
	/** Implementation for readResolve
	*/
	private Object readResolve () throws ObjectStreamException {
		return VALS[ordinal];
	}

	public static HAlign forName (String name) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i ++) {
			if (VALS[i].name.equals (name)) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException ("Invalid horizontal alignment: '"+name+"'");
	}
	
}
