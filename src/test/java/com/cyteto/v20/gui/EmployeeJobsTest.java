/*
 * Runs the jobs that rest on Employee documents over HTTP: a started server, and a Jetty on a free
 * port that maps GuiJobsTest.ApplicationServlet to /projectile/start. Helpers save Employee and
 * TeamCalendarEntry documents straight on the server. Each test then replaces the shared
 * ClientSession, logs in as su through request parameters and inspects the answer, HTML for gui 4
 * and JSON views for gui=5. Request bodies are built as JSON text by hand, and each test deletes
 * what it saved with the Shredder argument in finally.
 */
package com.cyteto.v20.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.ClientSession;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.Pop3DaemonJobTest;
import com.cyteto.v20.util.DateTime;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.json.JsonParser;

import com.icegreen.greenmail.util.GreenMail;

/**
 * The jobs that rest on Employee documents, behind the licence check as in GuiJobsTest: the gui-4
 * toolbar of an employee offers Mail (the directory service receives mail for employees),
 * gui 5's team calendar shows the entries of two employees, saves a moved entry and opens a
 * saved entry again, and gui 5's mail view lists the mails fetched from the employee's POP3 account.
 */
public class EmployeeJobsTest {

	private static org.eclipse.jetty.server.Server jetty;
	/**
	 * Shared by every request of the class; each test assigns a new ClientSession first, so it
	 * does not go on with the session of an earlier test.
	 */
	private static ClientSession session = new ClientSession();

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		// Port 0 lets Jetty bind any free port; request reads the bound one back from the first
		// connector.
		jetty = new org.eclipse.jetty.server.Server( 0 );
		// SESSIONS gives requests an HTTP session, which ApplicationServlet needs to find or
		// register its application.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( GuiJobsTest.ApplicationServlet.class, "/start" );
		jetty.setHandler( context );
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/** GET with the query, or POST of the body when there is one. */
	private static String request( String query, String body ) throws IOException {
		// The local port is known only after jetty.start, so it is read on each request rather
		// than kept in a field.
		int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
		return session.request( "http://localhost:" + port + "/projectile/start?" + query, body );
	}

	private static Document saveEmployee( String name ) throws Exception {
		Document employee = Server.getServer().create( "Default", "Employee" );
		employee.setValue( "Name", name );
		employee.save( true );
		return employee;
	}

	private static Document saveEntry( Document employee, DateTime start, DateTime end ) throws Exception {
		Document entry = Server.getServer().create( "Default", "TeamCalendarEntry" );
		ValueList users = new ValueList();
		// The entry's User field holds a list with one cleaned link to the employee; the field
		// names ID_Entries_ plus a cleaned link below use the same form of link.
		users.add( new Value( new DocumentLink( employee ).clean() ) );
		entry.setValue( "User", new Value( users ) );
		entry.setValue( "Start", new Value( start ) );
		entry.setValue( "End", new Value( end ) );
		entry.save( true );
		return entry;
	}

	/**
	 * Starts from the current time as set by setMidnight( false ) and moves on by days, then
	 * hours, so today( 3, 9 ) lies three days and nine hours after today( 0, 0 ); tests compare
	 * such values through getTime.
	 */
	private static DateTime today( int days, int hour ) {
		DateTime time = new DateTime();
		time.setMidnight( false );
		time.add( Calendar.DATE, days );
		time.add( Calendar.HOUR_OF_DAY, hour );
		return time;
	}

	/** The value of the field in the values of a view as JSON text. */
	private static String value( JSONArray values, String name ) throws Exception {
		for( int i = 0; i < values.length(); i++ )
			if( values.getJSONObject( i ).getString( "n" ).equals( name ) )
				return values.getJSONObject( i ).get( "v" ).toString();
		// No field of that name: the whole array comes back instead, so an assertEquals against it
		// fails with all the values in its message.
		return values.toString();
	}

