/*
 * Issues and checks JWT application keys for REST client applications. createKey signs a token
 * whose subject is the application id, using a secret read from SECRET_FILE. isValid verifies a
 * token with that same secret and then checks that the subject's RestApplication is active. That
 * active flag comes from a config document and is cached per id until reload clears the cache.
 */
package com.cyteto.v20.rest.apps;

import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ApplicationKeys implements ReloadHook {

	
	public static final String SECRET_FILE = "config/rest-applicationkeys.secret";
	
	private static Map<String,RestApplication> cache = new HashMap<String,RestApplication>();
	

	
	/**
	 * Create a new application key (JWT token) for this application id.
	 */
	public static String createKey( String applicationId ) {
		
		String secretKey = SecretPassword.getPassword( SECRET_FILE );
		DateTime expires = new DateTime();
		// The expiry is set a thousand years ahead, so the token's lifetime is in practice limited
		// only by the secret and the active flag.
		expires.add( Calendar.YEAR, 1000 ); // valid for 1000 years
		return JWT.createToken( applicationId, expires.getTime(), secretKey );

	}
	
	
	/**
	 * If it is a JWT token with the applicationId as subject and that application
	 * is active, then this method returns true.
	 */
	public static boolean isValid( String applicationKey )  {
		
		// A token that fails verification raises JwtException and yields false. A valid signature
		// with an unknown or inactive subject also yields false.
		try { 
			String secretKey = SecretPassword.getPassword( SECRET_FILE );
			Claims claims = JWT.verifyToken( applicationKey, secretKey );
			String applicationId = claims.getSubject();
			RestApplication restApplication = getRestApplication( applicationId );
			return restApplication != null && restApplication.isActive();
		} catch( JwtException ex ) {
			return false;
		}
		
	}
	
	
	private static RestApplication getRestApplication( String applicationId ) {
		
		RestApplication restApplication = null;
		// The lock is held only for map access. The config read runs outside it, so several
		// threads that miss at once may each read the document.
		synchronized( cache ) {
			restApplication = cache.get( applicationId );
		}
		if( restApplication == null ) {
		    try {
		        Document document = ConfigDatastore.readConfigDocument( "RestApplication", applicationId );
			boolean active = document.booleanValue( "Active" );
			restApplication = new RestApplication( applicationId, active );
    		    } catch( Exception ex ) {
    		        BsmLogger.log( ex );
			restApplication = new RestApplication( applicationId, false );
    		    }
			synchronized( cache ) {
				cache.put( applicationId, restApplication );
			}
		}
		return restApplication;
	}
	
	
	@Override
	public void reload() {
		// Empties the cache so that the next check rereads the active flags from config.
		synchronized( cache ) {
			cache.clear();
		}
	}

	
	@Override
	public String getUniqueId() {
		return getClass().getSimpleName();
	}

	
	@Override
	public int compareTo( ReloadHook other ) {
		// Returns a constant no matter which hook it is compared with.
		return Integer.MAX_VALUE;
	}

	
	/**
	 * Reads the cookie name from a system property, with "applicationKey" as the default.
	 */
	public static String getCookieName() {
		return System.getProperty( "bsm.rest.apps.cookie.name", "applicationKey" );
	}

	
}
