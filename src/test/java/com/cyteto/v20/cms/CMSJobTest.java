/*
 * Tests CMS page delivery in two ways. Over HTTP, a Jetty server on a free port answers a request
 * without a logged-in session with a login prompt. Directly, the application's CMS manager renders
 * a page saved as documents. The rendering test builds Layout, Page, Web and Site documents that
 * share one time-based Id, writes a template under target/cms-content and points the CMS config at
 * that directory. It then resets the config and removes the documents in finally. The static save
 * helper is also called from CMSPagesTest.
 */
package com.cyteto.v20.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.cms.servlet.CMSServlet;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * A page of a site: the servlet asks for a logged-in session (the login is behind the licence
 * check), so the page is rendered through the CMS manager the servlet uses.
 */
public class CMSJobTest {

	@Test
	public void servletWithoutSessionAsksForLogin() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back from the first connector once the
		// server has started.
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server( 0 );
		// SESSIONS gives the context a session manager, so requests can carry a session; this
		// request brings none.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( CMSServlet.class, "/startCMS" );
		jetty.setHandler( context );
		jetty.start();
		try {
			int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
			HttpURLConnection connection =
				(HttpURLConnection)new URL( "http://localhost:" + port + "/projectile/startCMS?s=sx&p=sy" ).openConnection();
			// Without a session the servlet still answers 200, with a login page in the body
			// rather than an error status.
			assertEquals( 200, connection.getResponseCode() );
			try( InputStream in = connection.getInputStream() ) {
				assertTrue( IOUtils.toString( in, StandardCharsets.UTF_8 ).contains( "Please log in" ) );
			}
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			jetty.stop();
		}
	}

	@Test
	public void pageOfSiteIsRendered() throws Exception {
		RunningServer.start();
		// The application of the su user; it creates and removes the documents below and is logged
		// out in finally.
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		// The nanoTime suffix gives each run its own Id, so documents left by an aborted run do
		// not collide with this one.
		String id = "cms" + System.nanoTime();
		File templates = new File( Fullname.fullname( "target/cms-content" ), "layouts" );
		// The template prints the site name and the page title; the Layout below maps page type
		// news to it.
		FileUtils.write( new File( templates, "news.vm" ), "<h1>$site.name</h1><p>$page.title</p>", StandardCharsets.UTF_8 );
		CMSConfig config = app.getComponentOfType( CMSConfig.class );
		// The default is checked before it is changed, because finally sets the config back to
		// this same value.
		assertEquals( "cms", config.getContentBaseDir() );
		config.setContentBaseDir( "target/cms-content" );
		// DefaultTemplateName names a file that is never written, so the expected output can only
		// come from the news mapping.
		Document layout = save( app, "Layout", id, "TemplatesDir", "layouts", "DefaultTemplateName", "missing.vm" );
		// Mapping entries take the form type=file; the collection changes after the helper's save,
		// so the layout is saved again.
		layout.collectionValue( "TemplateMappings" ).add( new Value( "news=news.vm" ) );
		assertTrue( layout.save( true ) );
		Document page = save( app, "Page", id, "Title", "Latest news", "PageType", "news" );
		Document web = save( app, "Web", id, "Name", id );
		// Unlike the other documents, the Site gets its links set before its first save, so it is
		// saved only once.
		Document site = app.create( "Default", "Site" );
		site.setValue( "Id", id );
		site.setValue( "Name", "Our site" );
		site.set( "Web", new Value( web.createDocumentLink() ) );
		site.set( "Layout", new Value( layout.createDocumentLink() ) );
		assertTrue( site.save( true ) );
		try {
			CMSManager cms = app.getComponentOfType( CMSManager.class );
			StringWriter out = new StringWriter();
			// Site and page are both looked up by the shared Id prefixed with s; the Page document
			// carries that Id. With Our site and Latest news filling $site.name and $page.title,
			// the output is exactly the template text, with nothing around it.
			cms.getPageRenderer().render( cms.getSite( "s" + id ), cms.getPage( "s" + id ), new PrintWriter( out ) );
			assertEquals( "<h1>Our site</h1><p>Latest news</p>", out.toString() );
		} finally {
			// Removal and the reset run even if rendering fails, so later tests see the default
			// content dir and no leftover documents.
			site.remove();
			web.remove();
			page.remove();
			layout.remove();
			config.setContentBaseDir( "cms" );
			app.logout();
		}
	}

	/**
	 * Creates a document of the given type in the Default datastore, sets its Id, then applies
	 * values two at a time as name and value, and asserts that the save succeeded. An odd count of
	 * values throws ArrayIndexOutOfBoundsException at the last name.
	 */
	static Document save( UserApplication app, String type, String id, String... values ) throws Exception {
		Document document = app.create( "Default", type );
		document.setValue( "Id", id );
		for( int i = 0; i < values.length; i += 2 )
			document.setValue( values[ i ], values[ i + 1 ] );
		assertTrue( document.save( true ) );
		return document;
	}

}
