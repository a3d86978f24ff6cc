/*
 * Prepares a REST client application's properties so that it can call this server's REST
 * interface.
 */
package com.cyteto.v20.rest;

import com.cyteto.v20.util.StringUtils;
import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.rest.apps.ApplicationKeys;

import java.io.File;
import java.io.IOException;

public class RestUtils {
	
	
	private static final String DEFAULT_DIR_PROPERTY = "com.cyteto.resthelper.configBaseDir";
	
	
	/**
	 * Defaults the config base-directory system property to data/webapps before BaseDir is asked
	 * for the directory. Each call creates and stores a fresh application key. The REST URL is
	 * written only when none is stored; it is the application URL cut before "/start" with "/rest"
	 * appended, so ".../app/start" becomes ".../app/rest". IO failures are logged, not thrown, so
	 * a failed key store doesn't block the URL step.
	 */
	public static void ensureRestability( String applicationId ) {
		
		if( System.getProperty( DEFAULT_DIR_PROPERTY ) == null )
			System.setProperty( DEFAULT_DIR_PROPERTY, Fullname.fullname( "data/webapps" ) );
		
		File baseDir = BaseDir.getBaseDir( null );
		AppProperties appProperties = new AppProperties( baseDir, applicationId );
		AppProperties.quietMode = true;


		String key = ApplicationKeys.createKey( applicationId );
		try {
			appProperties.setApplicationKey( key );
		} catch( IOException ex ) {
			BsmLogger.log( "Error while storing application key for " + applicationId, ex );
		}

		try {
			if( StringUtils.isEmpty( appProperties.getRestURL() ) ) {
				String restUrl = SystemConfig.getInstance().getApplicationURL();
				restUrl = StringUtils.beforeFirst( restUrl, "/start" );
				restUrl += "/rest";
				appProperties.setRestURL( restUrl );
			}
		} catch( IOException ex ) {
			BsmLogger.log( "Error while reading or storing restURL for " + applicationId, ex );
		}

	}
	
	
	

}
