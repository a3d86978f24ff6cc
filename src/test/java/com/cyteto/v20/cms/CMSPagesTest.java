/*
 * Drives CMS pages end to end. The test saves a Layout, two Pages, a Web and a Site in the Default
 * datastore, then starts Jetty with a login servlet and the CMS servlet in one session-enabled
 * context. Through one ClientSession it logs su in and fetches the start page, a typed page and an
 * unknown page. Finally it publishes the site as static files. The news template is written under
 * the application's cms/ directory, where the published output is read from as well. Documents are
 * removed and the user is logged out in finally.
 */
package com.cyteto.v20.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.ClientSession;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.cms.servlet.CMSServlet;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * Pages of a site through /startCMS on a session that su logged in to (behind the licence check):
 * the layout's templates lie in the application directory's content base dir (cms/), where the
 * site is published too.
 */
public class CMSPagesTest {

	/** Logs in with the request's login parameters. */
	public static class LoginServlet extends HttpServlet {
		@Override
		protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException {
			// Hands the request, with the login parameters carried in its URL, to
			// WebBasedApplication.login; the servlet itself writes nothing to the response.
			WebBasedApplication.login( WebBasedApplication.createRequestInformation( null, req, res, null ), false, null, new Value( false ) );
		}
	}

	/**
	 * One instance per test object, so the login call and the page calls below go through the same
	 * ClientSession.
	 */
	private ClientSession session = new ClientSession();

	@Test
	public void pagesFromApplicationLayoutsAndUnknownPage() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		String id = "cms" + System.nanoTime();
		// Only the template for page type news is written; the home page has no PageType, so this
		// mapping does not cover it.
		FileUtils.write( new File( Fullname.fullname( "cms/layouts/news.vm" ) ), "<p>News: $page.title</p>", StandardCharsets.UTF_8 );
		Document layout = CMSJobTest.save( app, "Layout", id, "TemplatesDir", "layouts", "DefaultTemplateName", "default.vm", "StaticContentDir", "layouts" );
		layout.collectionValue( "TemplateMappings" ).add( new Value( "news=news.vm" ) );
		assertTrue( layout.save( true ) );
		// The pages get the Ids id+h and id+n, so they share the base Id with the web and the site
		// and can still be told apart.
		Document home = CMSJobTest.save( app, "Page", id + "h", "Name", "home", "Title", "Welcome" );
		Document news = CMSJobTest.save( app, "Page", id + "n", "Title", "Latest news", "PageType", "news" );
		Document web = CMSJobTest.save( app, "Web", id, "Name", id );
		// The save helper takes only string values, so links are set afterwards and the document
		// is saved again, as with the site below.
		web.set( "StartPage", new Value( home.createDocumentLink() ) );
		assertTrue( web.save( true ) );
		Document site = CMSJobTest.save( app, "Site", id, "Name", "Our site" );
		site.set( "Web", new Value( web.createDocumentLink() ) );
		site.set( "Layout", new Value( layout.createDocumentLink() ) );
		assertTrue( site.save( true ) );
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server( 0 );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( LoginServlet.class, "/login" );
		context.addServlet( CMSServlet.class, "/startCMS" );
		jetty.setHandler( context );
		jetty.start();
		try {
			String base = "http://localhost:" + ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort() + "/projectile/";
			// Logs in as su on client 0 through LoginServlet; the page requests that follow go
			// through the same ClientSession.
			session.get( base + "login?login=su&password=su&clientId=0&gui=4" );
			String page = session.get( base + "startCMS?s=s" + id + "&p=s" + id + "h" );
			// The home page is checked by fragments only, and the page itself is the failure
			// message, so a mismatch shows what was served.
			assertTrue( page, page.contains( "<title>Our site: Welcome</title>" ) && page.contains( "<h1>Welcome</h1>" ) );
			// The news page is exactly its mapped template, with $page.title filled in.
			assertEquals( "<p>News: Latest news</p>", session.get( base + "startCMS?s=s" + id + "&p=s" + id + "n" ) );
			// The suffix x matches no saved page, and the reply starts with the velocity error
			// text, which names the page as null.
			page = session.get( base + "startCMS?s=s" + id + "&p=s" + id + "x" );
			assertTrue( page, page.startsWith( "Error setting up velocity for page 'null'" ) );
			CMSManager cms = app.getComponentOfType( CMSManager.class );
			// The published start page is expected at cms/public/<id>_Our_site/index.html, which
			// holds the site name with its space as an underscore.
			cms.getSitePublishher().publish( cms.getSite( "s" + id ) );
			page = FileUtils.readFileToString( new File( Fullname.fullname( "cms/public/" + id + "_Our_site/index.html" ) ), StandardCharsets.UTF_8 );
			assertTrue( page, page.contains( "<h1>Welcome</h1>" ) );
		} finally {
			// Jetty stops first; the documents are then removed in the reverse order of their
			// creation.
			jetty.stop();
			site.remove();
			web.remove();
			news.remove();
			home.remove();
			layout.remove();
			app.logout();
		}
	}

}
