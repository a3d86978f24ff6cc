package com.cyteto.v20.log.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Logs;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * Converts between the old byte levels of {@link Logs} and {@link LogLevel}, and shows log messages
 * as documents of the type {@link LogTemplates#DOCUMENT_TYPE}.
 */
public class LogUtils {

	/**
	 * Maps INFO, WARNING and ERROR of {@link Logs}; any other byte, as ANY, gives null.
	 */
	public static LogLevel newLevel( byte type ) {
		switch( type ) {
			case Logs.INFO: return LogLevel.INFO;
			case Logs.WARNING: return LogLevel.WARNING;
			case Logs.ERROR: return LogLevel.ERROR;
			default: return null;
		}
	}


	/**
	 * WARNING and ERROR map to their bytes; DEBUG, INFO and null give INFO.
	 */
	public static byte oldLevel( LogLevel level ) {
		if( level == LogLevel.ERROR )
			return Logs.ERROR;
		if( level == LogLevel.WARNING )
			return Logs.WARNING;
		return Logs.INFO;
	}


	/**
	 * Orders by severity; null is below every level.
	 */
	public static int compare( LogLevel a, LogLevel b ) {
		if( a == null || b == null )
			return ( a == null ? 0 : 1 ) - ( b == null ? 0 : 1 );
		return a.compareTo( b );
	}


	public static Priority log4jPriority( LogLevel level ) {
		if( level == LogLevel.ERROR )
			return Level.ERROR;
		if( level == LogLevel.WARNING )
			return Level.WARN;
		if( level == LogLevel.DEBUG )
			return Level.DEBUG;
		return Level.INFO;
	}


	/**
	 * Appends the messages of the old style log to the new one.
	 */
	public static void old2new( com.cyteto.v20.util.Log oldLog, MemoryLog newLog ) {
		for( LogMessage message : oldLog ) {
			newLog.log( message );
		}
	}


	public static DocumentTemplate getTemplate( Application application ) {
		return Templates.getTemplate( application, LogTemplates.DATASTORE_NAME, LogTemplates.DOCUMENT_TYPE );
	}


	/**
	 * A document of the message at the given index in its log; text values are translated by the
	 * application.
	 */
	public static Document createDocument( int index, LogMessage message, Application application,
			DocumentTemplate template, Datastore datastore ) {
		Document document = new Document( template, application, datastore, false, true );
		document.setValue( "Index", index );
		if( message.getTime() != null )
			document.setValue( "Timestamp", new DateTime( message.getTime() ) );
		if( message.getLevel() != null ) {
			document.setValue( "Level", message.getLevel().getOrdinal() );
			document.setValue( "LevelName", message.getLevel().getName() );
		}
		if( message.getMessage() != null )
			document.setValue( "Message", message.getMessage().toString( application ) );
		Throwable exception = message.getException();
		if( exception != null ) {
			document.setValue( "Exception", exception.getClass().getName() );
			document.setValue( "ExceptionMessage", exception.getMessage() );
			document.setValue( "StackTrace", ExceptionUtils.getFullStackTrace( exception ) );
		}
		return document;
	}

}
