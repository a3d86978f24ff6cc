/*
 * Servlet filter that lets requests under /projectile/restapps/{applicationId}/ reach the REST
 * interface on behalf of that application. For a matching request, it loads the application's
 * properties, adds the stored key as an "x-application-key" header and forwards the rest of the
 * path under /rest. All other requests continue down the chain unchanged. Loaded properties are
 * cached per application id, and the cache is cleared through the reload hook registered in init.
 */
package com.cyteto.v20.rest.apps;

import com.cyteto.bsmcommons.file.FilePath;
import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;
import com.cyteto.resthelper.RequestWithAddedHeaders;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RestappsFilter implements Filter, ReloadHook {


	/**
	 * Shared by all filter instances and requests, so a concurrent map is used.
	 */
	private static Map<String,AppProperties> allApps = new ConcurrentHashMap<String,AppProperties>();
	
	
	public void destroy() {
	}


	public void doFilter( ServletRequest servletRequest, ServletResponse response, FilterChain chain ) throws IOException, ServletException {

		HttpServletRequest request = ( HttpServletRequest )servletRequest;
		FilePath path = FilePath.parse( request.getRequestURI() );
		// Strips the "projectile" and "restapps" segments in turn. The next segment is the
		// application id.
		if( path.getElement( 0 ).equals( "projectile" ) ) {
			path = path.removeFirst();
			if( path.getElement( 0 ).equals( "restapps" ) ) {
				path = path.removeFirst();
				// The id is accepted only if it names a direct child of the base directory.
				if( !path.isBase() && isInsideBaseDir( BaseDir.getBaseDir( null ), path.getElement( 0 ) ) ) {
					String applicationId = path.getElement( 0 );	
					AppProperties appProperties = getAppProperties( applicationId );
					String applicationKey = appProperties.getApplicationKey();
					RequestWithAddedHeaders request2 = new RequestWithAddedHeaders( request );
					request2.addHeader( "x-application-key", applicationKey );
					path = path.removeFirst();
					// For example, "/projectile/restapps/shop/customers/7" is forwarded to
					// "/rest/customers/7", carrying the key stored for "shop".
					String newURI = "/rest/" + path.toString();
					request2.getRequestDispatcher( newURI ).forward( request2, response );
					// Returning here keeps the forwarded request from also running the remaining
					// chain.
					return;
				}
			}
		}
		chain.doFilter( servletRequest, response );
	}
	
	
	/**
	 * Both paths are made canonical first, so "..", "." or a name with extra separators fails the
	 * parent check.
	 */
	private static boolean isInsideBaseDir( File baseDir, String name ) throws IOException {
		File base = baseDir.getCanonicalFile();
		File file = new File( base, name ).getCanonicalFile();
		return base.equals( file.getParentFile() );
	}
	
	
	/**
	 * Properties are cached only when the application's directory exists, so lookups for unknown
	 * ids are rebuilt each time instead of filling the map.
	 */
	private static AppProperties getAppProperties( String applicationId ) {
		AppProperties appProperties = allApps.get( applicationId );
		if( appProperties == null ) {
			File baseDir = BaseDir.getBaseDir( null );
			appProperties = new AppProperties( baseDir, applicationId );
			if( new File( baseDir, applicationId ).exists() ) {
				allApps.put( applicationId, appProperties );
			}
		}
		return appProperties;
	}


	@Override
	public void init( FilterConfig filterConfig ) throws ServletException {
		// Registration lets reload empty the properties cache.
		ReloadManager.register( this );
	}


	@Override
	public String getUniqueId() {
		return getClass().getSimpleName();
	}


	@Override
	public int compareTo( ReloadHook other ) {
		// Returns a constant no matter which hook it is compared with.
		return Integer.MIN_VALUE;
	}


	@Override
	public void reload() {
		allApps.clear();
	}


	
	
}
