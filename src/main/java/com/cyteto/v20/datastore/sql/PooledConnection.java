/*
 * Holds one JDBC connection with the bookkeeping a connection pool needs. It keeps a process-wide
 * unique id, the creation time, the current or last usage text and stack, and the times the
 * connection was last handed out and returned. The pool attaches itself through pool and detaches
 * through unpool. setInfo and setLastReturned mark the start and end of each use, and longInfo
 * turns those times into a multi-line status report.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wrapper for an SQL connection in pool.
 */
public class PooledConnection {
	
	
	private Connection connection;
	private ConnectionPool connectionPool;
	private long timestamp;
	private String info;
	private long lastUsed;
	private long lastReturned;
	private long id;
	private int hashCode;
	private String stack;
	
	private static SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss,SSS" );
	private static NumberFormat decimalFormat = new DecimalFormat( "####0.000" );
		
	/**
	 * Counter shared by all instances, so ids are unique within the process; equals and hashCode
	 * rely on them.
	 */
	private static AtomicLong ids = new AtomicLong();

	
	protected PooledConnection( Connection connection, String info, String stack ) {
		
		this.connection = connection;
		this.info = info;
		this.stack = stack;
		
		id = ids.getAndIncrement();
		
		timestamp = System.currentTimeMillis();
		lastUsed = timestamp;
		// Hash is derived from the id alone, matching equals, which compares ids only.
		hashCode = new Long( id ).hashCode();
		
	}
	
	
	protected void pool( ConnectionPool connectionPool ) {
		this.connectionPool = connectionPool;
	}
	
	
	protected void unpool() {
		this.connectionPool = null;
	}
	
	
	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}
	
	
	public Connection getConnection() throws SQLException {
		
		// A missing or closed connection is refused with SQLException instead of being handed out.
		if ( connection == null ) {
			throw new SQLException( "Connection is null" );
		}
		
		if ( connection.isClosed() ) {
			throw new SQLException( "Connection is closed" );
		}
		
		return connection;
		
	}
	
	
	public void close() {

		// Closing is best effort: any exception from isClosed or close is swallowed, so callers
		// never see a failure here.
		try {
			if ( connection != null && ! connection.isClosed() ) {
				connection.close();
			}
		}
		catch ( Exception e ) {
		}
		
	}

	
	public long getTimestamp() {
		return timestamp;
	}
	
	
	public String getInfo() {
		return info;
	}
	
	
	public void setInfo( String info, String stack ) {
		this.info = info;
		this.stack = stack;
		// Starting a new use refreshes lastUsed, which longInfo compares with lastReturned to
		// choose IN USE or FREE.
		lastUsed = System.currentTimeMillis();
	}
	
	
	public long getLastUsed() {
		return lastUsed;
	}
	
	
	public void setLastReturned( long currentTimeMillis ) {
		lastReturned = currentTimeMillis;
	}
	
	
	public long getLastReturned() {
		return lastReturned;
	}
	
	
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	
	@Override
	public boolean equals( Object o ) {
		if ( o instanceof PooledConnection ) {
			return id == ((PooledConnection) o).id;
		}
		else {
			return false;
		}
	}

	
	public Long getId() {
		return id;
	}

	
	@Override
	public String toString() {
		return id + " " + info;
	}
	
	
	public String longInfo( String indent, long showTraceIfDurationLongerThanMs, boolean showTraceIfFreeConnections ) {
		
		// A connection counts as in use when it was taken after it was last returned; a new one
		// has lastReturned 0, so it shows IN USE until its first return.
		boolean inUse = lastUsed > 0 && lastUsed > lastReturned;
		
		StringList longInfo = new StringList( "\n" + indent );
		
		longInfo.add( "Connection    : " + id + " [" + ( inUse ? "IN USE" : "FREE" ) + "]" );
		longInfo.add( "Created       : " + format( timestamp ) );

		long now = System.currentTimeMillis();
		
		if ( inUse ) {
			
			long since = now - lastUsed;
			longInfo.add( "In use since  : " + format( lastUsed ) );
			longInfo.add( "Duration      : " + formatDuration( since ) );
			// Usage text is wrapped at 75 characters, while the stack keeps its own line breaks
			// and is printed only once the use has lasted at least the threshold.
			split( info, longInfo, 75, "Current usage : " );
			
			if ( since >= showTraceIfDurationLongerThanMs ) {
				split( stack, longInfo, 0, "Stack trace   : " );
			}
			
		}
		else {

			// For a free connection the last use ran from lastUsed to lastReturned; for example
			// 1000 to 4500 ms gives 3.5 seconds.
			long duration = lastReturned - lastUsed;
			longInfo.add( "Last used     : " + format( lastUsed ) );
			longInfo.add( "Last duration : " + formatDuration( duration ) );
			split( info, longInfo, 75, "Last usage    : " );
			
			// Stacks of free connections are shown only when requested and only for uses longer
			// than the threshold.
			if ( showTraceIfFreeConnections && duration >= showTraceIfDurationLongerThanMs ) {
				split( stack, longInfo, 0, "Stack trace   : " );
			}
			
		}
		
		return longInfo.toString();
		
	}
	
	
	private static void split( String infoString, StringList target, int length, String caption ) {
		
		String[] lines = null;

		if ( length > 0 ) {
			lines = StringUtils.split( infoString, length );
		}
		else {
			lines = infoString.split( "\\r?\\n" );
		}
		
		if ( lines.length > 0 ) {
			
			target.add( caption + lines[0] );
			// Continuation lines are indented by the caption width so they line up under the first
			// line's text.
			String indent = StringUtils.repeat( " ", caption.length() );

			for ( int i = 1; i < lines.length; i++ ) {
				target.add( indent + lines[i] );
			}
			
		}
		
	}

	
	private String formatDuration( long duration ) {
		
		float seconds = duration / 1000f;
		
		// The shared static formatters are not thread-safe, so each use locks them.
		synchronized ( decimalFormat ) {
			return decimalFormat.format( seconds ) + "s";
		}
		
	}
	
	
	private String format( long timestamp ) {
		
		// A zero timestamp, such as lastReturned before the first return, prints as a dash.
		if ( timestamp == 0 ) {
			return "-";
		}
		else {
			
			synchronized ( timeFormat ) {
				return timeFormat.format( new Date( timestamp ) );
			}
			
		}
		
	}

	
}
