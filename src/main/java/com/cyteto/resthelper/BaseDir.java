package com.cyteto.resthelper;

import java.io.File;

/**
 * The directory that holds one sub directory of properties per rest application.
 */
public class BaseDir {

	private static final String PROPERTY = "com.cyteto.resthelper.configBaseDir";


	/**
	 * The given directory, or with null the one named by the system property
	 * (the working directory when that is not set).
	 */
	public static File getBaseDir( String dir ) {
		if( dir == null )
			dir = System.getProperty( PROPERTY, "." );
		return new File( dir );
	}

}
