package com.cyteto.v20.collab.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.util.NumberUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * Events put into su's calendar through the servlet are kept as documents: listed, read, found by a
 * time range and deleted; an event's location comes back.
 */
public class CalendarServletTest {

	private LocalConnector connector;

	@Test
	public void eventsAreStoredListedQueriedAndDeleted() throws Exception {
		RunningServer.start();
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
		connector = new LocalConnector( jetty );
		jetty.addConnector( connector );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( CalendarServlet.class, "/cal/*" );
		jetty.setHandler( context );
		jetty.start();
		String su = NumberUtils.formatInt( AccessManager.getInstance().findUserByLogin( "su", "0", true ).getId() );
		String calendar = "/projectile/cal/0/users/" + su + "/calendars/cal1/";
		String first = "first" + System.nanoTime(), second = "second" + System.nanoTime();
		try {
			// the calendar lists the events of this month
			assertEquals( "201", status( "PUT", calendar + first, event( first, "Planning", 10, 9 ) ) );
			assertEquals( "201", status( "PUT", calendar + second, event( second, "Review", 20, 14 ) ) );

			String list = request( "PROPFIND", calendar, null );
			assertTrue( list.contains( calendar + first + "<" ) && list.contains( calendar + second + "<" ) );

			String get = request( "GET", calendar + first, null );
			assertEquals( "200", get.substring( 9, 12 ) );
			assertTrue( get.contains( "SUMMARY:Planning" ) && get.contains( "LOCATION:Hall 3" ) );
			assertTrue( get.contains( "DTSTART:" + time( 10, 9 ) ) && get.contains( "DTEND:" + time( 10, 10 ) ) );

			String report = request( "REPORT", calendar, "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<C:filter><C:comp-filter name=\"VCALENDAR\"><C:comp-filter name=\"VEVENT\"><C:time-range start=\"" + time( 19, 0 )
				+ "\" end=\"" + time( 21, 0 ) + "\"/></C:comp-filter></C:comp-filter></C:filter></C:calendar-query>" );
			assertTrue( report.contains( "SUMMARY:Review" ) );
			assertFalse( report.contains( first ) );

			assertEquals( "204", status( "DELETE", calendar + second, null ) );
			assertEquals( "404", status( "GET", calendar + second, null ) );
			assertFalse( request( "PROPFIND", calendar, null ).contains( second ) );
			assertTrue( request( "GET", calendar + first, null ).contains( "SUMMARY:Planning" ) );
		} finally {
			request( "DELETE", calendar + first, null );
			request( "DELETE", calendar + second, null );
			jetty.stop();
		}
	}

	/**
	 * The whole HTTP/1.0 response: status line, headers and body.
	 */
	private String request( String method, String uri, String body ) throws Exception {
		body = body == null ? "" : body;
		return connector.getResponse( method + " " + uri + " HTTP/1.0\r\nDepth: 1\r\nContent-Length: "
			+ body.getBytes( StandardCharsets.UTF_8 ).length + "\r\n\r\n" + body );
	}

	private String status( String method, String uri, String body ) throws Exception {
		return request( method, uri, body ).substring( 9, 12 );
	}

	private static String event( String uid, String summary, int day, int hour ) {
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:" + time( day, hour )
			+ "\r\nDTEND:" + time( day, hour + 1 ) + "\r\nSUMMARY:" + summary + "\r\nLOCATION:Hall 3\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	/**
	 * That day and hour of this month, in UTC.
	 */
	private static String time( int day, int hour ) {
		Calendar calendar = Calendar.getInstance();
		calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), day, hour, 0, 0 );
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format.format( calendar.getTime() );
	}

}
