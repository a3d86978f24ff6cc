package com.cyteto.v20.log;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.util.LogEntry;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message in the log.
 * <p>
 * Message can also store additional objects to be output in the log.
 */
public class LogMessage implements Serializable {

	/**
	 * Version of the class format for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maximal number of additional data pieces.
	 */
	public final static int NUM_VALUES = 10;
	
	/**
	 * An empty list for getActions() ensuring that getActions()
	 * never returns null.
	 * 
	 * @see #getActions()
	 */
	private static final List<Action> EMPTY_LIST = new ArrayList<Action>();
	
	/**
	 * The time when the message occurred.
	 */
	private Date time;

	/**
	 * The log level.
	 */
	private LogLevel logLevel;

	/**
	 * The message description.
	 */
	private LocalizeableObject message;

	/**
	 * An optional exception for logging additional information
	 * about the message.
	 */
	private Throwable exception;

	/**
	 * Icons to be shown with the message.
	 */
	private String[] icons;
	
	/**
	 * Actions which can be done in case of the log message.
	 */
	private List<Action> actions;
	
	/**
	 * Values can be one of the NUM_VALUES placeholders
	 * in the message description. For example
	 * "Price must be between %1% and %2% USD". 
	 */
	private List<LocalizeableObject> values;
	
	/**
	 * Link pointing to something when message is clicked.
	 */
	private DocumentLink link1;
	
	/**
	 * Link pointing to something when message is clicked again.
	 */
	private DocumentLink link2;
	
	/**
	 * Constructor.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage ) {
		// Constructors without a Date leave time null. Actions and values stay null until first
		// added.
		this.logLevel = logLevel;
		this.message = logMessage;
	}

	/**
	 * Constructor.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 * @param icon Icon to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, String icon ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		// A single icon is wrapped in a one-element array. A null icon still gives an array
		// holding null.
		icons = new String[ 1 ];
		icons[ 0 ] = icon;
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 * @param icons Icons to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, String[] icons ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		// The caller's array is stored as passed, so later changes to it show up in this message.
		this.icons = icons;
	}	
	
	/**
	 * Initialize with exception.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Exception thrown.".
	 * @param exception an exception with stack trace.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Throwable exception ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.exception = exception;		
	}
	
	/**
	 * Initialize with exception and icons.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Exception thrown.".
	 * @param exception an exception with stack trace.
	 * @param icons Icons to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Throwable exception, String[] icons ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.exception = exception;		
		this.icons = icons;
	}

	/**
	 * Initialize with Throwable.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Exception thrown.".
	 * @param exception an exception with stack trace.
	 * @param icon Icon to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Throwable exception, String icon ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.exception = exception;		
		this.icons = new String[ 1 ];
		icons[ 0 ] = icon;
	}
	
	/**
	 * Constructor initializing the time as specified.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 * @param time Time of log message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Date time ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.time = time;
	}	

	/**
	 * Constructor initializing the time and icons as specified.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 * @param time Time of log message.
	 * @param icons Icons to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Date time, String[] icons ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.time = time;
		this.icons = icons;
	}	
	
	/**
	 * Constructor initializing the time and icon as specified.
	 * 
	 * @param logLevel Priority.
	 * @param logMessage Content e.g. "Object created.".
	 * @param time Time of log message.
	 * @param icon Icon to be shown before message.
	 */
	public LogMessage( LogLevel logLevel, LocalizeableObject logMessage, Date time, String icon ) {
		this.logLevel = logLevel;
		this.message = logMessage;
		this.time = time;
		this.icons = new String[ 1 ];
		icons[ 0 ] = icon;
	}
	
	/**
	 * Initialize with message from log entry.
	 * 
	 * @param logEntry Log entry.
	 */
	public LogMessage( LogEntry logEntry ) {
		// The entry's type is converted to a LogLevel by LogUtils.newLevel.
		this( LogUtils.newLevel( logEntry.getType() ), 
			logEntry.getMessage(), 
			logEntry.getException(), 
			logEntry.getIcons() );
	}
	
	public LogMessage( LogLevel logLevel, BsmException ex ) {
		// The message is the "ExceptionType" string with the exception class name. The exception
		// itself is kept for the stack trace.
		this( logLevel, new LocalizedString( "ExceptionType", ex.getClass().getName() ), ex );
	}

