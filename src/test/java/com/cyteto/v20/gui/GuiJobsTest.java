/*
 * Drives the gui 4 and gui 5 front ends over HTTP against a started server: a Jetty on a free port
 * maps ApplicationServlet, AjaxServlet, FileServlet and Servlet below /projectile. Gui 4 tests
 * find generated input names such as Id_…act.Save in each answered page with regular expressions
 * and post them back through the shared ClientSession, so each step builds on the page before. Gui
 * 5 tests send gui=5 and read JSON. ApplicationServlet.last lets tests inspect the answering
 * application directly, and tests that change shared configuration, such as template properties or
 * DefaultListConfig, undo it in finally.
 */
package com.cyteto.v20.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.SystemOut;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.ajax.AjaxServlet;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ClientSession;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.fulltext.lucene.CreateIndex;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.Servlet;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageImpl;
import com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageLink;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.DefaultListConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.views.GenericView;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueConfig;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueLevel;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueView;
import com.cyteto.v20.gui.portal.PortalManager;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.gui.InfoMarketController;
import com.cyteto.v20.infomarket.gui.InfoNodeView;
import com.cyteto.v20.infomarket.gui.KeyWordView;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.userpref.PersonalSettings;
import com.cyteto.v20.util.DateTime;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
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
	/**
	 * Holds the client side of the login; login() and the gui 5 tests replace it, so they start
	 * from a fresh session.
	 */
	private static ClientSession session = new ClientSession();

	/** Logs in with the request's login parameters, opens what "open" asks for, then lets the application answer. */
	public static class ApplicationServlet extends HttpServlet {
		/**
		 * Created on the first gui 4 request and kept for all later ones; static, so every
		 * ApplicationServlet instance shares it.
		 */
		private static Servlet servlet;
		/** The application that answered last. */
		static WebBasedApplication last;

		@Override
		protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException {
			try {
				// An application registered in the HTTP session by an earlier request answers
				// again.
				WebBasedApplication application = WebBasedApplication.getInstance( req.getSession(), null );
				// Only a request with a gui parameter logs in here, with the request's own login
				// parameters.
				if( application == null && req.getParameter( "gui" ) != null )
					application = WebBasedApplication.login(
						WebBasedApplication.createRequestInformation( null, req, res, null ), false, null, new Value( false ) );
				// Still no application: a gui 4 ServletApplication is built and registered in the
				// session, so the next request finds it at the session lookup.
				if( application == null ) {
					if( servlet == null ) {
						servlet = new Servlet();
						servlet.init( getServletConfig() );
					}
					application = new ServletApplication( req, res, servlet, GuiLevel.FOUR );
					application.registerInSession( req.getSession() );
				}
				last = application;
				// Gui 5 applications answer through Gui5Servlet, and the open parameter and work
				// are skipped for them.
				if( application instanceof Gui5Application ) {
					new Gui5Servlet().doPost( req, res, req.getSession(), (Gui5Application)application );
					return;
				}
				String open = req.getParameter( "open" );
				// A value starting with ^ is opened as a document link; any other is parsed as a
				// query, such as "Rights.User : Login STARTS_WITH \"x\" SORT Login", and its
				// result shown.
				if( open != null && open.startsWith( "^" ) )
					application.show( application.getDocument( new DocumentLink( open ) ) );
				else if( open != null )
					application.show( application.perform( QueryManager.parse( open, application, false ) ) );
				// Any application reaching this line is handed on as a ServletApplication.
				work( (ServletApplication)application, req, res );
			} catch( Exception ex ) {
				// Any failure is rethrown as an IOException, a checked type that service declares.
				throw new IOException( ex );
			}
		}
	}

	/** Lets the application answer the request inside its HTTP and server transactions, as the Servlet does. */
	public static void work( ServletApplication application, HttpServletRequest req, HttpServletResponse res ) throws Exception {
		// The HTTP transaction opens before the server transaction; finally ends them application
		// first, also when work throws.
		application.startHttpTransaction();
		Server.getServer().startTransaction( application );
		try {
			application.work( req, res );
		} finally {
			application.endTransaction();
			Server.getServer().endTransaction( application );
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		// the first step on a fresh database: su's group with the creatable types, as the README runs it
		new UserApplication( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ) ).performAction( "bshfile:CreateCreatorsGroup.java" );
		// Port 0 lets Jetty pick a free port, read back later from the first connector.
		jetty = new org.eclipse.jetty.server.Server( 0 );
		// SESSIONS gives each client an HTTP session, which all four servlets of the context see.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( ApplicationServlet.class, "/start" );
		// Ajax calls reach the same session as /start, so cmd=lastactions and cmd=submitAction act
		// on the application the pages use.
		context.addServlet( AjaxServlet.class, "/ajax" );
		// FileServlet answers the startFile links of generated reports and charts.
		context.addServlet( FileServlet.class, "/startFile" );
		context.addServlet( Servlet.class, "/servlet" );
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
		return session.get( "http://localhost:" + port + "/projectile/" + servlet + "?" + query );
	}

	private static String enc( String text ) throws IOException {
		return URLEncoder.encode( text, "UTF-8" );
	}

	/** The name of the first input whose name matches the pattern, e.g. "Id_\\w+\\.act\\.Save". */
	private static String input( String html, String pattern ) {
		// (?i:name) matches both name= and NAME=; with no match the assertion fails with the
		// pattern and the whole page, and group 1 is the name as the page spells it.
		Matcher matcher = Pattern.compile( "(?i:name)=\"(" + pattern + ")\"" ).matcher( html );
		assertTrue( pattern + " in " + html, matcher.find() );
		return matcher.group( 1 );
	}

	private static String href( String html, String action ) {
		// The captured part, up to =0, can be passed to get as it stands; action is itself a
		// pattern, so callers may add a lookahead to pick one row's link.
		Matcher matcher = Pattern.compile( "href=\"[^\"?]*\\?(Id_\\w+\\.act\\." + action + "=0)\"" ).matcher( html );
		assertTrue( action + " in " + html, matcher.find() );
		return matcher.group( 1 );
	}

	/** The value of the option with the caption in the select field whose name matches the pattern. */
	private static String option( String html, String select, String caption ) {
		// Walks lazily from the select's name through the options whose text differs, to the first
		// option whose text is exactly the caption; caption is quoted but select is a pattern, and
		// the value attribute must follow <option directly.
		Matcher matcher = Pattern.compile( "name=\"" + select + "\"[^>]*>(?:\\s*<option[^>]*>[^<]*</option>)*?\\s*<option value=\"([^\"]*)\"[^>]*>" + Pattern.quote( caption ) + "</option>" ).matcher( html );
		assertTrue( caption + " in " + html, matcher.find() );
		return matcher.group( 1 );
	}

	private static String login() throws IOException {
		return login( "su" );
	}

	/** Logs in the user whose password is his login. */
	private static String login( String login ) throws IOException {
		// A new ClientSession drops the previous login; the empty request comes first, then the
		// login, whose answer is returned.
		session = new ClientSession();
		get( "" );
		return get( "login=" + login + "&password=" + login );
	}

	/** The new document of the type with the caption, created with the navigation bar's create control of the page. */
	private static String create( String html, String caption ) throws IOException {
		// The creatableType select names the type, its option with the caption picks it, and the
		// createDocument input posted as New submits.
		String type = input( html, "[^\"]*creatableType" );
		return get( enc( type ) + "=" + enc( option( html, type, caption ) ) + "&" + enc( input( html, "[^\"]*createDocument" ) ) + "=New" );
	}

	public static Document saveUser( String login ) throws Exception {
		// Saved straight on the server; the assertion fails the test if the datastore refuses it.
		Document user = Server.getServer().create( "Rights", "User" );
		user.setValue( "Login", login );
		user.setValue( "Name", login );
		assertTrue( user.save( true ) );
		return user;
	}

	private static Document savePage( String id ) throws Exception {
		Document page = Server.getServer().create( "Default", "Page" );
		page.setValue( "Id", id );
		page.setValue( "Name", id );
		assertTrue( page.save( true ) );
		return page;
	}

	private static String openUsers( String prefix ) throws IOException {
		// Not starting with ^, so ApplicationServlet parses it as a query and shows the sorted
		// list.
		return get( "open=" + enc( "Rights.User : Login STARTS_WITH \"" + prefix + "\" SORT Login" ) );
	}

	@Test
	public void loginFormLogsSuInAndRefusesAWrongPassword() throws Exception {
		session = new ClientSession();
		String form = get( "" );
		assertTrue( form, form.contains( "name=\"login\"" ) && form.contains( "name=\"password\"" ) );
		// Each label must stand before its input, with only white space between them.
		assertTrue( form, Pattern.compile( "Login\\s*<input[^>]*name=\"login\"" ).matcher( form ).find() );
		assertTrue( form, Pattern.compile( "Password\\s*<input[^>]*name=\"password\"" ).matcher( form ).find() );
		String refused = get( "login=su&password=wrong" );
		// The refused form keeps su as the login value.
		assertTrue( refused, refused.contains( "name=\"password\"" ) && refused.contains( "value=\"su\"" ) );
		assertTrue( refused, refused.contains( "Wrong password, please try again" ) );
		// bsmform marks the page of a logged-in user, so it must be missing here and present after
		// the right password.
		assertFalse( refused, refused.contains( "bsmform" ) );
		String intro = get( "login=su&password=su" );
		assertTrue( intro, intro.contains( "<form name=\"bsmform\"" ) && intro.contains( "Welcome, Superuser" ) );
	}

	@Test
	public void listOfTwoDocumentsSortsPagesAndOpensAnEntry() throws Exception {
		String prefix = "list" + System.nanoTime();
		String a = saveUser( prefix + "a" ).stringValue( "Id" ), b = saveUser( prefix + "b" ).stringValue( "Id" );
		login();
		String list = openUsers( prefix );
		// The contains check matters because indexOf gives -1 for a missing a, which would also be
		// smaller than b's position.
		assertTrue( list, list.indexOf( ">" + a + "</a>" ) < list.indexOf( ">" + b + "</a>" ) && list.contains( ">" + a + "</a>" ) );
		// A Next link means the list has more than one page.
		assertTrue( list, list.contains( "<table class=\"list\" id=\"" ) && href( list, "Next" ) != null );
		assertTrue( list, list.contains( "<b>Windows</b>" ) && list.contains( "value=\"Invert selection\"" ) );
		// The first column is sorted descending, the next page opened and its Navigate_2 link
		// followed; that entry must be the b user.
		String paged = get( href( get( href( list, "SortDesc_0" ) ), "Next" ) );
		String open = get( href( paged, "Navigate_2" ) );
		assertTrue( open, open.contains( "value=\"" + prefix + "b\"" ) );
	}

	@Test
	public void documentIsEditedAndSavedWithTheToolbarsSave() throws Exception {
		Document user = saveUser( "edit" + System.nanoTime() );
		login();
		String document = get( "open=" + enc( new DocumentLink( user ).toString() ) );
		// The field and Save inputs are found in the opened page and posted together in one
		// request.
		String save = input( document, "Id_\\w+\\.act\\.Save" );
		get( enc( input( document, "Id_\\w+\\.Field\\.\\w+\\.Description" ) ) + "=edited&" + enc( save ) + "=1" );
		// Read back from the datastore, so the value checked is the one saved.
		assertEquals( "edited", Server.getServer().getDocument( new DocumentLink( user ), true ).stringValue( "Description" ) );
	}

	@Test
	public void aNumberFollowedByALetterIsNotSavedAsTheNumber() throws Exception {
		Document employee = Server.getServer().create( "Default", "Employee" );
		employee.setValue( "Name", "number" + System.nanoTime() );
		assertTrue( employee.save( true ) );
		login();
		String document = get( "open=" + enc( new DocumentLink( employee ).toString() ) );
		get( enc( input( document, "Id_\\w+\\.Field\\.\\w*\\.ImportSizeLimit" ) ) + "=12x&" + enc( input( document, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		// 12x was posted into ImportSizeLimit; the saved value must be null, not 12.
		Value limit = Server.getServer().getDocument( new DocumentLink( employee ), true ).getValue( "ImportSizeLimit" );
		assertTrue( "saved as " + limit, limit.isNull() );
	}

	@Test
	public void anImageButtonsCoordinatesBesideTheToolbarsSaveLeaveTheSaveWorking() throws Exception {
		Document user = saveUser( "image" + System.nanoTime() );
		login();
		String document = get( "open=" + enc( new DocumentLink( user ).toString() ) );
		String save = input( document, "Id_\\w+\\.act\\.Save" );
		// an image input named "go" posts go.x and go.y, whose dot comes before a tag id could end
		get( "go.x=4&go.y=7&" + enc( input( document, "Id_\\w+\\.Field\\.\\w+\\.Description" ) ) + "=imaged&" + enc( save ) + "=1" );
		assertEquals( "imaged", Server.getServer().getDocument( new DocumentLink( user ), true ).stringValue( "Description" ) );
	}

	@Test
	public void documentIsDeletedWithTheToolbarsDelete() throws Exception {
		Document user = saveUser( "delete" + System.nanoTime() );
		login();
		String document = get( "open=" + enc( new DocumentLink( user ).toString() ) );
		// Delete answers a confirmation page; its Ok button, whose pattern includes =Ok, carries
		// out the deletion.
		String confirm = get( enc( input( document, "Id_\\w+\\.act\\.Delete" ) ) + "=1" );
		String reply = get( enc( input( confirm, "Id_\\w+\\.Button=Ok" ) ) + "=Ok" );
		try {
			// A DataNotFoundException on reload is the passing case; a document still found fails
			// with the reply page.
			Server.getServer().getDocument( new DocumentLink( user ), true );
			fail( "not deleted: " + reply );
		} catch( DataNotFoundException ex ) {
			// gone
		}
	}

	@Test
	public void linkFieldRendersAndPostsBackAPastedDocument() throws Exception {
		Document parent = savePage( "parent" + System.nanoTime() ), page = savePage( "page" + System.nanoTime() );
		login();
		// The parent page is listed alone, then ticked and copied to the clipboard by the next
		// request.
		String list = get( "open=" + enc( "Default.Page : Id = \"" + parent.stringValue( "Id" ) + "\"" ) );
		get( enc( input( list, "Id_\\w+\\.val\\.Check_1" ) ) + "=1&" + enc( input( list, "Id_\\w+\\.act\\.Copy" ) ) + "=1" );
		String document = get( "open=" + enc( new DocumentLink( page ).toString() ) );
		// Paste is an image input, posted as its .x coordinate; the answer must show the parent's
		// Id and offer Clear.
		document = get( enc( input( document, "Id_\\w+\\.Paste" ) ) + ".x=1" );
		assertTrue( document, document.contains( parent.stringValue( "Id" ) ) && input( document, "Id_\\w+\\.Clear" ) != null );
		get( enc( input( document, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		// The saved ParentPage must be the link of the copied parent.
		assertEquals( new DocumentLink( parent ), Server.getServer().getDocument( new DocumentLink( page ), true ).documentLinkValue( "ParentPage" ) );
	}

	@Test
	public void linkFieldKeepsPasteAndNewInGui4AfterGui5OpenedItsType() throws Exception {
		Document page = savePage( "gui5" + System.nanoTime() );
		session = new ClientSession();
		// The page is first opened in a gui 5 session; the gui 4 form opened afterwards must still
		// offer Paste and New on its link field.
		String gui5 = get( "login=su&password=su&clientId=0&gui=5&action=show&ref=" + enc( new DocumentLink( page ).toString() ) );
		assertTrue( gui5, gui5.contains( "\"ParentPage\"" ) );
		login();
		String document = get( "open=" + enc( new DocumentLink( page ).toString() ) );
		assertTrue( document, input( document, "Id_\\w+\\.Paste" ) != null && input( document, "Id_\\w+\\.New" ) != null );
	}

	@Test
	public void logoutShowsTheLoginPageAgain() throws Exception {
		login();
		// Both ways out must return the login form: the Logout command here and the menu's logoff
		// entry below.
		String loggedOut = get( "cmd=Logout" );
		assertTrue( loggedOut, loggedOut.contains( "name=\"password\"" ) && !loggedOut.contains( "bsmform" ) );
		String again = get( "login=su&password=su" );
		assertTrue( again, again.contains( "Welcome, Superuser" ) );
		String menuLogout = get( enc( input( again, "Id_\\w+\\.act\\.MenuSelect_logoff" ) ) + "=1" );
		assertTrue( menuLogout, menuLogout.contains( "name=\"password\"" ) && !menuLogout.contains( "bsmform" ) );
	}

	@Test
	public void aLastActionsEntryOpensTheEntryClicked() throws Exception {
		Document first = saveUser( "last" + System.nanoTime() ), second = saveUser( "last" + System.nanoTime() );
		login();
		get( "open=" + enc( new DocumentLink( first ).toString() ) );
		get( "open=" + enc( new DocumentLink( second ).toString() ) );
		// Rows of the ajax last-actions list; the row at index 1 must be the opening of the first
		// user.
		JSONArray rows = new JSONObject( get( "ajax", "cmd=lastactions" ) ).getJSONArray( "rows" );
		assertEquals( rows.toString(), "Open User " + first.stringValue( "Id" ), rows.getJSONObject( 1 ).getString( "_caption" ) );
		// Posting northbar_lastaction_ with the row's _index reopens that entry.
		String opened = get( "northbar_lastaction_" + rows.getJSONObject( 1 ).getInt( "_index" ) + "=1" );
		assertTrue( opened, opened.contains( "value=\"" + first.stringValue( "Login" ) + "\"" ) );
	}

	@Test
	public void settingTheDefaultIntroTabKeepsTheSessionsTransactionsOneAtATime() throws Exception {
		login();
		get( "ajax", "cmd=setDefaultIntroTab" );
		WebBasedApplication application = ApplicationServlet.last;
		// The test thread holds a transaction while a second thread tries to start one; if the
		// second finishes within two seconds the two ran side by side.
		application.startTransaction( "first" );
		Thread second = new Thread( () -> { application.startTransaction( "second" ); application.endTransaction(); } );
		second.start();
		second.join( 2000 );
		boolean together = !second.isAlive();
		// Ending the first transaction lets a waiting second thread finish, so the join after it
		// returns.
		application.endTransaction();
		second.join();
		assertFalse( "a second transaction ran beside the first", together );
	}

	@Test
	public void anAjaxSubmitActionRunsTheAdminCommandTypedBefore() throws Exception {
		String intro = login();
		get( enc( input( intro, "Id_\\w+\\.AdminCommand" ) ) + "=" + enc( "DS Rights" ) );
		get( "ajax", "cmd=submitAction&submitAction=" + enc( input( intro, "Id_\\w+\\.OK" ) ) );
		assertEquals( "Rights", ApplicationServlet.last.getCurrentDatastore().getName() );
	}

	@Test
	public void aPageLinkIsDisabledWhereTheAclDisablesItsKey() throws Exception {
		// The proxy answers false to every call made on it, so each key the link asks about is
		// refused.
		AccessControlList denying = (AccessControlList)Proxy.newProxyInstance( AccessControlList.class.getClassLoader(), new Class[] { AccessControlList.class }, ( proxy, method, args ) -> false );
		LocalizedString title = new LocalizedString( "System", "Linked" );
		// A page link checked against that list must report itself disabled.
		assertFalse( new GridPageLink( null, title, new GridPageImpl( title ) ).isEnabled( denying ) );
	}

	@Test
	public void aSecondHelpSearchShowsItsOwnResult() throws Exception {
		// Two HTML pages are indexed into the help's lucene-index below the WAP directory; the
		// source folder is deleted once the index is built.
		File pages = Files.createTempDirectory( "help" ).toFile();
		FileUtils.writeStringToFile( new File( pages, "alpha.html" ), "<html><title>Alpha page</title>alpha</html>", StandardCharsets.UTF_8 );
		FileUtils.writeStringToFile( new File( pages, "beta.html" ), "<html><title>Beta page</title>beta</html>", StandardCharsets.UTF_8 );
		String wapDir = SystemConfig.getInstance().getWAPDir();
		CreateIndex.create( Fullname.fullname( wapDir + "/doc/lucene-index" ), pages, pages.getPath(), ".html", new ArrayList<String>() );
		FileUtils.deleteDirectory( pages );
		login();
		// The second search must show only its own hit, not the first search's result.
		String first = get( "northbar_helpSearch=1&phid-northbar_keyword=alpha" );
		assertTrue( first, first.contains( "Alpha page" ) );
		String second = get( "northbar_helpSearch=1&phid-northbar_keyword=beta" );
		assertTrue( second, second.contains( "Beta page" ) && !second.contains( "Alpha page" ) );
	}

	@Test
	public void reportSelectionRunsAReportInTheChosenFormat() throws Exception {
		String prefix = "rep" + System.nanoTime();
		String a = saveUser( prefix + "a" ).stringValue( "Id" ), b = saveUser( prefix + "b" ).stringValue( "Id" );
		login();
		// The Report action of a list of two users opens the report selection.
		String selection = get( enc( input( openUsers( prefix ), "Id_\\w+\\.act\\.Report" ) ) + "=1" );
		String definition = "Id_\\w+\\.Field\\.0\\.ReportDefinition_0", format = "Id_\\w+\\.Field\\.0\\.OutputFormat_0";
		// The selection takes the definition [MinimalReport] and format XML; the +3+1 button is an
		// image input, posted with .x.
		String report = get( enc( input( selection, definition ) ) + "=" + option( selection, definition, "[MinimalReport]" )
			+ "&" + enc( input( selection, format ) ) + "=" + option( selection, format, "XML" )
			+ "&" + enc( input( selection, "Id_\\w+\\.Button=\\+3\\+1__EntriesTable_" ) ) + ".x=1" );
		// The answer links the generated file through startFile; group 1 is the query of that
		// link.
		Matcher file = Pattern.compile( "startFile\\?(f=[^\"]*\\.xml)\"" ).matcher( report );
		assertTrue( report, file.find() );
		// $ in the file parameter is sent percent-encoded as %24.
		String xml = get( "startFile", file.group( 1 ).replace( "$", "%24" ) );
		// The XML file must list both users' ids.
		assertTrue( xml, xml.startsWith( "<?xml" ) && xml.contains( ">" + a + "<" ) && xml.contains( ">" + b + "<" ) );
	}

	@Test
	public void designerSavesAReportWithTwoColumnsThatThenPrintsThem() throws Exception {
		String prefix = "des" + System.nanoTime();
		saveUser( prefix + "a" );
		login();
		String selection = get( enc( input( openUsers( prefix ), "Id_\\w+\\.act\\.Report" ) ) + "=1" );
		// The +4+1 button of the selection opens the report designer.
		String designer = get( enc( input( selection, "Id_\\w+\\.Button=\\+4\\+1__EntriesTable_" ) ) + ".x=1" );
		StringBuilder post = new StringBuilder( enc( input( designer, "Id_\\w+\\.Field\\.Common\\.Name" ) ) + "=" + prefix );
		// Every column select of the designer is posted: column 0 gets Login, column 1 Name, and
		// any further one BSMINDEX_-1.
		Matcher columns = Pattern.compile( "name=\"(Id_\\w+\\.Field\\.Common\\.FieldName_(\\d+))\"" ).matcher( designer );
		while( columns.find() ) {
			String field = columns.group( 2 ).equals( "0" ) ? "Login" : columns.group( 2 ).equals( "1" ) ? "Name" : null;
			post.append( "&" + enc( columns.group( 1 ) ) + "=" + ( field == null ? "BSMINDEX_-1" : option( designer, columns.group( 1 ), field ) ) );
		}
		// SaveAndClose returns to the selection, where the report is then offered under the prefix
		// as its name.
		selection = get( post + "&" + enc( input( designer, "Id_\\w+\\.act\\.SaveAndClose" ) ) + "=1" );
		String definition = "Id_\\w+\\.Field\\.0\\.ReportDefinition_0", format = "Id_\\w+\\.Field\\.0\\.OutputFormat_0";
		String report = get( enc( input( selection, definition ) ) + "=" + option( selection, definition, prefix )
			+ "&" + enc( input( selection, format ) ) + "=" + option( selection, format, "HTML" )
			+ "&" + enc( input( selection, "Id_\\w+\\.Button=\\+3\\+1__EntriesTable_" ) ) + ".x=1" );
		// The HTML report must show both column headers and the user's login.
		assertTrue( report, report.contains( ">Login</font>" ) && report.contains( ">Name</font>" ) && report.contains( ">" + prefix + "a</font>" ) );
	}

	@Test
	public void servletShowsTheLoginPageOfGui5() throws Exception {
		session = new ClientSession();
		// Servlet answers cmd=login2 with a login form that posts login2 back.
		String form = get( "servlet", "cmd=login2" );
		assertTrue( form, form.contains( "name=\"login\"" ) && form.contains( "name=\"password\"" ) && form.contains( "value=\"login2\"" ) );
	}

	@Test
	public void servletDumpsTheStackOnlyForALoggedInAdministrator() throws Exception {
		session = new ClientSession();
		// Without a login the stack dump page must not appear.
		String anonymous = get( "servlet", "cmd=dumpstack" );
		assertFalse( anonymous, anonymous.contains( "dumpstack</title>" ) );
		login();
		// login() signed su in through /start; the same session reaches Servlet, which then shows
		// the dump.
		String dump = get( "servlet", "cmd=dumpstack" );
		assertTrue( dump, dump.contains( "dumpstack</title>" ) );
	}

	@Test
	public void gui5ApplicationAnswersWithTheJsonOfAView() throws Exception {
		session = new ClientSession();
		// The first Rights User found is the document opened by its link below.
		CollectionDocument users = Server.getServer().perform( Query.create( false, "User" ), "Rights" );
		String ref = new DocumentLink( users.getDocument( 0 ) ).toString();
		JSONObject intro = new JSONObject( get( "login=su&password=su&clientId=0&gui=5&action=show&ref=Intro" ) );
		assertFalse( intro.toString(), intro.has( "problems" ) );
		assertTrue( intro.toString(), intro.getJSONObject( "values" ).has( "Intro" ) );
		// With a gui 5 application in the session, an empty request answers the main page with its
		// initData element.
		String main = get( "" );
		assertTrue( main, main.contains( "Superuser" ) && main.contains( "id=\"initData\"" ) );
		JSONObject document = new JSONObject( get( "action=show&ref=" + URLEncoder.encode( ref, "UTF-8" ) ) );
		assertFalse( document.toString(), document.has( "problems" ) );
		// A document view's values are keyed by the document's ref; one of them must hold su.
		assertTrue( document.toString(), document.getJSONObject( "values" ).getJSONArray( ref ).toString().contains( "\"v\":\"su\"" ) );
	}

	/** The answer of gui 5 to the action with the JSON body. */
	private static JSONObject post( String action, String json ) throws Exception {
		int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
		// A request body makes the call a POST to start with the action parameter.
		return new JSONObject( session.request( "http://localhost:" + port + "/projectile/start?action=" + action, json ) );
	}

	@Test
	public void gui5CommitsValuesWithAnEmptySelectionsObject() throws Exception {
		session = new ClientSession();
		get( "login=su&password=su&clientId=0&gui=5&action=show&ref=Intro" );
		// An empty selections object next to the values must not produce problems.
		JSONObject committed = post( "commit", "{\"values\":{\"Intro\":[]},\"selections\":{}}" );
		assertFalse( committed.toString(), committed.has( "problems" ) );
	}

	@Test
	public void gui5SearchSendsItsPatternAmongTheRecentSearches() throws Exception {
		session = new ClientSession();
		String pattern = "recent" + System.nanoTime();
		get( "login=su&password=su&clientId=0&gui=5&action=show&ref=Intro" );
		JSONObject found = post( "find", "{\"Pattern\":\"" + pattern + "\"}" );
		assertTrue( found.toString(), found.getJSONObject( "values" ).getJSONArray( "Find" ).toString().contains( pattern ) );
	}

	/** The Click (Plus or SimpleCheckbox) input in the menu pane's row of the entry with the caption. */
	public static String menuEntry( String html, String action, String caption ) {
		// The caption's span locates the row: the search runs from the last <TR> before it up to
		// the span, so an input of an earlier row is not taken.
		int end = html.indexOf( ">" + caption + "</span>" );
		assertTrue( caption + " in " + html, end != -1 );
		// An optional =digits ending is kept as part of the captured name.
		Matcher matcher = Pattern.compile( "NAME=\"(Id_\\w+\\." + action + "(?:=\\d+)?)\"" ).matcher( html.substring( html.lastIndexOf( "<TR>", end ), end ) );
		assertTrue( action + " " + caption + " in " + html, matcher.find() );
		return matcher.group( 1 );
	}

	@Test
	public void menuPaneOpensTheWorkflowAdminAndTheEventLog() throws Exception {
		String intro = login();
		assertTrue( intro, intro.contains( ">Administration</span>" ) );
		// Plus expands the No ballots entry of the menu pane; Admin in the expanded pane opens the
		// workflow administration.
		String workflow = get( enc( menuEntry( intro, "Plus", "No ballots" ) ) + ".x=1" );
		String admin = get( enc( menuEntry( workflow, "Click", "Admin" ) ) + ".x=1" );
		assertTrue( admin, admin.contains( ">Workflows</TD>" ) && admin.contains( ">Approval</TD>" ) && admin.contains( ">Instances</TD>" ) );
		String log = get( enc( menuEntry( admin, "Click", "EventLog" ) ) + ".x=1" );
		// The Type column header must carry a SortAsc link and come before the State header.
		assertTrue( log, Pattern.compile( ">Type <a[^>]*SortAsc_\\d+=0\">.*>State <a", Pattern.DOTALL ).matcher( log ).find() );
	}

	@Test
	public void browseViewsOfferUpOnlyWhereThereIsAStepUp() throws Exception {
		// Browse opens the file view at its top level, which must offer no Up.
		String file = get( enc( input( login(), "Id_\\w+\\.act\\.Browse" ) ) + "=..." );
		assertTrue( file, file.contains( "BrowseSelect_logoff" ) && !file.contains( ".act.Up\"" ) );
		String admin = get( enc( input( file, "northbar_ribbon_key_Administration[^\"]*" ) ) + "=Administration" );
		String acl = get( enc( input( admin, "Id_\\w+\\.act\\.BrowseSelect_ACL" ) ) + "=ACL" );
		// From ACL below Administration, Up must lead back to a top level listing SystemManagement
		// and again offering no Up.
		String top = get( enc( input( acl, "Id_\\w+\\.act\\.Up" ) ) + "=.." );
		assertTrue( top, top.contains( "BrowseSelect_SystemManagement" ) && !top.contains( ".act.Up\"" ) );
	}

	@Test
	public void menuPaneOpensTheQueryManagerAndTheAreasTheCmsArea() throws Exception {
		String queries = get( enc( menuEntry( login(), "Click", "Query Manager" ) ) + ".x=1" );
		// The area select must show Query Manager as value 1, and after switching to the CMS
		// ribbon, CMS as value 2.
		assertTrue( queries, queries.contains( ">Latest queries</TD>" ) && queries.contains( "<option value=\"1\">Query Manager</option>" ) );
		String cms = get( enc( input( queries, "northbar_ribbon_key_cmsarea[^\"]*" ) ) + "=CMS" );
		assertTrue( cms, cms.contains( "BrowseSelect_sites\" value=\"AllSites\"" ) && cms.contains( "<option value=\"2\">CMS</option>" ) );
	}

	@Test
	public void aSaveRefusedByTheDatabaseShowsItsMessage() throws Exception {
		// A Page created with the navigation bar is saved with only its Name set.
		String page = create( login(), "Page" );
		String refused = get( enc( input( page, "Id_\\w+\\.Field\\.\\w+\\.Name" ) ) + "=noKey&" + enc( input( page, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		// The database's duplicate key message must appear inside the viewDialog element.
		assertTrue( refused, Pattern.compile( "class=\"viewDialog\">.*Document with the same key is already stored in the datastore", Pattern.DOTALL ).matcher( refused ).find() );
	}

	@Test
	public void suCreatesAPageAndASiteWithTheNavigationBarsCreate() throws Exception {
		// html is replaced by each save's answer, so the second create uses the page shown after
		// the first save.
		String id = "new" + System.nanoTime(), html = login();
		for( String type : new String[] { "Page", "Site" } ) {
			String document = create( html, type );
			html = get( enc( input( document, "Id_\\w+\\.Field\\.\\w+\\.Id" ) ) + "=" + id + "&" + enc( input( document, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
			// Page and Site share the id; each is read back by a link built from datastore, type
			// and id.
			assertEquals( type, Server.getServer().getDocument( new DocumentLink( "Default", type, new Value( id ) ), true ).getType() );
		}
	}

	@Test
	public void aUserWhoseGroupAllowsPageAloneIsOfferedPageAlone() throws Exception {
		String tag = "alone" + System.nanoTime();
		Document user = Server.getServer().create( "Rights", "User" ), group = Server.getServer().create( "Rights", "Group" );
		// Login, Name and Password all get the tag, so login( tag ) can sign this user in.
		for( String field : new String[] { "Login", "Name", "Password" } )
			user.setValue( field, tag );
		user.setValue( "Active", true );
		assertTrue( user.save( true ) );
		group.setValue( "Name", tag );
		ValueList types = new ValueList(), users = new ValueList();
		types.add( "Page" );
		users.add( new DocumentLink( user ) );
		group.setValue( "CreatableDocuments", types );
		// The group lets its one user create Page documents alone.
		group.setValue( "Users", users );
		assertTrue( group.save( true ) );
		String intro = login( tag );
		// The creatable type select of the intro must hold exactly one option, for Page.
		Matcher offered = Pattern.compile( "name=\"" + input( intro, "[^\"]*creatableType" ) + "\">(.*?)</select>" ).matcher( intro );
		assertTrue( intro, offered.find() );
		assertEquals( "<option value=\"Page\">Page</option>", offered.group( 1 ) );
	}

	@Test
	public void administrationCommandAndScriptInterpreterAnswer() throws Exception {
		String intro = login();
		String dialog = get( enc( input( intro, "Id_\\w+\\.act\\.MenuSelect_administrationcommand" ) ) + "=1" );
		// ? (sent as %3F) asks the administration command for its help, expected to show the
		// heading Administrator-Kommandos.
		String help = get( enc( input( dialog, "Id_\\w+\\.Field\\.0\\.Command" ) ) + "=%3F&" + enc( input( dialog, "Id_\\w+\\.Button=\\+0\\+0__ButtonTable_" ) ) + ".x=1" );
		assertTrue( help, help.contains( "Administrator-Kommandos" ) );
		// Expands Administration and then System management in the menu pane to reach the Script
		// interpreter.
		String system = get( enc( menuEntry( get( enc( menuEntry( help, "Plus", "Administration" ) ) + ".x=1" ), "Plus", "System management" ) ) + ".x=1" );
		String script = get( enc( menuEntry( system, "Click", "Script interpreter" ) ) + ".x=1" );
		// The script prints 6 * 7, so the Output textarea must hold 42.
		String output = get( enc( input( script, "Id_\\w+\\.Field\\.0\\.Script" ) ) + "=" + enc( "out.print( 6 * 7 );" ) + "&" + enc( input( script, "Id_\\w+\\.Button=\\+0\\+0__null_" ) ) + "=Execute" );
		assertTrue( output, Pattern.compile( "name=\"Id_\\w+\\.Field\\.0\\.Output\"[^>]*>42</textarea>" ).matcher( output ).find() );
	}

	@Test
	public void groovyScriptWithoutAWriterPrintsToTheConsole() throws Exception {
		// The Groovy script gets no writer in its ContextParameters; the text SystemOut.of returns
		// must contain 42.
		String printed = SystemOut.of( () -> GroovyUtils.eval( "out.print( 6 * 7 )", new ContextParameters() ) );
		assertTrue( printed, printed.contains( "42" ) );
	}

	@Test
	public void gui5OpensTheScriptInterpreterAndItsDockListsTheWorkflowAdmin() throws Exception {
		session = new ClientSession();
		JSONObject dock = new JSONObject( get( "login=su&password=su&clientId=0&gui=5&action=show&ref=Dock" ) );
		// The Dock values hold JSON text as a string, so the quotes around a and WorkflowAdmin
		// appear escaped with backslashes in toString.
		assertTrue( dock.toString(), dock.getJSONObject( "values" ).getJSONArray( "Dock" ).toString().contains( "\\\"a\\\":\\\"WorkflowAdmin\\\"" ) );
		JSONObject interpreter = new JSONObject( get( "action=show&ref=scr" ) );
		assertFalse( interpreter.toString(), interpreter.has( "problems" ) );
		// scr opens the script interpreter, whose values must include a Script field.
		assertTrue( interpreter.toString(), interpreter.getJSONObject( "values" ).getJSONArray( "scr" ).toString().contains( "\"n\":\"Script\"" ) );
	}

	@Test
	public void chartReportDrawsABarForEachOfTwoDocuments() throws Exception {
		String prefix = "chart" + System.nanoTime();
		for( String login : new String[] { prefix + "a", prefix + "b" } ) {
			Document user = Server.getServer().create( "Rights", "User" );
			user.setValue( "Login", login );
			user.setValue( "Name", login );
			// Both users are saved Active, which the chart reads as its second column.
			user.setValue( "Active", true );
			assertTrue( user.save( true ) );
		}
		login();
		String selection = get( enc( input( openUsers( prefix ), "Id_\\w+\\.act\\.Report" ) ) + "=1" );
		// [DefaultReport] is chosen and the designer opened with the +4+1 button; its Diagram
		// option is checked next.
		String designer = get( enc( input( selection, "Id_\\w+\\.Field\\.0\\.ReportDefinition_0" ) ) + "=" + option( selection, "Id_\\w+\\.Field\\.0\\.ReportDefinition_0", "[DefaultReport]" ) + "&"
			+ enc( input( selection, "Id_\\w+\\.Button=\\+4\\+1__EntriesTable_" ) ) + ".x=1" );
		assertTrue( designer, designer.contains( "value=\"Diagram\"" ) );
		// The view's id prefix, cut from the ShowDiagram name, forms the names of the designer's
		// other fields.
		String view = input( designer, "Id_\\w+\\.Field\\.Common\\.ShowDiagram" ).replace( ".Field.Common.ShowDiagram", "" );
		// Ticks ShowDiagram and the first two columns' Visible boxes and submits with the +22+0
		// button; the designer answered then offers the ChartData selects used below.
		designer = get( enc( view + ".Field.Common.ShowDiagram" ) + "=1&" + enc( view + ".Field.Common.Visible_0" ) + "=1&" + enc( view + ".Field.Common.Visible_1" ) + "=1&"
			+ enc( view + ".bsm.dummy" ) + "=1&" + enc( input( designer, "Id_\\w+\\.Button=\\+22\\+0__ActionAndButtonTable___Common_" ) ) + ".x=1" );
		StringBuilder post = new StringBuilder( enc( view + ".Field.Common.Name" ) + "=" + prefix );
		Matcher columns = Pattern.compile( "name=\"(Id_\\w+\\.Field\\.Common\\.FieldName_(\\d+))\"" ).matcher( designer );
		while( columns.find() ) {
			// Column 0 gets Login, column 1 Active and any further one BSMINDEX_-1.
			String field = columns.group( 2 ).equals( "0" ) ? "Login" : columns.group( 2 ).equals( "1" ) ? "Active" : null;
			post.append( "&" + enc( columns.group( 1 ) ) + "=" + ( field == null ? "BSMINDEX_-1" : option( designer, columns.group( 1 ), field ) ) );
		}
		String index = view + ".Field.Common.ChartData_0", data = view + ".Field.Common.ChartData_1";
		// ChartData_0 takes INDEX and ChartData_1 DATA; the names are quoted because option treats
		// its select argument as a pattern.
		post.append( "&" + enc( index ) + "=" + option( designer, Pattern.quote( index ), "INDEX" ) + "&" + enc( data ) + "=" + option( designer, Pattern.quote( data ), "DATA" ) );
		selection = get( post + "&" + enc( input( designer, "Id_\\w+\\.act\\.SaveAndClose" ) ) + "=1" );
		String definition = "Id_\\w+\\.Field\\.0\\.ReportDefinition_0", format = "Id_\\w+\\.Field\\.0\\.OutputFormat_0";
		String report = get( enc( input( selection, definition ) ) + "=" + option( selection, definition, prefix )
			+ "&" + enc( input( selection, format ) ) + "=" + option( selection, format, "CHART" )
			+ "&" + enc( input( selection, "Id_\\w+\\.Button=\\+3\\+1__EntriesTable_" ) ) + ".x=1" );
		// With the CHART format the report embeds the chart as a jpg served by startFile.
		Matcher file = Pattern.compile( "<img src=\"/projectile/startFile\\?(f=[^\"]*\\.jpg)\"" ).matcher( report );
		assertTrue( report, file.find() );
		int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
		BufferedImage chart;
		// session.open reads the image through the same session that ran the report.
		try( InputStream in = session.open( "http://localhost:" + port + "/projectile/startFile?" + file.group( 1 ).replace( "$", "%24" ), null ).getInputStream() ) {
			chart = ImageIO.read( in );
		}
		// the bars of the series are green: count the green runs across the middle of the chart
		int bars = 0;
		boolean inBar = false;
		for( int x = 0; x < chart.getWidth(); x++ ) {
			Color color = new Color( chart.getRGB( x, chart.getHeight() / 2 ) );
			// Green must exceed both red and blue by more than 40: (30, 160, 40) counts, (120,
			// 140, 130) does not.
			boolean green = color.getGreen() > color.getRed() + 40 && color.getGreen() > color.getBlue() + 40;
			// Only the first green pixel of a run is counted, so a row such as white, green,
			// green, white, green gives 2.
			if( green && !inBar )
				bars++;
			inBar = green;
		}
		// One bar for each of the two users.
		assertEquals( 2, bars );
	}

	/** The name prefix of the toolbar buttons of a Group form's Users collection. */
	private static String usersToolbar( String html ) {
		// The Users collection's Find button carries the prefix in its NAME, up to .Toolbar;
		// callers append .Find or .New to it.
		Matcher matcher = Pattern.compile( "Find available User\" NAME=\"(Id_\\d+\\.Toolbar)\\.Find" ).matcher( html );
		assertTrue( html, matcher.find() );
		return matcher.group( 1 );
	}

	@Test
	public void suBuildsAGroupInGui4WhoseUsersThenCreateItsType() throws Exception {
		String tag = "grp" + System.nanoTime();
		AccessManager access = Server.getServer().getAccessManager();
		saveUser( tag + "out" );
		String member = saveUser( tag + "in" ).stringValue( "Id" );
		// Fetched before the group exists; the same User object is asked again after the save.
		User checked = access.getUserByName( "0", tag + "in" );
		// The member may not create Page yet.
		assertFalse( checked.getCreatableDocuments( access ).contains( "Page" ) );
		String intro = login();
		String dialog = get( enc( input( intro, "Id_\\w+\\.act\\.MenuSelect_administrationcommand" ) ) + "=1" );
		// DS Rights switches the current datastore, so the navigation bar then creates a Rights
		// Group.
		String group = create( get( enc( input( dialog, "Id_\\w+\\.Field\\.0\\.Command" ) ) + "=" + enc( "DS Rights" ) + "&" + enc( input( dialog, "Id_\\w+\\.Button=\\+0\\+0__ButtonTable_" ) ) + ".x=1" ), "Group" );
		// The group gets the tag as its Name and Page as its creatable type, and is saved.
		group = get( enc( input( group, "Id_\\w+\\.Field\\.\\w+\\.Name" ) ) + "=" + tag + "&" + enc( input( group, "Id_\\w+\\.Field\\.\\w+\\.CreatableDocuments" ) ) + "=Page&" + enc( input( group, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		// New on the Users toolbar opens a User form; SaveAndClose returns to the group with the
		// new user.
		String user = get( enc( usersToolbar( group ) + ".New" ) + ".x=1" );
		group = get( enc( input( user, "Id_\\w+\\.Field\\.\\w+\\.Login" ) ) + "=" + tag + "new&" + enc( input( user, "Id_\\w+\\.Field\\.\\w+\\.Name" ) ) + "=" + tag + "new&"
			+ enc( input( user, "Id_\\w+\\.act\\.SaveAndClose" ) ) + "=1" );
		// Find lists users, sorted descending on the first column.
		String found = get( href( get( enc( usersToolbar( group ) + ".Find" ) + ".x=1" ), "SortDesc_0" ) );
		// The lookahead picks the Navigate link whose text is the member's id; following it puts
		// him among the group's users before the save.
		group = get( href( found, "Navigate_\\d+(?==0\">" + member + "</a>)" ) );
		get( enc( input( group, "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		// Both the member picked from the list and the user created from the group can now create
		// Page; the user left out cannot.
		assertTrue( checked.getCreatableDocuments( access ).contains( "Page" ) );
		assertTrue( access.getUserByName( "0", tag + "new" ).getCreatableDocuments( access ).contains( "Page" ) );
		assertFalse( access.getUserByName( "0", tag + "out" ).getCreatableDocuments( access ).contains( "Page" ) );
	}

	@Test
	public void personalSettingsOpenFromTheMenuAndSaveAWatch() throws Exception {
		Document page = savePage( "watch" + System.nanoTime() );
		login();
		String list = get( "open=" + enc( "Default.Page : Id = \"" + page.stringValue( "Id" ) + "\"" ) );
		// The page is ticked in its list and copied to the clipboard.
		String copied = get( enc( input( list, "Id_\\w+\\.val\\.Check_1" ) ) + "=1&" + enc( input( list, "Id_\\w+\\.act\\.Copy" ) ) + "=1" );
		String settings = get( enc( menuEntry( copied, "Click", "Personal settings" ) ) + ".x=1" );
		// The first Paste input after the Watch1 label belongs to that field; DOTALL lets the
		// search cross line breaks.
		Matcher watch = Pattern.compile( "Watch1.*?NAME=\"(Id_\\w+\\.Paste)\"", Pattern.DOTALL ).matcher( settings );
		assertTrue( settings, watch.find() );
		get( enc( input( get( enc( watch.group( 1 ) ) + ".x=1" ), "Id_\\w+\\.act\\.Save" ) ) + "=1" );
		UserApplication su = new UserApplication( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ) );
		// PersonalSettings.load reads su's settings, whose Watch1 must be the copied page.
		assertEquals( new DocumentLink( page ), PersonalSettings.load( su, false ).documentLinkValue( "Watch1" ) );
	}

	@Test
	public void clipboardMenuCopiesAndCutsTwoSelectedEntriesAndMakesAFolder() throws Exception {
		String prefix = "clip" + System.nanoTime();
		Document a = savePage( prefix + "a" ), b = savePage( prefix + "b" );
		savePage( prefix + "c" );
		login();
		String list = get( "open=" + enc( "Default.Page : Id STARTS_WITH \"" + prefix + "\" SORT Id" ) );
		// All three pages are ticked and copied into the user clipboard.
		String html = get( enc( input( list, "Id_\\w+\\.val\\.Check_1" ) ) + "=1&" + enc( input( list, "Id_\\w+\\.val\\.Check_2" ) ) + "=2&"
			+ enc( input( list, "Id_\\w+\\.val\\.Check_3" ) ) + "=3&" + enc( input( list, "Id_\\w+\\.act\\.Copy" ) ) + "=1" );
		// Expands Clipboards and User clipboard, clicks Paste and expands it, so the clipboard's
		// entries are listed in the menu pane.
		for( String[] click : new String[][] { { "Plus", "Clipboards" }, { "Plus", "User clipboard" }, { "Click", "Paste" }, { "Plus", "Paste" } } )
			html = get( enc( menuEntry( html, click[ 0 ], click[ 1 ] ) ) + ".x=1" );
		// Both actions must leave exactly a and b, in that order.
		String expected = "Collection size=2: 0 DOCUMENT_LINK \"" + new DocumentLink( a ) + "\", 1 DOCUMENT_LINK \"" + new DocumentLink( b ) + "\"";
		for( String action : new String[] { "Copy", "Cut" } ) {
			// Cleared before each action, so the clipboard holds only what that action puts there.
			ApplicationServlet.last.getClipboard().clear();
			html = get( enc( menuEntry( html, "SimpleCheckbox", "Page " + prefix + "a" ) ) + "=1&" + enc( menuEntry( html, "SimpleCheckbox", "Page " + prefix + "b" ) ) + "=1&"
				+ enc( menuEntry( html, "Click", action ) ) + ".x=1" );
			assertEquals( action, expected, ApplicationServlet.last.getClipboard().toString() );
		}
		// After Cut, a and b are gone from the menu pane while c remains.
		assertTrue( html, !html.contains( "Page " + prefix + "a<" ) && !html.contains( "Page " + prefix + "b<" ) && html.contains( "Page " + prefix + "c<" ) );
		// New Folder in the Paste menu opens a dialog; the folder is named by the prefix and must
		// then show in the pane.
		String dialog = get( enc( menuEntry( get( enc( menuEntry( html, "Plus", "Paste" ) ) + ".x=1" ), "Click", "New Folder" ) ) + ".x=1" );
		html = get( enc( input( dialog, "Id_\\w+\\.Field\\.0\\.Name" ) ) + "=" + prefix + "&" + enc( input( dialog, "Id_\\w+\\.Button=\\+0\\+0__ButtonTable_" ) ) + ".x=1" );
		assertTrue( html, html.contains( ">" + prefix + "</span>" ) );
	}

	private static String queryEditor() throws IOException {
		String overview = get( enc( input( login(), "Id_\\w+\\.act\\.MenuSelect_queryManager" ) ) + "=1" );
		// The query manager's overview must hold no BrowseSelect_$ entry.
		assertFalse( overview, overview.contains( "BrowseSelect_$" ) );
		// Edit queries opens the editor; the name contains a space, which the pattern keeps.
		return get( enc( input( overview, "Id_\\w+\\.act\\.BrowseSelect_Edit queries" ) ) + "=1" );
	}

	@Test
	public void queryManagerSavesANamedQueryAndOpensItAgain() throws Exception {
		String name = "q" + System.nanoTime(), query = "Default.Page : Id = \"" + name + "\"";
		String editor = queryEditor();
		get( enc( input( editor, "Id_\\w+\\.Field\\.0\\.Name" ) ) + "=" + name + "&" + enc( input( editor, "Id_\\w+\\.Field\\.0\\.Query" ) ) + "=" + enc( query )
			+ "&" + enc( input( editor, "Id_\\w+\\.Button=Save" ) ) + "=Save" );
		// Reopened from the saved queries, the editor's Query field must contain the name.
		String opened = openQuery( name );
		assertTrue( opened, Pattern.compile( "name=\"Id_\\w+\\.Field\\.0\\.Query\"[^>]*>[^<]*" + name ).matcher( opened ).find() );
	}

	/** The query editor with the saved query of the name opened from its Queries list. */
	private static String openQuery( String name ) throws IOException {
		String editor = queryEditor(), queries = "Id_\\w+\\.Field\\.0\\.Queries";
		// The Queries select picks the saved query by its name and Confirm_Queries loads it into
		// the editor.
		return get( enc( input( editor, queries ) ) + "=" + option( editor, queries, name ) + "&" + enc( input( editor, "Id_\\w+\\.Value\\.Confirm_Queries" ) ) + ".x=1" );
	}

	/** Saves users of the prefix whose passwords changed in the years and the query of the prefix over them with ChartPeriod ThisYear (and the report, if any, as HTML); answers its parameters dialog. */
	private static String chartPeriodQuery( String prefix, String report, int... years ) throws Exception {
		for( int changed : years ) {
			Document user = saveUser( prefix + changed );
			// Each user's PasswordChanged falls in the given year, so the chosen period decides
			// which users the query finds.
			user.setValue( "PasswordChanged", new DateTime( changed, 6, 1 ) );
			assertTrue( user.save( true ) );
		}
		// $ChartStart and $ChartEnd take the bounds of the chosen ChartPeriod.
		String query = "Rights.User : Login STARTS_WITH \"" + prefix + "\" AND PasswordChanged >= $ChartStart AND PasswordChanged <= $ChartEnd";
		String editor = queryEditor(), period = "Id_\\w+\\.Field\\.0\\.ChartPeriod";
		// ThisYear is chosen and confirmed before the Save below.
		editor = get( enc( input( editor, "Id_\\w+\\.Field\\.0\\.Name" ) ) + "=" + prefix + "&" + enc( input( editor, "Id_\\w+\\.Field\\.0\\.Query" ) ) + "=" + enc( query )
			+ "&" + enc( input( editor, period ) ) + "=" + option( editor, period, "ThisYear" ) + "&" + enc( input( editor, "Id_\\w+\\.Value\\.Confirm_ChartPeriod" ) ) + ".x=1" );
		editor = get( enc( input( editor, "Id_\\w+\\.Button=Save" ) ) + "=Save" );
		String field = "Id_\\w+\\.Field\\.0\\.Report", format = "Id_\\w+\\.Field\\.0\\.Format";
		// With a report, the saved query is given that report and HTML, and saved again.
		if( report != null )
			get( enc( input( editor, field ) ) + "=" + option( editor, field, report ) + "&" + enc( input( editor, format ) ) + "=" + option( editor, format, "HTML" )
				+ "&" + enc( input( editor, "Id_\\w+\\.Button=Save" ) ) + "=Save" );
		// Search on the reopened query answers its parameters dialog.
		return get( enc( input( openQuery( prefix ), "Id_\\w+\\.Button=Search" ) ) + "=Search" );
	}

	@Test
	public void queryEditorSavesAQueryWithANamedChartPeriodThatRunsOverThatPeriod() throws Exception {
		String prefix = "cp" + System.nanoTime();
		int year = Year.now().getValue();
		// With ThisYear, only the user changed this year is found, not the one from 2000.
		String found = get( enc( input( chartPeriodQuery( prefix, null, 2000, year ), "Id_\\w+\\.Button=bOk" ) ) + "=Ok" );
		assertTrue( found, found.contains( "value=\"" + prefix + year + "\"" ) && !found.contains( "value=\"" + prefix + "2000\"" ) );
	}

	@Test
	public void queryParametersDialogOfAReportWithFiguresRunsOverTheNamedPeriodChosenThere() throws Exception {
		String prefix = "pp" + System.nanoTime(), period = "Id_\\w+\\.Field\\.0\\.ChartPeriod";
		int year = Year.now().getValue();
		// a report with figures: a periodic column (SUM) and the (Periods) column
		ReportDefinition figures = new ReportDefinition( prefix, Server.getServer() );
		// Figures: Login with SUM as its periodic mode, and the (Periods) column.
		figures.setDocumentType( "User" );
		figures.add( "Login", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, PeriodicColumnMode.SUM, false );
		figures.add( "(Periods)", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, true );
		assertTrue( figures.toDocument( Server.getServer() ).save( true ) );
		// Reports are marked dirty after the definition is saved, before the query editor offers
		// it by name.
		ReportUtils.markReportsDirty( Server.getServer() );
		// Users changed last year and this year; the saved query is given the report and HTML.
		String parameters = chartPeriodQuery( prefix, prefix, year - 1, year );
		// The dialog switches the period to LastCalendarYear before Ok.
		parameters = get( enc( input( parameters, period ) ) + "=" + option( parameters, period, "LastCalendarYear" ) + "&" + enc( input( parameters, "Id_\\w+\\.Value\\.Confirm_ChartPeriod" ) ) + ".x=1" );
		String found = get( enc( input( parameters, "Id_\\w+\\.Button=bOk" ) ) + "=Ok" );
		// Only last year's user appears in the report.
		assertTrue( found, found.contains( ">" + prefix + ( year - 1 ) + "<" ) && !found.contains( ">" + prefix + year + "<" ) );
	}

	@Test
	public void fileManagerListsTwoFilesTakesAnUploadAndDeletesOne() throws Exception {
		String prefix = "fm" + System.nanoTime();
		// The file manager's folder on the server, also read directly to check uploads and the
		// deletion.
		File dir = Server.getServer().getFileManager().getDir();
		FileUtils.writeStringToFile( new File( dir, prefix + "a.txt" ), "a", StandardCharsets.UTF_8 );
		FileUtils.writeStringToFile( new File( dir, prefix + "b.txt" ), "b", StandardCharsets.UTF_8 );
		String view = get( enc( menuEntry( login(), "Click", "File manager" ) ) + ".x=1" );
		assertTrue( view, view.contains( prefix + "a.txt" ) && view.contains( prefix + "b.txt" ) );
		for( String name : new String[] { "c", "d" } ) {
			String dialog = get( enc( input( view, "Id_\\w+\\.Button=Upload" ) ) + "=Upload" );
			// Hand-built multipart body: each part opens with -- and the boundary, then headers, a
			// blank line and the content, lines ending in CRLF; the body closes with the boundary
			// followed by --.
			String boundary = "b" + prefix, part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
			String body = part + input( dialog, "Id_\\w+\\.Field\\.0\\.InputFile_0" ) + "\"; filename=\"" + prefix + name + ".txt\"\r\nContent-Type: text/plain\r\n\r\n" + name + "\r\n"
				+ part + input( dialog, "Id_\\w+\\.Button=\\+0\\+0__ButtonTable_" ) + ".x\"\r\n\r\n1\r\n--" + boundary + "--\r\n";
			int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
			// Posted through the session with the multipart content type; the answer is the file
			// manager's view again.
			try( InputStream in = session.open( "http://localhost:" + port + "/projectile/start", "multipart/form-data; boundary=" + boundary, body ).getInputStream() ) {
				view = IOUtils.toString( in, StandardCharsets.UTF_8 );
			}
			// The upload must land in the folder with its content, c or d.
			assertEquals( name, FileUtils.readFileToString( new File( dir, prefix + name + ".txt" ), StandardCharsets.UTF_8 ) );
		}
		// the upload store's own folders are not listed
		Matcher entry = Pattern.compile( "\\.val\\.Check_\\d+\" value=\"\\d+\"> <a [^>]*>([^<]*)<" ).matcher( view );
		while( entry.find() )
			assertFalse( entry.group( 1 ), new File( dir, entry.group( 1 ) ).isDirectory() );
		// Finds the check box of the a file and its value, which the deletion posts back.
		Matcher check = Pattern.compile( "name=\"(Id_\\w+\\.val\\.Check_\\d+)\" value=\"(\\d+)\"> <a [^>]*>" + prefix + "a\\.txt<" ).matcher( view );
		assertTrue( view, view.contains( prefix + "c.txt" ) && view.contains( prefix + "d.txt" ) && check.find() );
		// DeleteSelection asks for confirmation; ReallyDeleteYes carries out the deletion.
		String confirm = get( enc( check.group( 1 ) ) + "=" + check.group( 2 ) + "&" + enc( input( view, "Id_\\w+\\.Button=DeleteSelection" ) ) + "=Delete" );
		assertTrue( confirm, confirm.contains( "Really delete?" ) );
		view = get( enc( input( confirm, "Id_\\w+\\.Option\\.actionEvent:ReallyDeleteYes" ) ) + ".x=1" );
		// a is gone from disk and from the view, while b remains.
		assertTrue( view, !new File( dir, prefix + "a.txt" ).exists() && !view.contains( prefix + "a.txt" ) && view.contains( prefix + "b.txt" ) );
	}

	@Test
	public void toolbarMenusOpenHistoryAccessRightsAndEventLogOfTwoDocuments() throws Exception {
		login();
		for( Document document : new Document[] { saveUser( "tb" + System.nanoTime() ), savePage( "tb" + System.nanoTime() ) } ) {
			// Template properties are shared by the documents of the type; ShowEventLog is set for
			// the test and removed in finally.
			Map<String, Value> properties = document.getTemplate().getProperties();
			properties.put( "ShowEventLog", new Value( true ) );
			try {
				// Each menu is opened from a fresh view of the document.
				String open = "open=" + enc( new DocumentLink( document ).toString() );
				String history = get( enc( input( get( open ), "Id_\\w+\\.act\\.MenuSelect_History" ) ) + "=1" );
				// The history names the document and shows its CREATED entry.
				assertTrue( history, history.contains( ">History " + document.getDisplayName( true ) + "<" ) && history.contains( "CREATED" ) );
				String rights = get( enc( input( get( open ), "Id_\\w+\\.act\\.MenuSelect_Properties" ) ) + "=1" );
				assertTrue( rights, rights.contains( "Other users" ) );
				String log = get( enc( input( get( open ), "Id_\\w+\\.act\\.MenuSelect_EventLog" ) ) + "=1" );
				assertTrue( log, Pattern.compile( ">Type <a[^>]*SortAsc_\\d+=0\">.*>State <a", Pattern.DOTALL ).matcher( log ).find() );
			} finally {
				properties.remove( "ShowEventLog" );
			}
		}
	}

	@Test
	public void aGroupedUserActionOfTheTemplateRunsFromTheToolbarsActionsMenu() throws Exception {
		Document user = saveUser( "ua" + System.nanoTime() );
		Map<String, Value> properties = user.getTemplate().getProperties();
		// A user action: the BeanShell script sets Description, and Group_Describe files it under
		// Texts.
		properties.put( "Action_Describe", new Value( "bsh:view.getDocument().setValue( \"Description\", \"described\" );" ) );
		properties.put( "Group_Describe", new Value( "Texts" ) );
		try {
			login();
			String document = get( "open=" + enc( new DocumentLink( user ).toString() ) );
			// The action appears as MenuSelect_USERACTIONDescribe; the answer shows the changed
			// Description.
			String described = get( enc( input( document, "Id_\\w+\\.act\\.MenuSelect_USERACTIONDescribe" ) ) + "=1" );
			assertTrue( described, Pattern.compile( "name=\"Id_\\w+\\.Field\\.\\w+\\.Description\"[^>]*value=\"described\"" ).matcher( described ).find() );
		} finally {
			properties.remove( "Action_Describe" );
			properties.remove( "Group_Describe" );
		}
	}

	@Test
	public void listIsQuickSearchedAndItsFilterRemoved() throws Exception {
		String prefix = "qs" + System.nanoTime();
		String a = saveUser( prefix + "alpha" ).stringValue( "Id" ), b = saveUser( prefix + "beta" ).stringValue( "Id" );
		login();
		// The list's view id comes from its first check box name and is quoted, so the quick
		// search inputs are taken from the same list.
		String list = openUsers( prefix ), id = Pattern.quote( input( list, "Id_\\w+\\.val\\.Check_1" ).replace( ".val.Check_1", "" ) );
		// Searching for the b user's login filters a out.
		String filtered = get( enc( input( list, id + "\\.val\\.Quicksearch" ) ) + "=" + prefix + "beta&" + enc( input( list, id + "\\.act\\.Quicksearch" ) ) + "=1" );
		assertTrue( filtered, !filtered.contains( ">" + a + "</a>" ) && filtered.contains( ">" + b + "</a>" ) );
		// RemoveFilter shows both users again.
		String all = get( enc( input( filtered, "Id_\\w+\\.act\\.RemoveFilter" ) ) + "=1" );
		assertTrue( all, all.contains( ">" + a + "</a>" ) && all.contains( ">" + b + "</a>" ) );
	}

	/**
	 * The Find list of a new group's Users, newest first. It is sorted twice: a user saved meanwhile (the time server
	 * logs su in a minute after the start) rebuilds the list under a new id, and a sort clicked on the old one is lost.
	 */
	private static String findUsers( String name ) throws Exception {
		Document group = Server.getServer().create( "Rights", "Group" );
		group.setValue( "Name", name );
		assertTrue( group.save( true ) );
		login();
		// Opens the group, its Users Find list, and sorts that list descending by the first column
		// twice.
		return get( href( get( href( get( enc( usersToolbar( get( "open=" + enc( new DocumentLink( group ).toString() ) ) ) + ".Find" ) + ".x=1" ), "SortDesc_0" ) ), "SortDesc_0" ) );
	}

	@Test
	public void aRowActionOpensTheDocumentOfItsRow() throws Exception {
		String prefix = "ra" + System.nanoTime();
		saveUser( prefix );
		// The row action's script opens the document of CurrentlyOpenedEntry.
		RowAction open = new RowAction( "Open", "open", new LocalizedString( "Action", "Open" ),
			"bsh:application.show( application.getDocument( com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry.getValue( application ).documentLinkValue() ) );" );
		// Added to the shared list configuration and removed again in finally.
		DefaultListConfig.getInstance().addRowAction( open );
		try {
			// The first row action input of the found list opens the user.
			String opened = get( enc( input( findUsers( prefix ), "Id_\\w+\\.act\\.RowAction_0_\\w+" ) ) + "=1" );
			assertTrue( opened, opened.contains( "value=\"" + prefix + "\"" ) );
		} finally {
			DefaultListConfig.getInstance().getRowActions().remove( open );
		}
	}

	@Test
	public void treeListExpandsAndCollapsesAnEntry() throws Exception {
		String prefix = "tree" + System.nanoTime();
		Document role = Server.getServer().create( "Rights", "Group" ), user = saveUser( prefix );
		role.setValue( "Name", prefix );
		assertTrue( role.save( true ) );
		// The user's DefaultRole links the group, which the tree shows under him when expanded.
		user.setValue( "DefaultRole", new Value( new DocumentLink( role ) ) );
		assertTrue( user.save( true ) );
		// Tree display is switched on for lists and off again in finally.
		DefaultListConfig.getInstance().setShowTree( true );
		try {
			// Expand_1 shows the DefaultRole child row; Collapse_1 hides it and offers Expand_1
			// again.
			String expanded = get( href( findUsers( prefix ), "Expand_1" ) );
			assertTrue( expanded, expanded.contains( ">DefaultRole</a>" ) );
			String collapsed = get( href( expanded, "Collapse_1" ) );
			assertTrue( collapsed, !collapsed.contains( ">DefaultRole</a>" ) && href( collapsed, "Expand_1" ) != null );
		} finally {
			DefaultListConfig.getInstance().setShowTree( false );
		}
	}

	@Test
	public void tickedQueryLogicFindsDocumentsHoldingEitherWord() throws Exception {
		String one = "one" + System.nanoTime(), two = "two" + System.nanoTime();
		savePage( one );
		savePage( two );
		String intro = login();
		// Captures the queryLogic box's name and value; posting that value ticks it.
		Matcher logic = Pattern.compile( "name=\"(Id_\\w+\\.FIELD\\.queryLogic)\" value=\"(\\w+)\"" ).matcher( intro );
		assertTrue( intro, logic.find() );
		// Both words in one search string, restricted to Page, with the tick set; both pages must
		// be found.
		String found = get( enc( input( intro, "Id_\\w+\\.FIELD\\.querystring" ) ) + "=" + enc( one + " " + two ) + "&" + enc( input( intro, "Id_\\w+\\.FIELD\\.doctype" ) ) + "=Page&"
			+ enc( logic.group( 1 ) ) + "=" + logic.group( 2 ) + "&" + enc( input( intro, "Id_\\w+\\.BUTTON\\.DocumentQuery\\.x" ) ) + "=1" );
		assertTrue( found, found.contains( ">" + one + "</a>" ) && found.contains( ">" + two + "</a>" ) );
	}

	@Test
	public void linkFieldsNavigatorListsTheFieldsQueryInTheMenuPane() throws Exception {
		String name = "nav" + System.nanoTime();
		Document employee = Server.getServer().create( "Default", "Employee" ), config = Server.getServer().create( "Default", "TeamCalendarViewConfig" );
		employee.setValue( "Name", name );
		config.setValue( "Name", name );
		assertTrue( employee.save( true ) && config.save( true ) );
		// The MainUser field of the template gets a navigator over the Employees query; both
		// properties are removed in finally.
		DocumentField mainUser = config.getTemplate().getField( "MainUser" );
		mainUser.setProperty( "ShowNavigator", true );
		mainUser.setProperty( "Query", "Employees" );
		try {
			login();
			String document = get( "open=" + enc( new DocumentLink( config ).toString() ) );
			// The navigator opens in the menu pane with a MainUser heading and the employee as an
			// entry.
			String navigator = get( enc( input( document, "Id_\\w+\\.Navigator" ) ) + ".x=1" );
			assertTrue( navigator, navigator.contains( ">MainUser  (" ) && menuEntry( navigator, "Click", name ) != null );
		} finally {
			mainUser.removeProperty( "ShowNavigator" );
			mainUser.removeProperty( "Query" );
		}
	}

	@Test
	public void twoPagesDeletedIntoTheArchiveAreFoundAndOpenedWithToolsAttic() throws Exception {
		String prefix = "arc" + System.nanoTime(), archive = "Id_\\w+\\.Field\\.0\\.Archive", html = login();
		for( String id : new String[] { prefix + "a", prefix + "b" } ) {
			// Each page is saved, opened, and deleted into the Default archive through the delete
			// dialog.
			String dialog = get( enc( input( get( "open=" + enc( new DocumentLink( savePage( id ) ).toString() ) ), "Id_\\w+\\.act\\.Delete" ) ) + "=1" );
			html = get( enc( input( dialog, archive ) ) + "=" + option( dialog, archive, "Default" ) + "&" + enc( input( dialog, "Id_\\w+\\.Button=Ok" ) ) + "=Ok" );
		}
		// The archives menu opens the search; Freetext with the prefix finds both pages.
		String search = get( enc( input( html, "Id_\\w+\\.act\\.MenuSelect_archives" ) ) + "=1" );
		String found = get( enc( input( search, "Id_\\w+\\.Field\\.0\\.Freetext" ) ) + "=" + prefix + "&" + enc( input( search, "Id_\\w+\\.Button=Search" ) ) + "=Start" );
		for( String id : new String[] { prefix + "a", prefix + "b" } ) {
			// The lookahead picks the link whose text starts with Page and the id; the opened view
			// must show the id as Name.
			String opened = get( href( found, "Navigate_\\d+(?==0\">Page " + id + " )" ) );
			assertTrue( opened, Pattern.compile( ">Name</TD>.*?<td>\\s*" + id + "</td>", Pattern.DOTALL ).matcher( opened ).find() );
			// Back returns to the search result for the next page.
			found = get( enc( input( opened, "Id_\\w+\\.BUTTON\\.Back\\.x" ) ) + "=1" );
		}
	}

	/** The InfoMarket, opened with the menu pane's entry. */
	private static String infoMarket( String html ) throws IOException {
		return get( enc( menuEntry( html, "Click", "InfoMarket" ) ) + ".x=1" );
	}

	/** Searches the new key word, creates its entry with the content (and the category, if any), saves it and answers the InfoMarket again. */
	private static String infoEntry( String market, String keyWord, String content, String category ) throws IOException {
		String search = get( enc( input( market, "Id_\\w+\\.Field\\.0\\.SearchString" ) ) + "=" + keyWord + "&" + enc( input( market, "Id_\\w+\\.Button=Search" ) ) + "=1" );
		// CreateNew on the search result opens the entry form of the key word.
		String node = get( enc( input( search, "Id_\\w+\\.Button=CreateNew" ) ) + "=1" ), field = "Id_\\w+\\.Field\\.0\\.Category";
		return infoMarket( get( enc( input( node, "Id_\\w+\\.Field\\.0\\.Content" ) ) + "=" + enc( content ) + ( category == null ? "" : "&" + enc( input( node, field ) ) + "=" + option( node, field, category ) )
			+ "&" + enc( input( node, "Id_\\w+\\.Button=Save" ) ) + "=1" ) );
	}

	@Test
	public void infoMarketFindsEntriesByTheCategoriesSavedWithEditCategories() throws Exception {
		String tag = "cat" + System.nanoTime(), market = infoMarket( login() );
		String edit = get( enc( input( market, "Id_\\w+\\.Button=EditCategories" ) ) + "=1" );
		// Each category is typed into Entries and inserted with the toolbar's Insert.
		for( String category : new String[] { "A", "B" } )
			edit = get( enc( input( edit, "Id_\\w+\\.Field\\.All\\.Entries" ) ) + "=" + tag + category + "&" + enc( input( edit, "Id_\\w+\\.Toolbar\\.Insert" ) ) + ".x=1" );
		// The categories are saved, the InfoMarket reopened and reloaded.
		market = get( enc( input( infoMarket( get( enc( input( edit, "Id_\\w+\\.act\\.Save" ) ) + "=1" ) ), "Id_\\w+\\.Button=Reload" ) ) + "=1" );
		market = infoEntry( infoEntry( market, "kw" + tag + "A", "a", tag + "A" ), "kw" + tag + "B", "b", tag + "B" );
		String categories = "Id_\\w+\\.Field\\.0\\.QueryCategories";
		// The QueryCategories select submits through submitNow with a name; that name, posted as
		// .x, adds the chosen category.
		Matcher insert = Pattern.compile( "name=\"" + categories + "\"[^>]*submitNow\\('([^']*)'" ).matcher( market );
		assertTrue( market, insert.find() );
		market = get( enc( input( market, categories ) ) + "=" + option( market, categories, tag + "A" ) + "&" + enc( insert.group( 1 ) ) + ".x=1" );
		// Filtering by the A category must show A's key word only.
		String filtered = get( enc( input( market, "Id_\\w+\\.Button=FilterByCategory" ) ) + "=1" );
		assertTrue( filtered, filtered.contains( "<nobr>kw" + tag + "A</nobr>" ) && !filtered.contains( "<nobr>kw" + tag + "B</nobr>" ) );
	}

	@Test
	public void editCategoriesOpensWithoutTheWarningThatACollectionNotListedShows() throws Exception {
		String edit = get( enc( input( infoMarket( login() ), "Id_\\w+\\.Button=EditCategories" ) ) + "=1" );
		// The NewDocuments collection opened directly shows the vital warning that Edit categories
		// must not show.
		String other = get( "open=" + enc( new DocumentLink( "Collections", "Collection", new Value( "NewDocuments" ) ).toString() ) );
		assertTrue( edit, input( edit, "Id_\\w+\\.Field\\.All\\.Entries" ) != null && !edit.contains( "Collection is vital" ) );
		assertTrue( other, other.contains( "Collection is vital for internal function" ) );
	}

	@Test
	public void infoMarketSearchModesAllAndStringFindDifferentEntries() throws Exception {
		String tag = "sm" + System.nanoTime(), words = tag + "x " + tag + "y";
		// Entry a holds the words in the order x y, entry b in the order y x.
		String market = infoEntry( infoEntry( infoMarket( login() ), tag + "a", words, null ), tag + "b", tag + "y " + tag + "x", null ), mode = "Id_\\w+\\.Field\\.0\\.QueryMode";
		for( String searchMode : new String[] { "ALL", "STRING" } ) {
			// Full-text search for x y; ALL must find both entries, STRING only a, where the words
			// stand in that order.
			String found = get( enc( input( market, "Id_\\w+\\.Field\\.0\\.SearchString" ) ) + "=" + enc( words ) + "&" + enc( input( market, "Id_\\w+\\.Field\\.0\\.QueryFullText" ) ) + "=1&"
				+ enc( input( market, mode ) ) + "=" + option( market, mode, searchMode ) + "&" + enc( input( market, "Id_\\w+\\.Button=Search" ) ) + "=1" );
			// a hit of the search result: a link without </nobr>
			assertTrue( found, found.contains( "<nobr>" + tag + "a</A>" ) );
			assertEquals( found, searchMode.equals( "ALL" ), found.contains( "<nobr>" + tag + "b</A>" ) );
		}
	}

	@Test
	public void deletingTheLastEntryOfAKeyWordLeavesTheViewOfAnotherKeyWordOpen() throws Exception {
		login();
		// Works on the components of the last application without HTTP.
		ServletApplication application = (ServletApplication)ApplicationServlet.last;
		InfoMarketClient market = application.getComponentOfType( InfoMarketClient.class );
		InfoMarketController controller = application.getComponentOfType( InfoMarketController.class );
		String tag = "last" + System.nanoTime();
		for( String keyWord : new String[] { tag + "a", tag + "b" } ) {
			// Two key words, each with one node.
			InfoNode node = market.createNode( keyWord, application, application.getComponentOfType( Factory.class ) );
			node.setContent( keyWord );
			market.insert( node );
		}
		// Shows key word a, then edits b's only node and deletes it through its view.
		controller.showKeyWord( tag + "a" );
		controller.editInfoNode( ( (KeyWord)market.load( tag + "b" ) ).getInfoNodes( true ).first(), false );
		InfoNodeView nodeView = (InfoNodeView)application.getCurrentView();
		nodeView.reallyDeleteYes( null, nodeView );
		Gui5Ref keyWordView = new Gui5Ref( KeyWordView.class, ( (KeyWord)market.load( tag + "a" ) ).getId() );
		// The view of key word a must still be open.
		assertTrue( application.getViews().toString(), application.getViews().stream().anyMatch( view -> keyWordView.equals( view.getRef() ) ) );
	}

	@Test
	public void aPortalViewNoLongerUsedLeavesThePortalManager() throws Exception {
		login();
		PortalManager portalManager = PortalManager.getInstance( ApplicationServlet.last );
		// The PortalView is not kept; garbage collection is requested up to 20 times, 50 ms apart,
		// until the manager no longer returns it.
		String portalId = new PortalView( ApplicationServlet.last, null, null, null, null, null ).getPortalId();
		for( int i = 0; i < 20 && portalManager.getPortalView( portalId ) != null; i++ ) {
			System.gc();
			Thread.sleep( 50 );
		}
		assertTrue( portalManager.getPortalView( portalId ) == null );
	}

	/** A work queue of the user's type whose default query, named after the user, finds him by his name. */
	private static WorkQueueView workQueue( Document user ) throws Exception {
		WorkQueueConfig config = new WorkQueueConfig();
		config.add( new WorkQueueLevel( user, null ) );
		Query query = QueryManager.parse( "Rights.User : Name = \"" + user.stringValue( "Name" ) + "\"", ApplicationServlet.last, false );
		// The query is named after the user and set as the work queue's default query.
		query.setName( user.stringValue( "Name" ) );
		config.setDefaultQuery( query );
		return new WorkQueueView( ApplicationServlet.last, config );
	}

	@Test
	public void aWorkQueueListsTheDocumentsOfItsDefaultQuery() throws Exception {
		Document user = saveUser( "wq" + System.nanoTime() );
		login();
		// The default query finds the one user.
		assertEquals( 1, workQueue( user ).getDocument().collectionValue( "ListField0" ).size() );
	}

	@Test
	public void aClosedWorkQueueRunsNoQueryWhenItsDocumentChanges() throws Exception {
		Document user = saveUser( "wq" + System.nanoTime() );
		login();
		WorkQueueView view = workQueue( user );
		ApplicationServlet.last.show( view );
		// Opens the user as the current entry and selects it in the list before closing the view.
		CurrentlyOpenedEntry.getInstance( ApplicationServlet.last ).setCurrentlyOpenedValue( new Value( new DocumentLink( user ) ) );
		view.listSelect( null, view, null );
		view.close();
		// After the rename the name query would find none, so a list still holding one shows no
		// query ran after close.
		user.setValue( "Name", user.stringValue( "Name" ) + "x" );
		assertTrue( user.save( true ) );
		assertEquals( 1, view.getDocument().collectionValue( "ListField0" ).size() );
	}

	@Test
	public void aHiddenComponentPastTheLastColumnKeepsTheSpacersBeforeIt() throws Exception {
		UserApplication su = new UserApplication( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ) );
		// Three labels on row 0 at columns 0, 2 and 3; column 1 stays empty and the label at
		// column 2 is hidden.
		View view = new View( su, new Gui5Ref( "Spacers" ) );
		( (LabelComponent)view.createViewComponent( ComponentTypes.LABEL, "A", 0, 0, 1, 1 ) ).setCaption( "A" );
		view.createViewComponent( ComponentTypes.LABEL, "Hidden", 2, 0, 1, 1 ).setVisible( false );
		( (LabelComponent)view.createViewComponent( ComponentTypes.LABEL, "C", 3, 0, 1, 1 ) ).setCaption( "C" );
		String json = GenericView.createGenericStructure( view ).getStructures().toString();
		// a spacer at column 1, the hidden label at column 2 and C at column 3
		assertTrue( json, json.contains( "[\"A\",{},{\"v\":null,\"fieldStyle\":null},\"C\"]" ) );
	}

	@Test
	public void aSelectFieldWithoutItemRendererLoadsAsAList() throws Exception {
		UserApplication su = new UserApplication( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ) );
		ValueList currencies = new ValueList();
		currencies.add( "EUR" );
		// A model with the one value EUR and no item renderer.
		Selectfield field = new Selectfield( su, "Currency", new DefaultSelectfieldModel( su, currencies, null, null ), null,
			1, false, null, null, null, null, null, null, null, null, true );
		// getRows( -1 ) gives the rows; the first caption must be EUR, and document types are not
		// shown.
		assertEquals( "EUR", field.getRows( -1 ).get( 0 ).getCaption() );
		assertFalse( field.showDocumentTypes() );
	}

	@Test
	public void aLayoutMissingFromItsDatastoreFallsBackToTheDefaultTemplate() throws Exception {
		UserApplication su = new UserApplication( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ) );
		// An empty temporary folder holds no layout, so getLayout must fall back to a layout of
		// type Page.
		File dir = Files.createTempDirectory( "layouts" ).toFile();
		Document layout = LayoutUtils.getLayout( LayoutUtils.getLayouts( su, "Layouts", dir.getAbsolutePath() ), "Page" );
		assertTrue( "no layout", layout != null );
		assertEquals( "Page", layout.getType() );
	}

	@Test
	public void theJwtCookieOfAPredefinedUsersLoginNamesHim() throws Exception {
		// A one-element array lets the anonymous classes hand the cookie back to the test.
		Cookie[] jwt = new Cookie[ 1 ];
		( (ServletContextHandler)jetty.getHandler() ).addServlet( new ServletHolder( new HttpServlet() {
			@Override
			protected void service( HttpServletRequest req, HttpServletResponse res ) {
				// Logs in the predefined su user; the wrapper keeps the last cookie the login adds
				// instead of passing it on to the response.
				WebBasedApplication.login( WebBasedApplication.createRequestInformation( null, req, new HttpServletResponseWrapper( res ) {
					@Override
					public void addCookie( Cookie cookie ) {
						jwt[ 0 ] = cookie;
					}
				}, null ), true, Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ), new Value( false ) );
			}
		} ), "/predefined" );
		// The JWT cookie is switched on by the system property only around the request, and
		// cleared in finally.
		System.setProperty( "bsm.rest.jwt.cookie.active", "true" );
		try {
			get( "predefined", "" );
		} finally {
			System.clearProperty( "bsm.rest.jwt.cookie.active" );
		}
		// The token, verified with the default secret key, must name su as its subject.
		assertEquals( "su", JWT.verifyToken( jwt[ 0 ].getValue(), JWT.getDefaultSecretKey() ).getSubject() );
	}

}
