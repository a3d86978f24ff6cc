/*
 * Logging calls on log4j Priority and Level types: messages at fixed levels with an optional
 * Throwable, a generic call with an explicit priority, changing a level by name, and checks
 * whether debug or a given priority is enabled. LogWriter sends each line through the priority
 * form with a null Throwable.
 */
package com.cyteto.v20.log;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

public interface Logger {
	
	public void log( final Priority priority, 
			final String message, 
			final Throwable t );
	
	public void log( Throwable t );

	public void fatal( Throwable t );

	public void error( String message, Throwable t );

	public void warn( String message, Throwable t );

	public void error( String message );

	public void warn( String message );
	
	public void fatal( String message );

	public void fatal( String message, Throwable t );

	public void debug( String message );
	
	public void debug( String message, Throwable t );

	public void info( String message, Throwable t );

	public void log( String message );

	public void log( String message, Throwable t );
	
	public void setLevel( String priorityName, Level newLevel );

	public void info( String info );

	/**
	 * @return Whether debug logging is enabled.
	 */
	public boolean isDebugEnabled();

	public boolean isLogLevelEnabled( Priority priority );
	
}
