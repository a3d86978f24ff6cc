/*
 * Extends MemoryLog, built on whatever Server.getServer() returns at construction. Adds log
 * overloads that take the old byte levels from Logs and convert them with LogUtils.newLevel before
 * handing them to the inherited level-based methods. A log(Object) overload sorts an arbitrary
 * value by runtime type into one or more entries.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.util.LogUtils;

import java.util.Collection;
import java.util.Map;

/**
 * A {@link MemoryLog} with the option to directly add entries of
 * various levels via methods {@link #log(byte, LocalizeableObject)}
 * and {@link #log(byte, Throwable, LocalizeableObject)}.
 */
public class Log extends MemoryLog {

	private static final long serialVersionUID = 1L;

	
	public Log() {
		super( Server.getServer() );
	}
	
	public Log( LocalizeableObject name ) {
		super( Server.getServer(), name );
	}
	
	/**
	 * type must be one of LogEntry.ERROR, LogEntry.WARNING and LogEntry.INFO.
	 */
	public void log( byte type, LocalizeableObject message ) {
		// The old byte level is converted once, and then the matching MemoryLog overload does the
		// logging.
		log( LogUtils.newLevel( type ), message );
	}
	
	public void log( byte type, Throwable rootCause, LocalizeableObject message ) {
		log( LogUtils.newLevel( type ), message, rootCause );
	}
	
	public void log( byte type, Exception rootCause, LocalizeableObject message, String[] icons ) {
		// The inherited overload takes its arguments in a different order: message, then icons,
		// then root cause.
		log( LogUtils.newLevel( type ), message, icons, rootCause );
	}
	
	public void log( byte type, LocalizeableObject message, String icon ) {
		log( LogUtils.newLevel( type ), message, icon );
	}
	
	public void log( byte type, LocalizeableObject message, String[] icons ) {
		log( LogUtils.newLevel( type ), message, icons );
	}
	
	@Override
	public String toString() {
		// The cast picks the Translator overload of toString.
		return toString( (Translator)null );
	}
	
	/**
	 * Dispatch depends on the runtime type. A Map logs one "key value" line per entry, so {a=1}
	 * logs "a 1". A Collection recurses into each element, so nested collections are flattened.
	 */
	public void log( Object x ) {
		
		if ( x instanceof Throwable ) {
			log( LogLevel.ERROR, (Throwable)x );
		} else if ( x instanceof Throwable ) {
			log( LogLevel.ERROR, new Throwable( (Throwable)x ) );
		} else if ( x instanceof Map ) {
			for ( Object o : J.iterable( (Map<?,?>)x ) ) {
				Map.Entry<?,?> entry = (Map.Entry<?,?>)o;
				log( entry.getKey() + " " + entry.getValue() );
			}
		} else if ( x instanceof Collection ) {
			for ( Object o : J.iterable( (Collection<?>)x ) ) {
				log( o );
			}
		} else if ( x instanceof LocalizeableObject ) {
			// The cast is needed so that the inherited LocalizeableObject overload is chosen and
			// this method does not recurse into itself.
			log( (LocalizeableObject)x );
		} else {
			// A fallback for any other value, where string concatenation makes a null x log as
			// "null".
			log( new LocalizedString( null, ""+x ) );
		}
		
	}
	
}
