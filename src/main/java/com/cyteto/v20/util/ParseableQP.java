package com.cyteto.v20.util;

import java.text.ParseException;

/**
 * Quick - and - Dirty Object Serialization in String format.
 */
public interface ParseableQP {

	/**
	 * Output of format() is meant to be read back by parse() on an instance of the same type.
	 */
	String format();

	void parse( String input ) throws ParseException;
}
