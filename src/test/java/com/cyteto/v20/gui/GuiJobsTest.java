package com.cyteto.v20.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.ajax.AjaxServlet;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GUI jobs run through the application classes behind the licence check: su logs in, and
 * the intro, a list and a document are rendered as HTML (gui 4, with the ajax servlet on the same
 * session) or as the JSON of a view (gui 5).
 */
public class GuiJobsTest {

	private static org.eclipse.jetty.server.Server jetty;
	private static String cookie;

	/** Logs in with the request's login parameters, opens what "open" asks for, then lets the application answer. */
	public static class ApplicationServlet extends HttpServlet {
		@Override
		protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException {
			try {
				WebBasedApplication application = WebBasedApplication.getInstance( req.getSession(), null );
				if( application == null )
					application = WebBasedApplication.login(
						WebBasedApplication.createRequestInformation( null, req, res, null ), false, null, new Value( false ) );
				if( application instanceof Gui5Application ) {
					new Gui5Servlet().doPost( req, res, req.getSession(), (Gui5Application)application );
					return;
				}
				CollectionDocument users = application.perform( Query.create( false, "User" ), "Rights" );
				if( "list".equals( req.getParameter( "open" ) ) )
					application.show( users );
				if( "document".equals( req.getParameter( "open" ) ) )
					application.show( users.getDocument( 0 ) );
				ServletApplication servletApplication = (ServletApplication)application;
				servletApplication.startHttpTransaction();
				Server.getServer().startTransaction( servletApplication );
				try {
					servletApplication.work( req, res );
				} finally {
					servletApplication.endTransaction();
					Server.getServer().endTransaction( servletApplication );
				}
			} catch( Exception ex ) {
				throw new IOException( ex );
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		jetty = new org.eclipse.jetty.server.Server( 0 );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( ApplicationServlet.class, "/start" );
		context.addServlet( AjaxServlet.class, "/ajax" );
		jetty.setHandler( context );
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	private static String get( String query ) throws IOException {
		return get( "start", query );
	}

	private static String get( String servlet, String query ) throws IOException {
		int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
		HttpURLConnection connection =
			(HttpURLConnection)new URL( "http://localhost:" + port + "/projectile/" + servlet + "?" + query ).openConnection();
		if( cookie != null )
			connection.setRequestProperty( "Cookie", cookie );
		String setCookie = connection.getHeaderField( "Set-Cookie" );
		if( setCookie != null && setCookie.startsWith( "JSESSIONID" ) )
			cookie = setCookie.split( ";" )[ 0 ];
		try( InputStream in = connection.getInputStream() ) {
			return IOUtils.toString( in, StandardCharsets.UTF_8 );
		}
	}

	@Test
	public void servletApplicationRendersIntroListAndDocument() throws Exception {
		cookie = null;
		String intro = get( "login=su&password=su&clientId=0&gui=4" );
		assertTrue( intro, intro.contains( "<form name=\"bsmform\"" ) && intro.contains( "Welcome, Superuser" ) );
		String list = get( "open=list" );
		assertTrue( list, list.contains( "<th>Type</th>" ) && list.contains( "<td>User</td>" ) );
		String document = get( "open=document" );
		assertTrue( document, document.contains( "value=\"su\"" ) && document.contains( "Save the document" ) );
		String lastActions = get( "ajax", "cmd=lastactions" );
		assertTrue( lastActions, lastActions.contains( "\"_caption\":\"Open User 0\"" ) );
	}

	@Test
	public void gui5ApplicationAnswersWithTheJsonOfAView() throws Exception {
		cookie = null;
		CollectionDocument users = Server.getServer().perform( Query.create( false, "User" ), "Rights" );
		String ref = new DocumentLink( users.getDocument( 0 ) ).toString();
		JSONObject intro = new JSONObject( get( "login=su&password=su&clientId=0&gui=5&action=show&ref=Intro" ) );
		assertFalse( intro.toString(), intro.has( "problems" ) );
		assertTrue( intro.toString(), intro.getJSONObject( "values" ).has( "Intro" ) );
		JSONObject document = new JSONObject( get( "action=show&ref=" + URLEncoder.encode( ref, "UTF-8" ) ) );
		assertFalse( document.toString(), document.has( "problems" ) );
		assertTrue( document.toString(), document.getJSONObject( "values" ).getJSONArray( ref ).toString().contains( "\"v\":\"su\"" ) );
	}

}
