/*
 * Exercises CalendarServlet through Jetty's LocalConnector, which takes raw HTTP text in memory
 * without opening a port. Each test starts the shared server and then a fresh Jetty held in the
 * two fields. It PUTs iCalendar events for this month and checks status codes and reply text of
 * GET, PROPFIND, REPORT and DELETE. request frames an HTTP/1.0 message, status cuts the code out
 * of the reply, and event with time build the iCalendar text. Events are deleted and Jetty stopped
 * in finally.
 */
package com.cyteto.v20.collab.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.collab.caldav.milton.Factory;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.GuiJobsTest;
import com.cyteto.v20.util.NumberUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * Events put into su's calendar through the servlet are kept as documents: listed, read, found by a
 * time range and deleted into the Default datastore's archive; an event's location comes back; two
 * users' calendars hold the same event.
 */
public class CalendarServletTest {

	/**
	 * Set by startJetty; request sends through it, so startJetty must run before any request.
	 */
	private LocalConnector connector;
	private org.eclipse.jetty.server.Server jetty;

	@Test
	public void eventsAreStoredListedQueriedAndDeleted() throws Exception {
		Server server = RunningServer.start();
		startJetty();
		// The path of su's calendar cal1, ending with a slash so event names can be appended.
		String calendar = calendar( AccessManager.getInstance().findUserByLogin( "su", "0", true ).getId() );
		// Both names carry nanoTime, so this run does not meet events that an earlier run left
		// behind.
		String first = "first" + System.nanoTime(), second = "second" + System.nanoTime();
		try {
			// the calendar lists the events of this month
			assertEquals( "201", status( "PUT", calendar + first, event( first, "Planning", 10, 9 ) ) );
			assertEquals( "201", status( "PUT", calendar + second, event( second, "Review", 20, 14 ) ) );

			String list = request( "PROPFIND", calendar, null );
			// Appending < anchors the match at the end of the href text, so a longer name that
			// starts the same way does not count.
			assertTrue( list.contains( calendar + first + "<" ) && list.contains( calendar + second + "<" ) );

			String get = request( "GET", calendar + first, null );
			// The status code sits at characters 9 to 11: in HTTP/1.1 200 OK, HTTP/1.1 and its
			// space take characters 0 to 8.
			assertEquals( "200", get.substring( 9, 12 ) );
			assertTrue( get.contains( "SUMMARY:Planning" ) && get.contains( "LOCATION:Hall 3" ) );
			// DTEND is one hour after DTSTART because event builds it from hour + 1.
			assertTrue( get.contains( "DTSTART:" + time( 10, 9 ) ) && get.contains( "DTEND:" + time( 10, 10 ) ) );

			// The range from day 19 00:00 to day 21 00:00 covers Review on day 20 at 14 but not
			// Planning on day 10.
			String report = request( "REPORT", calendar, "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<C:filter><C:comp-filter name=\"VCALENDAR\"><C:comp-filter name=\"VEVENT\"><C:time-range start=\"" + time( 19, 0 )
				+ "\" end=\"" + time( 21, 0 ) + "\"/></C:comp-filter></C:comp-filter></C:filter></C:calendar-query>" );
			assertTrue( report.contains( "SUMMARY:Review" ) );
			// first is the name under which Planning was stored, so its absence shows that the
			// filter left that event out.
			assertFalse( report.contains( first ) );

			// 204 is a successful delete with no body; the event then answers 404 and drops out of
			// the listing, while first stays readable.
			assertEquals( "204", status( "DELETE", calendar + second, null ) );
			assertEquals( "404", status( "GET", calendar + second, null ) );
			assertFalse( request( "PROPFIND", calendar, null ).contains( second ) );
			assertTrue( request( "GET", calendar + first, null ).contains( "SUMMARY:Planning" ) );
			// The deleted event is expected in the Default archive as a CalendarEvent; searching
			// by its name must find exactly one, still holding its summary.
			CollectionDocument archived = server.getComponentOfType( ArchiveManagerContainer.class ).getDefault( "Default" ).search( second, "CalendarEvent", null, null, true, server );
			assertEquals( 1, archived.getDocumentCount() );
			assertEquals( "Review", archived.getDocument( 0 ).stringValue( "Summary" ) );
		} finally {
			// The results are not checked, so an event that is already gone does not break
			// cleanup.
			request( "DELETE", calendar + first, null );
			request( "DELETE", calendar + second, null );
			jetty.stop();
		}
	}

