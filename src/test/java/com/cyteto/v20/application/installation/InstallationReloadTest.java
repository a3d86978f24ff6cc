/*
 * Starts the shared server, then serves ServiceServlet and Servlet from an embedded Jetty on a
 * free port. It calls the service reload and checks that the application path is unchanged. It
 * also checks that a login on /start still answers with the licence message and contains no
 * exception text.
 */
package com.cyteto.v20.application.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.gui.cgi.ServiceServlet;
import com.cyteto.v20.gui.cgi.Servlet;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * The service page's reload keeps the application directory, so /start goes on answering (without a
 * licence: its licence message alone) instead of sending the user to /service.
 */
public class InstallationReloadTest {

	@Test
	public void startWorksAfterReload() throws Exception {
		RunningServer.start();
		// The path is taken before the reload so it can be compared afterwards.
		String path = ApplicationPath.getApplicationPath();
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server( 0 );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( ServiceServlet.class, "/service" );
		context.addServlet( Servlet.class, "/start" );
		jetty.setHandler( context );
		jetty.start();
		try {
			String base = "http://localhost:" + ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort() + "/projectile/";
			// The reload command must report that the installation is valid.
			assertTrue( get( base + "service?cmd=reload" ).contains( "OK: Installation is valid." ) );
			assertEquals( path, ApplicationPath.getApplicationPath() );
			// Logs in as su via the login2 action, which needs the reloaded server.
			String start = get( base + "start?action=login2&login=su&password=su" );
			assertTrue( start, start.contains( "Sorry, your License Key is not valid or has expired." ) );
			// The page must not contain the word "Exception", so it rendered without error.
			assertFalse( start, start.contains( "Exception" ) );
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			jetty.stop();
		}
	}

	private static String get( String url ) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
		// Redirects are not followed, so a redirect to /service arrives as a non-200 code and
		// fails the assertion below.
		connection.setInstanceFollowRedirects( false );
		assertEquals( url, 200, connection.getResponseCode() );
		try( InputStream in = connection.getInputStream() ) {
			return IOUtils.toString( in, StandardCharsets.UTF_8 );
		}
	}

}