	/**
	 * Get message creation time.
	 * 
	 * @return Time.
	 */
	public Date getTime() {
		return time;
	}
	
	/**
	 * Set message creation time.
	 * 
	 * @param time Time.
	 */
	public void setTime( Date time ) {
		this.time = time;
	}
	
	/**
	 * Get the priority of this message.
	 * 
	 * @return Priority.
	 */
	public LogLevel getLevel() {
		return logLevel;
	}

	/**
	 * Get message content of this LogMessage.
	 * 
	 * @return Message.
	 */
	public LocalizeableObject getMessage() {
		return message;
	}

	/**
	 * Get the exception, if there is any.
	 * 
	 * @return Exception.
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * Get the icons to be shown e.g. on client side.
	 * 
	 * @return Icons.
	 */
	public String[] getIcons() {
		return icons;
	}
	
	/**
	 * Get actions associated with message.
	 * Won't be null, but at least empty list.
	 * 
	 * @return Actions (non null).
	 */
	public List<Action> getActions() {
		// EMPTY_LIST is one list shared by all messages. Callers must add through addAction, never
		// to the returned list.
		return actions == null ? EMPTY_LIST : actions;
	}
	
	/**
	 * Add an action to this log message.
	 * 
	 * @param action An Action object.
	 */
	public void addAction( Action action ) {
		if ( actions == null ) {
			actions = new ArrayList<Action>();
		}
		actions.add( action );
	}

	/**
	 * Add actions to this log message.
	 * 
	 * @param newActions List of actions.
	 */
	public void addActions( List<Action> newActions ) {
		if ( actions == null ) {
			actions = new ArrayList<Action>();
		}
		// newActions must not be null, because addAll throws on null.
		actions.addAll( newActions );
	}

	/**
	 * Get message text.
	 */
	@Override
	public String toString() {
		// The cast picks the Translator overload, since a bare null would be ambiguous with
		// toString(String).
		return toString( (Translator) null );
	}
	
	/**
	 * Get message content as localised string.
	 * 
	 * @param translator Translator used for the message.
	 * @return As string.
	 */
	public String toString( Translator translator ) {
		StringBuffer result = new StringBuffer();
		if ( message != null ) {
			result.append( message.toString( translator ) );
		}
		if ( exception != null ) {
			toStringException( exception, result );
		}
		return result.toString();
	}

	/**
	 * Same as toString(Translator), but the message is localised by language code.
	 */
	public String toString( String language ) {

		StringBuffer result = new StringBuffer();
		if ( message != null ) {
			result.append( message.toString( language ) );
		}
		if ( exception != null ) {
			toStringException( exception, result );
		}
		return result.toString();
		
	}
	
	/**
	 * Get a string representation of the exception.
	 * 
	 * @param exception Exception to print.
	 * @param result StringBuffer to append exception text (stack trace) to.
	 */
	private void toStringException( Throwable exception, StringBuffer result ) {
		final StringWriter sout = new StringWriter();
		// Appends the full stack trace, then recurses into the cause. BsmException supplies its
		// root cause instead of getCause.
		exception.printStackTrace( new PrintWriter( sout ) );
		result.append (sout.toString() );		
		Throwable cause = null;
		if ( exception instanceof BsmException ) {
			cause = ( (BsmException) exception ).getRootCause();
		} else {
			cause = exception.getCause();
		}
		// Stops when there is no cause, or when a throwable reports itself as its own cause.
		if ( cause != null && cause != exception ) {
			toStringException( cause, result );
		}
	}
	
	public void setValue( int number, String value ) {
		// Plain text is wrapped with a null key. The cast selects the String constructor.
		setValue( number, new LocalizedString( ( String ) null, value ) );
	}
	
	public void setValue( int number, LocalizeableObject value ) {
		// values stays null until the first setValue, and getValues returns null before that.
		if ( values == null ) {
			values = new ArrayList<LocalizeableObject>();
		}
		// number is not stored. Values keep call order, and repeating a number adds another entry
		// instead of replacing one.
		values.add( value );
	}
	
	public List<LocalizeableObject> getValues() {
		return values;
	}

	public DocumentLink getLink1() {
		return link1;
	}

	public void setLink1( DocumentLink link1 ) {
		this.link1 = link1;
	}

	public DocumentLink getLink2() {
		return link2;
	}

	public void setLink2( DocumentLink link2 ) {
		this.link2 = link2;
	}
	
}
