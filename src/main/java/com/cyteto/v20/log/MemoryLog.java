package com.cyteto.v20.log;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.base.AbstractLog;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.html.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A log storing all messages in a list.
 */
public class MemoryLog extends AbstractLog implements Iterable<LogMessage>, Serializable {
    
	private static final long serialVersionUID = 1L;

	/**
	 * The content of the log.
	 */
	private List<LogMessage> messages = new ArrayList<LogMessage>();
    
	/**
	 * The language associated with this log.
	 * If null, no localisation will be done.
	 */
	private String language;
	
	/**
	 * Create an initialized MemoryLog.
	 *  
	 * @param localTime Local time of the log.
	 */
	public MemoryLog( LocalTime localTime ) {
		super( localTime, null );
	}
	
	/**
	 * Create an initialized log.
	 */
	public MemoryLog() {
		// The cast picks the LocalTime constructor over the Application one for null.
		super( (LocalTime) null, null );
	}

	/**
	 * Create an initialized log.
	 * 
	 * @param localTime Local time of the log.
	 * @param name A name assigned to messages.
	 */
	public MemoryLog( LocalTime localTime, LocalizeableObject name ) {
		super( localTime, name );
	}
	
    /**
     * Create an initialized log. Information like 
     * the language will be used from the application
     * object which is also needed for log time ticks.
     * 
     * @param application Log language is taken from an application.
	 */
    public MemoryLog( Application application ) {
    	// A null application is allowed. language then stays null and toString does no
    	// localisation.
    	this( application == null ? null : application.getLocalTime(), null );
    	if ( application != null ) {
    		this.language = application.getLanguage();
    	}
    }

    /**
     * Create a log. The local time is taken
     * from the application object.
     * 
     * @param application Application providing the local time.
     * @param name A name assigned to messages.
	 */
    public MemoryLog( Application application, LocalizeableObject name ) {
    	// Unlike MemoryLog(Application), this constructor leaves language null.
    	this( application == null ? null : application.getLocalTime(), name );
    }
    		
    /**
     * {@inheritDoc}
     */
    @Override
    public void log( LogMessage logMessage ) {
        messages.add( logMessage );
    }
    
	/**
	 * Get an iterator through the log messages.
	 * 
	 * @return A log message iterator.
	 */
    @Override
    public Iterator<LogMessage> getMessages() {
    	// Iterates the live list, so logging while iterating breaks the iteration.
    	return messages.iterator();
    }
	
    /**
     * Get the number of messages in this log.
     * 
     * @return Number of messages.
     */
    public int size() {
    	return messages.size();
    }
    
    /**
     * Get the highest existing log level. If the log is empty, null is returned.
     * 
     * @return The highest level.
     */
    public LogLevel getMax() {
		LogLevel max = null;
		for ( LogMessage logMessage : messages ) {
			// Ordering comes from LogUtils.compare. On equal levels the first message's level is
			// kept.
			if ( max == null || LogUtils.compare( logMessage.getLevel(), max ) > 0 ) {
				max = logMessage.getLevel();
			}
		}
		return max;
    }
    
    /**
     * Check whether at least one log message has level ERROR,
     * i.e. the log level ERROR occurred.
     * 
     * @return Whether there is an error level message.
     */
    public boolean hasErrors() {
    	for ( LogMessage logMessage : messages ) {
    		// Only the exact level ERROR counts, compared by reference.
    		if ( logMessage.getLevel() == LogLevel.ERROR ) {
    			return true;
    		}
    	}
    	return false;
    }
    
    @Override
    public String toString() {
    	// Uses the language taken from the Application, or none if the log was built another way.
    	return toString( language );
    }
    
    /**
     * Get log contents.
     * 
     * @param application Application to be used for translation.
     * @return A String.
     */
    public String toString( Translator application ) {
    	// The name comes first, then one line per message, each including any stack trace.
    	StringList toString = new StringList( "\n" );
    	if ( getName() != null ) {
    		toString.add( getName().toString( application ) );
    	}
    	for ( LogMessage logMessage : messages ) {
    		toString.add( logMessage.toString( application ) );
    	}
    	return toString.toString();
    }

    /**
     * Get log contents.
     * 
     * @param language E.g. "en".
     * @return A String.
     */
    public String toString( String language ) {
    	StringList toString = new StringList( "\n" );
    	if ( getName() != null ) {
    		toString.add( getName().toString( language ) );
    	}
    	for ( LogMessage logMessage : messages ) {
    		toString.add( logMessage.toString( language ) );
    	}
    	return toString.toString();
    }
    
    /**
     * Get string representation of log entries.
     * The exception stack trace will not be written.
     * 
     * @param translator Application to be used for translation.
     * @return A String.
     */
    public String getInfo( Translator translator ) {
    	StringList info = new StringList( "\n" );
    	// Messages without text are skipped even if they carry an exception. Only a BsmException
    	// adds detail.
    	for ( LogMessage logMessage : this ) {
    		LocalizeableObject message = logMessage.getMessage();
    		if ( message != null ) {
    			String line = message.toString( translator );
    			Throwable exception = logMessage.getException();
    			if ( exception instanceof BsmException ) {
    				String detail = ( (BsmException) exception ).getLocalizedMessage( translator );
    				if ( detail != null ) {
    					line += ": " + detail;
    				}
    			}
    			info.add( line );
    		}
    	}
    	return info.toString();
    }
    
    /**
     * Get messages of a given level.
     *
     * @param level Log level.
     * @return Messages.
     */
    @Override
    public Iterator<LogMessage> getMessages( byte level ) {
        // The byte is converted by LogUtils.newLevel before filtering.
        return getMessages( LogUtils.newLevel( level ) );
    }
    
