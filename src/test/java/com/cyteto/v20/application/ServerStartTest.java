/*
 * Checks the shared server that RunningServer starts once per test run. The tests read the users,
 * add an entry to a server collection for a client, find an in-memory event route by its mask, and
 * call the GUI servlet in an embedded Jetty.
 */
package com.cyteto.v20.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.constants.EventType;
import com.cyteto.v20.event.dispatch.SimpleRoute;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;
import com.cyteto.v20.event.mask.BasicMask;
import com.cyteto.v20.event.provider.MemoryRouteProvider;
import com.cyteto.v20.gui.cgi.Servlet;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server started on a copy of the shipped application directory (MariaDB on localhost).
 */
public class ServerStartTest {


	/**
	 * Runs before any test in the class. RunningServer.start is synchronized and starts the server
	 * only if it has not started yet, so other test classes reuse the same server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		RunningServer.start();
	}


	@Test
	public void serverIsUpWithSuperuser() {
		assertTrue( Server.hasStarted() );
		CollectionDocument users = Server.getServer().perform( Query.create( false, "User" ), "Rights" );
		Document superuser = null;
		// The loop keeps the last User whose Id equals SUPERUSER. If there is none, superuser
		// stays null and the next assertion throws a NullPointerException instead of failing.
		for( Document user : users ) {
			if( user.intValue( "Id" ) == User.SUPERUSER.intValue() )
				superuser = user;
		}
		assertEquals( "su", superuser.stringValue( "Login" ) );
	}


	@Test
	public void anEntryGoesToASharedCollectionForAClient() {
		ServerCollectionManager manager = Server.getServerCollectionManager();
		// The lookup below relies on this constructor making the collection known to the manager
		// under "SharedEntries".
		new SimpleServerCollection( manager, "SharedEntries" );
		manager.addEntryToCollection( "0", "SharedEntries", Value.create( "first" ) );
		assertEquals( "Collection size=1: 0 STRING \"first\"", manager.getCollection( "0", "SharedEntries" ).toString() );
	}


	@Test
	public void aMemoryRouteIsFoundByItsMask() {
		MemoryRouteProvider provider = new MemoryRouteProvider( new SingletonEventDispatcher() );
		EventMask mask = new BasicMask( EventType.CUSTOM, "Orders" );
		provider.add( new SimpleRoute( mask, null ) );
		// The provider is asked with the mask's formatted string, not with the mask object.
		assertTrue( provider.has( mask.format() ) );
	}


	/**
	 * Without LicenseKey/LicenseCode the GUI answers with its licence message.
	 */
	@Test
	public void startAnswersThroughTheContainer() throws Exception {
		// Port 0 lets the system pick a free port. The real port is read from the first connector
		// once Jetty has started.
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server( 0 );
		// SESSIONS turns on HTTP sessions for the servlet.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( Servlet.class, "/start" );
		jetty.setHandler( context );
		jetty.start();
		try {
			int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
			HttpURLConnection connection =
				(HttpURLConnection)new URL( "http://localhost:" + port + "/projectile/start" ).openConnection();
			assertEquals( 200, connection.getResponseCode() );
			try( InputStream in = connection.getInputStream() ) {
				String page = IOUtils.toString( in, StandardCharsets.UTF_8 );
				// Without LicenseKey/LicenseCode the page must still answer with 200 and show the
				// licence message.
				assertTrue( page, page.contains( "License Key is not valid" ) );
			}
		} finally {
			// Stopping in finally frees the port and its threads even when an assertion fails.
			jetty.stop();
		}
	}

}