	@Test
	public void toolbarOfASavedEmployeeShowsMail() throws Exception {
		Document employee = saveEmployee( "mail" + System.nanoTime() );
		try {
			session = new ClientSession();
			// The empty request comes before the one with the login parameters, as
			// GuiJobsTest.login does it.
			request( "", null );
			request( "login=su&password=su", null );
			// ApplicationServlet opens a value starting with ^ as a document link and parses any
			// other as a query.
			String document = request( "open=" + URLEncoder.encode( new DocumentLink( employee ).toString(), "UTF-8" ), null );
			assertTrue( document, document.contains( employee.stringValue( "Name" ) + "</td>" ) );
			// (?s) lets .* cross line breaks in the page; the toolbar offers Mail when an input's
			// name ends in .act.Mail.
			assertTrue( document, document.matches( "(?s).*name=\"Id_\\w+\\.act\\.Mail\".*" ) );
		}
		finally {
			employee.delete( "Shredder" );
		}
	}

	@Test
	public void teamCalendarShowsTwoEmployeesEntriesAndSavesAMove() throws Exception {
		Server server = Server.getServer();
		User su = server.getAccessManager().getUserById( "0", User.SUPERUSER );
		// The first employee carries su's own name, the second a unique one.
		Document mine = saveEmployee( su.getName() ), other = saveEmployee( "tc" + System.nanoTime() );
		String myLink = new DocumentLink( mine ).clean().toString(), otherLink = new DocumentLink( other ).clean().toString();
		// Mine runs from 9 to 17 today; the other's starts tomorrow at 8 and ends the day after at
		// 12.
		Document myEntry = saveEntry( mine, today( 0, 9 ), today( 0, 17 ) ), otherEntry = saveEntry( other, today( 1, 8 ), today( 2, 12 ) );
		try {
			session = new ClientSession();
			// Login and showing the TeamCalendar view go in one request; gui=5 makes
			// ApplicationServlet log in a Gui5Application, whose answers are JSON.
			JSONObject calendar = new JSONObject( request( "login=su&password=su&clientId=0&gui=5&action=show&ref=TeamCalendar", null ) );
			assertFalse( calendar.toString(), calendar.has( "problems" ) );
			// A body makes request a POST; the answer lists the ID_Employee options, which must
			// include both employees' links.
			String options = request( "action=options", "{\"TeamCalendar\":[\"ID_Employee\"]}" );
			assertTrue( options, options.contains( myLink ) && options.contains( otherLink ) );
			// Committing the other employee into ID_Employee adds him to the calendar; this
			// answer, not the first one, carries his entries.
			JSONObject added = new JSONObject( request( "action=commit",
				"{\"values\":{\"TeamCalendar\":[{\"n\":\"ID_Employee\",\"v\":\"" + otherLink + "\"}]}}" ) );
			JSONArray values = calendar.getJSONObject( "values" ).getJSONArray( "TeamCalendar" );
			JSONArray changed = added.getJSONObject( "values" ).getJSONArray( "TeamCalendar" );
			assertEquals( "[\"" + new DocumentLink( myEntry ) + "\"]", value( values, "ID_Entries_" + myLink ) );
			assertEquals( "[\"" + new DocumentLink( otherEntry ) + "\"]", value( changed, "ID_Entries_" + otherLink ) );

			// The move targets the date three days ahead with offset 0 and keeps the times of day,
			// so 9 to 17 today becomes 9 to 17 on that day, as the two assertions below check.
			String target = new SimpleDateFormat( "yyyy-MM-dd" ).format( today( 3, 0 ).getTime() );
			JSONObject moved = new JSONObject( request( "action=action", "{\"ref\":\"TeamCalendar\",\"name\":\"ID\",\"action\":\"move\",\"Params\":{"
				+ "\"entry\":\"" + new DocumentLink( myEntry ) + "\",\"target\":\"" + target + "\",\"offset\":0,\"users\":[\"" + myLink + "\"]}}" ) );
			assertFalse( moved.toString(), moved.has( "problems" ) );
			// Read back from the server, so the assertions see what the move saved.
			Document saved = server.getDocument( new DocumentLink( myEntry ), true );
			assertEquals( today( 3, 9 ).getTime(), saved.dateTimeValue( "Start" ).getTime() );
			assertEquals( today( 3, 17 ).getTime(), saved.dateTimeValue( "End" ).getTime() );
		}
		finally {
			// Entries are deleted before the employees they link to.
			myEntry.delete( "Shredder" );
			otherEntry.delete( "Shredder" );
			mine.delete( "Shredder" );
			other.delete( "Shredder" );
		}
	}