	/**
	 * Get messages of a level.
	 * 
	 * @param logLevel A level.
	 * @return Messages.
	 */
    @Override
    public Iterator<LogMessage> getMessages( LogLevel logLevel ) {
    	// The result is a copy, so messages logged later do not appear in the returned iterator.
    	List<LogMessage> result = new ArrayList<LogMessage>();
    	for ( final LogMessage logMessage : messages ) {
    		if ( logMessage.getLevel() == logLevel ) {
    			result.add( logMessage );
    		}
    	}
    	return result.iterator();
    }
    
    /**
     * Test if the log has messages with a given level.
     * 
     * @param level The level to search for.
     * @return Whether there are messages of that level.
     */
    public boolean has( LogLevel level ) {
    	for ( LogMessage logMessage : messages ) {
    		if ( logMessage.getLevel() == level ) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
	 * Get a message specified by its index in the log.
	 * 
	 * @param index The index of the message in the log (0, 1, ...).
	 * @return Log message.
	 */
    public LogMessage getMessage( int index ) {
    	return get( index );
    }
    
    /**
     * Get a message specified by its index in the log.
     * 
     * @param index Index starting from 0.
     * @return Message.
     */
    public LogMessage get( int index ) {
    	// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
    	return messages.get( index ); 
    }

    /**
     * This makes it possible to iterate over the messages,
     * for example using an enhanced for loop like 
     * <br>
     * {@code
     * for (LogMessage logMessage : log) { 
     * 		... 
     * }
     * }
     * 
     * @return Iterator.
     */
	@Override
	public Iterator<LogMessage> iterator() {
		// Enhanced for loops over this log use the same live iterator as getMessages().
		return getMessages();
	}

    /**
     * Tells if the log has any information.
     * 
     * @return Returns whether the log contains something.
     */
    public boolean isEmpty() {
    	return size() == 0;
    }

    /**
     * Delete the content from the log.
     */
    public void clear() {
    	messages.clear();
    }
    
    /**
     * Get an HTML presentation of the log.
     * It doesn't include stack traces making the log very compact.
     * 
     * @param translator Translator for converting the log to a String.
     * @return HTML table reduced to log levels, messages.
     */
    public Html toHtml( Translator translator ) {
    	return toHtml( translator, -1 );
    }
    
    /**
     * Get the log as html (without stack trace etc.).
     * <pre>{@code
     * <table style="border-collapse: collapse; background-color: white;" border="1">
     * <tr>
     * <td>1.</td>
     * <td>Info</td>
     * <td>Task done ...</td>
     * </tr>
     * ... more than XY elements ...
     * </table>
     * }</pre>
     * 
     * @param translator Translator for converting the log to a String.
     * @param maxRows Maximum number of rows to be output. -1 means all.
     * @return HTML table reduced to log levels, messages.
     */
    public Html toHtml( Translator translator, int maxRows ) {

    	/* Message index. */
    	int index = 0;

    	/* Prepare HTML response. */
    	Html html = new Html();
    	html.s( "table", 
    			"style=border-collapse: collapse; " +
    			"background-color: white;", 
    			"border=1" );

    	/* Prepare log HTML. */    	
    	for ( LogMessage message : this ) {
    		
    		/* Message with details. */
    		String messageText = message.getMessage() == null ? null : message.getMessage().toString( translator );
    		// A BsmException adds its localised text on a new line. Other exceptions add their
    		// message, or the class's simple name, in parentheses.
    		Throwable ex = message.getException();
    		if ( ex != null ) {
    			if ( ex instanceof BsmException ) {
    				String detail = ( (BsmException) ex ).getLocalizedMessage( translator );
    				if ( detail != null ) {
    					messageText = messageText == null ? detail : messageText + "<br>" + detail;
    				}
    			} else {
    				String exMessage = ex.getMessage();
    				if ( J.isNull( exMessage ) ) {
    					exMessage = ex.getClass().getSimpleName();
    				}
    				if ( J.notEmpty( exMessage ) ) {
    					if ( J.isNull( messageText ) ) {
    						messageText = exMessage;
    					} else {
    						messageText +=
    							" (" + exMessage + ")";
    					}
    				}
    			}
    			
    		}

    		/* Table row. */
	    	html.s( "tr" );
	    	// Row numbers start at 1.
	    	html.tag( "td" ).add( ( 1 + index ) + ".").end();
	    	html.tag( "td" ).add( message.getLevel().toLocalizedString().toString( translator ) ).end();
	    	html.tag( "td" ).add( messageText == null ? "" : messageText ).end();
	    	html.e( "tr" );

	    	/* Counting. */
	    	index += 1;
	    	// -1 means no limit. Because the check follows output, maxRows 0 still writes one row.
	    	if ( maxRows != -1 && index >= maxRows ) {
	    		break;
	    	}
    		
    	}    	
    	
    	/* Output count if too much. */
    	if ( maxRows != -1 && size() > maxRows ) {
	    	html.s( "tr" );
	    	// Spans all three columns. With 25 messages and maxRows 10, it shows "15" before the
	    	// localised "more Entries" text.
	    	html.tag( "td", "colspan=3" ).add( 
	    			Loc.system( "more Entries" )
	    				.prepend( ( size() - maxRows ) + "" )
	    				.toString( translator ) )
	    				.end();
	    	html.e( "tr" );
    	}
    	
    	/* End table. */
    	html.e( "table" );
    	return html;
    }
    
}
