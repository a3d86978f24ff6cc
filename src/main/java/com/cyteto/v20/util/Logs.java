package com.cyteto.v20.util;

/**
 * Byte constants for the old log levels.
 */
public interface Logs {

	/**
	 * Not a level of its own; a match-all value next to the three levels.
	 */
	public static final byte ANY = -1;

	public static final byte INFO = 0;
	public static final byte WARNING = 1;
	public static final byte ERROR = 2;

}