	@Test
	public void teamCalendarEntrySavedAndClosedOpensAgainWithItsValues() throws Exception {
		User su = Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER );
		// entry stays null until the created view has been saved; the finally block deletes it
		// only then.
		Document mine = saveEmployee( su.getName() ), entry = null;
		String myLink = new DocumentLink( mine ).clean().toString(), day = new SimpleDateFormat( "yyyy-MM-dd" ).format( today( 4, 0 ).getTime() );
		try {
			session = new ClientSession();
			request( "login=su&password=su&clientId=0&gui=5&action=show&ref=TeamCalendar", null );
			JSONObject created = new JSONObject( request( "action=action", "{\"ref\":\"TeamCalendar\",\"name\":\"ID\",\"action\":\"create\",\"Params\":{"
				+ "\"start\":\"" + day + "\",\"end\":\"" + day + "\",\"users\":[\"" + myLink + "\"]}}" ) );
			// The first view of the answer is the new entry's form; its ref serves below both as
			// the view's key and, through DocumentLink, as the saved document's link.
			String ref = created.getJSONArray( "views" ).getJSONObject( 0 ).getString( "ref" );
			String saved = request( "action=action", "{\"ref\":\"" + ref + "\",\"name\":\"*\",\"action\":\"SaveAndClose\"}" );
			entry = Server.getServer().getDocument( new DocumentLink( ref ), true );
			// clearProblems must name the closed view and my employee link; comparing sets ignores
			// their order, and strictJson makes a parse error of the answer fail the test.
			assertEquals( new HashSet<Object>( Arrays.asList( ref, myLink ) ), new HashSet<Object>( (List<?>)strictJson( saved ).get( "clearProblems" ) ) );
			// the client's commit of the closed view comes late and buffers its ref again
			request( "action=commit", "{\"values\":{\"" + ref + "\":[]}}" );
			// Reopens the saved entry from the calendar by its ref; the answer's values are keyed
			// by that ref.
			JSONArray values = new JSONObject( request( "action=action", "{\"ref\":\"TeamCalendar\",\"name\":\"ID\",\"action\":\"edit\",\"Params\":{\"entry\":\"" + ref + "\"}}" ) )
				.getJSONObject( "values" ).getJSONArray( ref );
			assertEquals( "[\"" + myLink + "\"]", value( values, "User" ) );
			assertTrue( values.toString(), value( values, "Start" ).startsWith( day ) && value( values, "End" ).startsWith( day ) );
		}
		finally {
			if( entry != null )
				entry.delete( "Shredder" );
			mine.delete( "Shredder" );
		}
	}

	@Test
	public void teamCalendarLoadListsTwoEntriesSavedFromTheCreateView() throws Exception {
		Document mine = saveEmployee( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ).getName() );
		String myLink = new DocumentLink( mine ).clean().toString(), day = new SimpleDateFormat( "yyyy-MM-dd" ).format( today( 5, 0 ).getTime() );
		List<String> refs = new ArrayList<String>();
		try {
			session = new ClientSession();
			request( "login=su&password=su&clientId=0&gui=5&action=show&ref=TeamCalendar", null );
			// Two entries are created and saved on the same day; their refs are collected for the
			// load check and for cleanup.
			for( int i = 0; i < 2; i++ ) {
				refs.add( new JSONObject( request( "action=action", "{\"ref\":\"TeamCalendar\",\"name\":\"ID\",\"action\":\"create\",\"Params\":{"
					+ "\"start\":\"" + day + "\",\"end\":\"" + day + "\",\"users\":[\"" + myLink + "\"]}}" ) ).getJSONArray( "views" ).getJSONObject( 0 ).getString( "ref" ) );
				request( "action=action", "{\"ref\":\"" + refs.get( i ) + "\",\"name\":\"*\",\"action\":\"SaveAndClose\"}" );
			}
			// Loading that one day with refresh false must list both saved entries under my
			// employee.
			JSONObject loaded = new JSONObject( request( "action=action", "{\"ref\":\"TeamCalendar\",\"name\":\"ID\",\"action\":\"load\",\"Params\":{"
				+ "\"start\":\"" + day + "\",\"end\":\"" + day + "\",\"refresh\":false}}" ) );
			String entries = value( loaded.getJSONObject( "values" ).getJSONArray( "TeamCalendar" ), "ID_Entries_" + myLink );
			assertTrue( entries, entries.contains( "\"" + refs.get( 0 ) + "\"" ) && entries.contains( "\"" + refs.get( 1 ) + "\"" ) );
		}
		finally {
			// Each collected ref is read back and deleted, so entries saved before a failed
			// assertion are removed too.
			for( String ref : refs )
				Server.getServer().getDocument( new DocumentLink( ref ), true ).delete( "Shredder" );
			mine.delete( "Shredder" );
		}
	}

	@Test
	public void mailViewListsTwoFetchedMailsWithTheirRowActions() throws Exception {
		Document employee = saveEmployee( Server.getServer().getAccessManager().getUserById( "0", User.SUPERUSER ).getName() );
		String subject = "Mail view " + System.nanoTime();
		// The helper from Pop3DaemonJobTest provides the two mails for the employee and returns
		// the GreenMail server, stopped in finally; their subjects end in " 0" and " 1".
		GreenMail pop3 = Pop3DaemonJobTest.serveTwoMails( employee, subject );
		try {
			session = new ClientSession();
			request( "login=su&password=su&clientId=0&gui=5&action=show&ref=Mailer", null );
			// The Pop3 action on the Mailer view fetches the mails and answers the list.
			String list = request( "action=action", "{\"ref\":\"Mailer\",\"name\":\"*\",\"action\":\"Pop3\"}" );
			assertTrue( list, list.contains( "\"Subject\":\"" + subject + " 0\"" ) && list.contains( "\"Subject\":\"" + subject + " 1\"" ) );
			// The row actions must appear in this order: Remove, Reply, Forward.
			assertTrue( list, list.contains( "\"rowActions\":[\"Overview/Entries/RowAction_Remove\",\"Overview/Entries/RowAction_Reply\",\"Overview/Entries/RowAction_Forward\"]" ) );
			for( String action : new String[] { "Remove", "Reply", "Forward" } )
				assertTrue( list, list.contains( "\"a\":\"RowAction_" + action + "\",\"name\":\"Entries\",\"c\":\"" + action + "\"" ) );
			// The fetched mail documents are found by their subjects and deleted.
			for( int i = 0; i < 2; i++ )
				Pop3DaemonJobTest.fetched( subject + " " + i ).delete( "Shredder" );
		}
		finally {
			pop3.stop();
			employee.delete( "Shredder" );
		}
	}

	/** The answer as read by a strict JSON parser (JSON.parse of Rhino). */
	private static Map<?, ?> strictJson( String text ) throws Exception {
		// Rhino binds a Context to the current thread on enter; the exit in finally pairs with it.
		Context context = Context.enter();
		try {
			// JsonParser needs a scope from initStandardObjects; the parsed top-level object is
			// read as a Map, and arrays in it as Lists.
			return (Map<?, ?>)new JsonParser( context, context.initStandardObjects() ).parseValue( text );
		}
		finally {
			Context.exit();
		}
	}

}
