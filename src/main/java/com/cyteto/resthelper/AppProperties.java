package com.cyteto.resthelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties of one rest application (its key and the URL of the rest API), stored in
 * app.properties in the application's directory below the base directory.
 */
public class AppProperties {

	/**
	 * When false, each store is reported on the console.
	 */
	public static boolean quietMode = false;

	private static final String APPLICATION_KEY = "applicationKey";
	private static final String REST_URL = "restURL";

	private File file;
	private Properties properties;


	public AppProperties( File baseDir, String applicationId ) {
		file = new File( new File( baseDir, applicationId ), "app.properties" );
	}


	public String getApplicationKey() throws IOException {
		return load().getProperty( APPLICATION_KEY );
	}

	public void setApplicationKey( String key ) throws IOException {
		store( APPLICATION_KEY, key );
	}

	public String getRestURL() throws IOException {
		return load().getProperty( REST_URL );
	}

	public void setRestURL( String url ) throws IOException {
		store( REST_URL, url );
	}


	private synchronized Properties load() throws IOException {
		if( properties == null ) {
			Properties loaded = new Properties();
			if( file.exists() ) {
				try( InputStream in = new FileInputStream( file ) ) {
					loaded.load( in );
				}
			}
			properties = loaded;
		}
		return properties;
	}

	private synchronized void store( String name, String value ) throws IOException {
		load().setProperty( name, value );
		file.getParentFile().mkdirs();
		try( OutputStream out = new FileOutputStream( file ) ) {
			properties.store( out, null );
		}
		if( !quietMode )
			System.out.println( "Stored " + name + " in " + file );
	}

}
