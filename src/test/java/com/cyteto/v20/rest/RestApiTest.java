package com.cyteto.v20.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.rest.modules.task.TaskManagementCredential;
import com.cyteto.v20.rest.restlet.TokenAuthenticator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.ext.servlet.ServerServlet;
import org.restlet.representation.StringRepresentation;

/**
 * The REST API through the ServerServlet mounted on /rest/* as web.xml does it.
 */
public class RestApiTest {

	/**
	 * Shared by all tests: set once in start and released in stop.
	 */
	private static Server jetty;
	private static String base;
	private static UserApplication superuser;
	/**
	 * True when the credentials.TaskManagement action was missing before setup, so stop deletes
	 * only what setup added.
	 */
	private static boolean credentialCreated;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		// threads are only served to holders of the task management credential
		superuser = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		credentialCreated = !superuser.getActionManager().hasAction( "credentials.TaskManagement" );
		superuser.getAcl().enabled( TaskManagementCredential.CREDENTIAL, true );
		// Set before Jetty starts, so it is already in place when the servlet initializes.
		System.setProperty( "bsm.rest.bsm", "true" );
		// Port 0 lets the system choose a free port; the real port is read from the first
		// connector after start to build the base address.
		jetty = new Server( 0 );
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet( ServerServlet.class, "/rest/*" );
		holder.setInitParameter( "org.restlet.application", "com.cyteto.v20.rest.restlet.BsmRestletApplication" );
		jetty.setHandler( context );
		jetty.start();
		base = "http://localhost:" + ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort() + "/rest/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		if( credentialCreated )
			superuser.getActionManager().delete( "credentials.TaskManagement" );
		superuser.logout();
	}

	/**
	 * Returns the status code as text in slot 0 and the body in slot 1. A user starting with
	 * Bearer is sent as the Authorization header unchanged; any other non-null user is
	 * name:password and goes as Basic with the Base64 of its UTF-8 bytes. A body starting with <
	 * is sent as XML, anything else as JSON.
	 */
	private static String[] call( String method, String path, String user, String body ) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL( base + path ).openConnection();
		connection.setRequestMethod( method );
		if( user != null && user.startsWith( "Bearer " ) )
			connection.setRequestProperty( "Authorization", user );
		else if( user != null )
			connection.setRequestProperty( "Authorization", "Basic "
				+ Base64.getEncoder().encodeToString( user.getBytes( StandardCharsets.UTF_8 ) ) );
		if( body != null ) {
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-Type", ( body.startsWith( "<" ) ? "application/xml" : "application/json" ) + "; charset=UTF-8" );
			try( OutputStream out = connection.getOutputStream() ) {
				out.write( body.getBytes( StandardCharsets.UTF_8 ) );
			}
		}
		int code = connection.getResponseCode();
		// Codes from 400 up carry their body in the error stream, which can be null when there is
		// no body; that case becomes an empty string.
		try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() ) {
			return new String[] { "" + code, in == null ? "" : IOUtils.toString( in, StandardCharsets.UTF_8 ) };
		}
	}

	@Test
	public void echoAndDocumentation() throws Exception {
		String[] echo = call( "GET", "api/json/0/echoes/hello", "su:su", null );
		// The body is used as the failure message, so a wrong status shows what the server
		// answered.
		assertEquals( echo[ 1 ], "200", echo[ 0 ] );
		assertTrue( echo[ 1 ], echo[ 1 ].contains( "Echo for id: hello" ) );
		String[] doc = call( "GET", "doc/system", null, null );
		assertEquals( doc[ 1 ], "200", doc[ 0 ] );
		assertTrue( doc[ 1 ], doc[ 1 ].contains( "doc/system/echo" ) );
		doc = call( "GET", "doc/system/echo", null, null );
		assertEquals( doc[ 1 ], "200", doc[ 0 ] );
		doc = call( "GET", "doc", null, null );
		assertEquals( doc[ 1 ], "200", doc[ 0 ] );
	}

	@Test
	public void xsdOfAnUnknownClassIsNotFound() throws Exception {
		// A known class gives 200, and an unknown class must give 404.
		assertEquals( "200", call( "GET", "doc/xsd/down/com.cyteto.v20.rest.modules.system.Echo", null, null )[ 0 ] );
		assertEquals( "404", call( "GET", "doc/xsd/down/com.cyteto.v20.rest.modules.system.Nothing", null, null )[ 0 ] );
	}

	@Test
	public void wrongPasswordIsRefusedAndTokenAccepted() throws Exception {
		assertEquals( "401", call( "GET", "api/json/0/echoes/hello", "su:wrong", null )[ 0 ] );
		// A wrong password gets 401 both as Basic credentials and inside a token request body.
		assertEquals( "401", call( "POST", "token/0", null, "{\"username\":\"su\",\"password\":\"wrong\"}" )[ 0 ] );
		String[] token = call( "POST", "token/0", null, "{\"username\":\"su\",\"password\":\"su\"}" );
		assertEquals( token[ 1 ], "200", token[ 0 ] );
		// The token response body is the token itself, trimmed of surrounding whitespace; putting
		// an x in front makes it unknown, which must give 401.
		String[] echo = call( "GET", "api/json/0/echoes/hi", "Bearer " + token[ 1 ].trim(), null );
		assertTrue( echo[ 1 ], echo[ 1 ].contains( "Echo for id: hi" ) );
		assertEquals( "401", call( "GET", "api/json/0/echoes/hi", "Bearer x" + token[ 1 ].trim(), null )[ 0 ] );
	}

	@Test
	public void tokenAuthenticatorChecksThePassword() throws Exception {
		assertFalse( authenticated( "username=su&password=wrong" ) );
		assertTrue( authenticated( "username=su&password=su" ) );
	}

	/**
	 * Calls TokenAuthenticator directly with a form body instead of going over HTTP. The clientId
	 * attribute 0 matches the client in the token path, and the outcome is read from the request's
	 * client info after handle.
	 */
	private static boolean authenticated( String form ) {
		Request request = new Request( Method.POST, base + "token/0", new StringRepresentation( form, MediaType.APPLICATION_WWW_FORM ) );
		request.getAttributes().put( "clientId", "0" );
		new TokenAuthenticator( new Context() ).handle( request, new Response( request ) );
		return request.getClientInfo().isAuthenticated();
	}

	@Test
	public void xmlIsValidatedOnlyAgainstTheSchemasOfDocXsd() throws Exception {
		// qty holds text where the schema wants xs:int.
		String xml = "<order qty=\"three\"/>";
		File xsd = File.createTempFile( "order", ".xsd" );
		try {
			FileUtils.writeStringToFile( xsd, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"order\">"
				+ "<xs:complexType><xs:attribute name=\"qty\" type=\"xs:int\"/></xs:complexType></xs:element></xs:schema>", StandardCharsets.UTF_8 );
			// The schema is a local file passed by its file URL. The answer must not contain a
			// validation message about 'three', because validation uses only schemas served by
			// doc/xsd.
			String[] file = call( "POST", "api/xml/0/xmlvalidate?xsd=" + URLEncoder.encode( xsd.toURI().toString(), "UTF-8" ), "su:su", xml );
			assertFalse( file[ 1 ], file[ 1 ].contains( "'three'" ) );
		} finally {
			xsd.delete();
		}
		// Given a schema served under doc/xsd, validation does run, and its answer must name
		// element 'order'.
		String[] served = call( "POST", "api/xml/0/xmlvalidate?xsd=" + URLEncoder.encode( base + "doc/xsd/up/com.cyteto.v20.rest.modules.system.Echo", "UTF-8" ), "su:su", xml );
		assertTrue( served[ 1 ], served[ 1 ].contains( "element 'order'" ) );
	}

	/** An XML body whose root element follows a comment, as XML files often start. */
	@Test
	public void tokenFromAnXmlBodyStartingWithAComment() throws Exception {
		String[] token = call( "POST", "token/0", null, "<!-- login --><login><username>su</username><password>su</password></login>" );
		assertEquals( token[ 1 ], "200", token[ 0 ] );
		assertTrue( call( "GET", "api/json/0/echoes/hi", "Bearer " + token[ 1 ].trim(), null )[ 1 ].contains( "Echo for id: hi" ) );
	}

	/**
	 * Threads are listed, read and updated; they cannot be created or deleted through the API.
	 */
	@Test
	public void threadRoundTrip() throws Exception {
		// A named, sleeping thread gives the API something to list. The nanoTime suffix keeps its
		// name unique, and the interrupt in finally ends it.
		Thread thread = new Thread( () -> {
			try {
				Thread.sleep( 60000 );
			} catch( InterruptedException ex ) {
				// ends the thread
			}
		}, "rest-test-" + System.nanoTime() );
		thread.start();
		try {
			String id = "" + thread.getId();
			String[] list = call( "GET", "api/json/0/jvmthreads", "su:su", null );
			assertTrue( list[ 1 ], list[ 1 ].contains( thread.getName() ) );
			String[] read = call( "GET", "api/json/0/jvmthreads/" + id, "su:su", null );
			assertTrue( read[ 1 ], read[ 1 ].contains( thread.getName() ) );
			// The update sets a Stop transaction request, and the GET after it must show that
			// request stored.
			String[] update = call( "PUT", "api/json/0/jvmthreads/" + id, "su:su", "{\"transactionRequest\":\"Stop\"}" );
			assertTrue( update[ 1 ], update[ 1 ].contains( "\"Stop\"" ) );
			assertTrue( call( "GET", "api/json/0/jvmthreads/" + id, "su:su", null )[ 1 ].contains( "\"Stop\"" ) );
			// POST and DELETE are answered with UNSUPPORTED, and id -1 with DATA_NOT_FOUND.
			assertTrue( call( "POST", "api/json/0/jvmthreads", "su:su", "{}" )[ 1 ].contains( "UNSUPPORTED" ) );
			assertTrue( call( "DELETE", "api/json/0/jvmthreads/" + id, "su:su", null )[ 1 ].contains( "UNSUPPORTED" ) );
			assertTrue( call( "GET", "api/json/0/jvmthreads/-1", "su:su", null )[ 1 ].contains( "DATA_NOT_FOUND" ) );
		} finally {
			thread.interrupt();
		}
	}

}