	/**
	 * One event (one UID) is kept in su's calendar and in another user's: each GET answers that
	 * user's copy, and deleting one copy leaves the other.
	 */
	@Test
	public void oneEventInTwoUsersCalendars() throws Exception {
		Server server = RunningServer.start();
		String login = "caldav" + System.nanoTime(), uid = "shared" + System.nanoTime();
		// A new user with this login; finally deletes it by login through the access manager.
		Document user = GuiJobsTest.saveUser( login );
		// the calendar tree lists the users it finds first: a new tree lists the new user too
		Field tree = Factory.class.getDeclaredField( "instance" );
		// setAccessible lets the test write the field whatever its modifier, and the null target
		// works only because the field is static.
		tree.setAccessible( true );
		tree.set( null, null );
		startJetty();
		String mine = calendar( server.getAccessManager().findUserByLogin( "su", "0", true ).getId() );
		String other = calendar( user.intValue( "Id" ) );
		try {
			assertEquals( "201", status( "PUT", mine + uid, event( uid, "Planning", 10, 9 ) ) );
			// The same UID in the other user's calendar, with a different summary, is created too,
			// so each calendar holds its own copy.
			assertEquals( "201", status( "PUT", other + uid, event( uid, "Review", 10, 9 ) ) );
			assertTrue( request( "GET", mine + uid, null ).contains( "SUMMARY:Planning" ) );
			assertTrue( request( "GET", other + uid, null ).contains( "SUMMARY:Review" ) );
			// Deleting the other user's copy must leave su's copy, which still reads Planning.
			assertEquals( "204", status( "DELETE", other + uid, null ) );
			assertTrue( request( "GET", mine + uid, null ).contains( "SUMMARY:Planning" ) );
		} finally {
			request( "DELETE", mine + uid, null );
			request( "DELETE", other + uid, null );
			jetty.stop();
			server.getAccessManager().deleteUser( "0", login );
		}
	}

	private void startJetty() throws Exception {
		jetty = new org.eclipse.jetty.server.Server();
		connector = new LocalConnector( jetty );
		jetty.addConnector( connector );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( CalendarServlet.class, "/cal/*" );
		jetty.setHandler( context );
		jetty.start();
	}

	private static String calendar( int userId ) {
		// Client 0, the user Id formatted by NumberUtils and the fixed calendar name cal1.
		return "/projectile/cal/0/users/" + NumberUtils.formatInt( userId ) + "/calendars/cal1/";
	}

	/**
	 * The whole HTTP/1.0 response: status line, headers and body.
	 */
	private String request( String method, String uri, String body ) throws Exception {
		// A null body becomes empty, so Content-Length is 0.
		body = body == null ? "" : body;
		// Content-Length counts UTF-8 bytes, not characters, so a body with non-ASCII text is
		// still framed correctly. Depth 1 is sent with every method; for PROPFIND it asks for the
		// collection and its direct members.
		return connector.getResponse( method + " " + uri + " HTTP/1.0\r\nDepth: 1\r\nContent-Length: "
			+ body.getBytes( StandardCharsets.UTF_8 ).length + "\r\n\r\n" + body );
	}

	private String status( String method, String uri, String body ) throws Exception {
		// Assumes the reply starts with a full status line; a reply shorter than 12 characters
		// throws.
		return request( method, uri, body ).substring( 9, 12 );
	}

	private static String event( String uid, String summary, int day, int hour ) {
		// Lines end in CRLF as iCalendar requires. With hour 23, time receives 24 for the end, and
		// the lenient Calendar rolls that over to 00:00 of the next day.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:" + time( day, hour )
			+ "\r\nDTEND:" + time( day, hour + 1 ) + "\r\nSUMMARY:" + summary + "\r\nLOCATION:Hall 3\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	/**
	 * That day and hour of this month, in UTC.
	 */
	private static String time( int day, int hour ) {
		// Year and month come from now in the default time zone; the seconds are zeroed but the
		// milliseconds stay, and the pattern does not print them.
		Calendar calendar = Calendar.getInstance();
		calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), day, hour, 0, 0 );
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );
		// The fields are set in the local zone and formatted in UTC, so the text shifts by the
		// offset: at UTC+2, day 10 at hour 9 prints as T070000Z.
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format.format( calendar.getTime() );
	}

}
