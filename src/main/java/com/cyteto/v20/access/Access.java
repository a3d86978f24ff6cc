/*
 * Byte constants shared across access handling. The first group ranks access levels from 0 to 5,
 * where a higher value grants more. The second group gives codes for how an access result was
 * reached.
 */
package com.cyteto.v20.access;

/**
 * Defines any constants related to access rights.
 */
public interface Access {

	public final static byte ACCESS_DENIED = 0;
	public final static byte EXISTENCE = 1;
	public final static byte READ = 2;
	public final static byte WRITE = 3;
	public final static byte FULL = 4;
	public final static byte ALL_RIGHTS = 5;

	/**
	 * These reason codes reuse the values 1 to 5 of the level group, so a bare byte means nothing
	 * without knowing which group it came from.
	 */
	public final static byte UNEVALUATED = -1;
	public final static byte STATIC_ACCESS_RIGHTS = 1;
	public final static byte NO_ACCESS_RIGHTS = 2;
	public final static byte OWNER = 3;
	public final static byte RELATIVE = 4;
	public final static byte FRIEND = 5;
	public final static byte GENERAL_RELATIVE = 6;
	public final static byte GENERAL_FRIEND = 7;
	public final static byte SERVER_DYNAMIC = 8;
	public final static byte APPLICATION_DYNAMIC = 9;
	public final static byte ACCESS_RESTRICTION = 10;
	public final static byte OTHER = 11;

}
