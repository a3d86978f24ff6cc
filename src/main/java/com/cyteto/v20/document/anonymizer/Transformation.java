/*
 * Type-safe enumeration of four ways to replace a string value. Each constant takes an ordinal
 * from a static counter in declaration order. readResolve maps a deserialized copy back onto the
 * shared constant by that ordinal, and transform chooses its behaviour by comparing identity with
 * the constants.
 */
package com.cyteto.v20.document.anonymizer;

import com.cyteto.v20.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang.RandomStringUtils;

public class Transformation implements Comparable, Serializable {
	
	
	
	private final String name;


	private static int nextOrdinal = 0;


	/**
	 * Assigned from the static counter at construction, so CLEAR is 0, SCRAMBLE 1, XXX 2 and
	 * RANDOM 3; VALS must list the constants in this same order for readResolve and compareTo to
	 * agree.
	 */
	private final int ordinal = nextOrdinal++;


	private Transformation(String name) {
		this.name = name;
	}


	public String  getName() {
		return name;
	}

	
	
	public String  toString() {
		return getName();
	}

	
	
	public int  compareTo(Object o) {
		return ordinal - ((Transformation)o).ordinal;
	}

	
	
	public static final Transformation CLEAR = new Transformation("CLEAR");
	public static final Transformation    SCRAMBLE = new Transformation("SCRAMBLE");
	public static final Transformation  XXX = new Transformation("XXX");
	public static final Transformation RANDOM = new Transformation("RANDOM");


	private static final Transformation[] VALS = {CLEAR, SCRAMBLE, XXX, RANDOM};


	private Object readResolve()
		throws ObjectStreamException
	{
		return VALS[ordinal];  // Canonicalize
	}


	public static Transformation forName(String name)
		throws java.lang.ClassNotFoundException
	{
		for (int i=0; i<VALS.length; i++) if (VALS[i].name.equals(name)) return VALS[i];
		throw new java.lang.ClassNotFoundException("Invalid transformation of values: '"+name+"'");
	}
	
	
 
	public String transform(String value, boolean keepCase, boolean keepSpaces) {
		if(this==CLEAR) return "";
		if(this==SCRAMBLE) return StringUtils.scramble(value, keepCase, keepSpaces);
		if(this==XXX) return StringUtils.hide(value, 'X', keepCase, keepSpaces);
		// RANDOM falls through to here: the result has the input's length and uses letters only,
		// so keepCase and keepSpaces have no effect.
		return RandomStringUtils.random(value.length(), true, false);
	}
	
}
