package com.cyteto.v20.log;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Iterator;

/**
 * A simple logger API within the Server application. 
 * LocalizeableObject allows to log messages dependent on the user language.
 */
public interface Log {
    
	/**
	 * Get name of log.
	 *
	 * @return LocalizeableObject.
	 */
	public LocalizeableObject getName();
	
	/**
	 * Set name of log.
	 *
	 * @param name LocalizeableObject.
	 */
	public void setName( LocalizeableObject name );
	
    /**
     * Add a message to this log.
     *
     * @param logLevel
     *            Priority of the message
     * @param o
     *            Message to add to the log
     */
    public void log( LogLevel logLevel, LocalizeableObject o );

    /**
     * "Accumulate" a message to this log.
     *
     * @param logLevel
     *            Priority of the message.
     * @param o
     *            Message to add to the log.
     * @param t
     *            Exception to add to the log.
     */
    public void log( LogLevel logLevel, LocalizeableObject o, Throwable t );

    /**
     * "Accumulate" an exception.
     *
     * @param logLevel
     *            Priority of the message
     * @param t
     *            Exception to accumulate.
     */
    public void log( LogLevel logLevel, Throwable t );

    /**
     * Accumulate an exception.
     *
     * @param t
     *            Exception to accumulate.
     */
    public void log( Throwable t );
  	
    /**
     * Just log a message to the accumulated log.
     * 
     * @param o
     *            Message.
     */
    public void error( LocalizeableObject o );
    
    /**
     * Log a message and exception to the accumulated log.
     * 
     * @param o
     *            Message.
     * @param t
     *            Exception.
     */
    public void error( LocalizeableObject o, Throwable t );
    
    /**
     * Just log a message to the accumulated log.
     * 
     * @param o
     *            Message.
     */
    public void warn( LocalizeableObject o );    

    /**
     * Log a message to the accumulated log.
     * 
     * @param o
     *            Message.
     * @param t
     *            Exception.
     */
    public void warn( LocalizeableObject o, Throwable t );
    
    /**
     * Log a message to the accumulated log.
     * 
     * @param o
     *            Message.
     */
    public void info( LocalizeableObject o );    
    
    /**
     * Log a message to the accumulated log.
     * 
     * @param o
     *            Message.
     */    
    public void debug( LocalizeableObject o );
    
    /**
     * These aliases of LogLevel let callers write Log.ERROR, for example, without importing
     * LogLevel. Fields of an interface are implicitly public, static and final, so every
     * implementation shares these same values.
     */
    public static final LogLevel DEBUG = LogLevel.DEBUG;
    public static final LogLevel INFO = LogLevel.INFO;
    public static final LogLevel WARNING = LogLevel.WARNING;
    public static final LogLevel ERROR = LogLevel.ERROR;
    
    /**
     * Log a message to the accumulated log.
     *
     * @param logMessage
     *            Message.
     */
    public void log( LogMessage logMessage );
    
    /**
     * Add all messages to this log.
     *
     * @param log
     *            Log to append to this log.
     */
    public void logAll( Log log );
    
    /**
     * Get all messages.
     *
     * @return Messages.
     */
    public Iterator<LogMessage> getMessages();
    
    /**
     * Get messages of a given level.
     *
     * @param level
     *            Log level.
     * @return Messages.
     */
    public Iterator<LogMessage> getMessages( byte level );
    
    /**
     * Get messages of a given level.
     *
     * @param level
     *            Log level.
     * @return Messages.
     */    
    public Iterator<LogMessage> getMessages( LogLevel level );
    
}
