/*
 * Defines the four log severities DEBUG, INFO, WARNING and ERROR as a hand-written type-safe
 * enumeration with no default. Levels are numbered in rising order of declaration, found by exact
 * name and restored to shared instances after deserialization. Beyond the usual constant plumbing,
 * the class converts between levels and the byte validity codes of DocumentValidityTypes. It also
 * builds background-colour formats that highlight each level in displayed values and wraps a level
 * in a LocalizedString. The public constructor publishes all level names to a server collection.
 */
package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.NumberUtils;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class LogLevel implements Comparable, Serializable, ProgrammingConstants {

	
	// NAMING
	public static final String COLLECTION_NAME = "LogLevel";
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}
	
	
	
	// INSTANCES
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal ++;
	private final String name;
	
	private LogLevel( String name ) {
		this.name = name;
	}
	
	@Override
	public String getName() { 
		return name; 
	}
		
	@Override
	public String toString() {
		return getName();
	}
	
	
	
	// VALUES
	
		
	public int getOrdinal() {
		// Exposed so a level can be matched by number: DEBUG 0, INFO 1, WARNING 2, ERROR 3.
		return ordinal;
	}
	
		
	@Override
	public int compareTo( Object object ) {
		// Greater means declared later, so ERROR against INFO gives 3 - 1 = 2.
		return ordinal - ( (LogLevel) object ).ordinal;
	}

		
	public static final LogLevel DEBUG = new LogLevel( "DEBUG" );
		
	public static final LogLevel INFO = new LogLevel( "INFO" );
		
	public static final LogLevel WARNING = new LogLevel( "WARNING" );
		
	public static final LogLevel ERROR = new LogLevel( "ERROR" );
	
	
	/**
	 * No default level, so getDefault returns null.
	 */
	public static final LogLevel DEFAULT = null;
	private static final LogLevel[] VALS = new LogLevel[] {
		DEBUG,
		INFO,
		WARNING,
		ERROR,
	};
	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}

	public static LogLevel forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid LogLevel name: '" + name + "'" );
	}
	
	public LogLevel create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	
	// PROGRAMMING CONSTANTS
	
	
	public LogLevel( ServerCollectionManager serverCollectionManager ) {
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (LogLevel) i.next() ).getName() ) );
		}	
	}
	
	
	@Override
	public void reload() {
		
	}
	
	@Override
	public List getAll() {
		return Arrays.asList( VALS );
	}
	
	public static LogLevel[] all() {
		return VALS;
	}
	
	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}
	
		
	@Override
	public void start() {
		// nothing to do
	}
	
	
	@Override
	public void stop() {
		// nothing to do
	}
	
		
	public int getOrder() {
		return Integer.MIN_VALUE;
	}
	
	
	
	

	public static LogLevel fromValidity( byte validity ) {
        // A code equal to WARNINGS gives WARNING, a code above it gives ERROR, and any lower code
        // falls back to INFO, so DEBUG is never produced; the two tests cannot both hold.
        LogLevel logLevel = INFO;
        if ( validity == DocumentValidityTypes.WARNINGS ) logLevel = WARNING;
        if ( validity > DocumentValidityTypes.WARNINGS ) logLevel = ERROR;
        return logLevel;
    }


	public static byte toValidity( LogLevel level ) {
        // Identity comparison, so only the shared WARNING and ERROR instances map to WARNINGS and
        // INVALID; DEBUG, INFO and null all yield VALID.
        byte type = DocumentValidityTypes.VALID;
        if ( level == WARNING ) type = DocumentValidityTypes.WARNINGS;
        if ( level == ERROR ) type = DocumentValidityTypes.INVALID;
        return type;
	}


    public static ValueBasedFormats createValueBasedFormats( VisualConfig visual ) {
        // Adds formats for ERROR, WARNING, INFO and DEBUG in that order, two per level, eight in
        // all; the first three colours come from the visual config, while DEBUG always gets light
        // grey.
        ValueBasedFormatsImpl valueBasedFormats = new ValueBasedFormatsImpl();
        createValueBasedFormat( valueBasedFormats, ERROR, visual.getErrorColor() );
        createValueBasedFormat( valueBasedFormats, WARNING, visual.getWarningColor() );
        createValueBasedFormat( valueBasedFormats, INFO, visual.getInfoColor() );
        createValueBasedFormat( valueBasedFormats, DEBUG, Color.LIGHT_GRAY );
        return valueBasedFormats;
    }


    private static void createValueBasedFormat( ValueBasedFormatsImpl valueBasedFormats, LogLevel logLevel, Color color ) {
        // The first format matches the level name itself, e.g. the text "WARNING".
        ValueBasedFormatImpl format = new ValueBasedFormatImpl();
        format.setComparator( Comparator.Type.Equal );
        format.setValue( logLevel.getName() );
        format.setBackgroundColor( color );
        valueBasedFormats.add( format );

        // The second format matches the ordinal rendered through NumberUtils.formatInt, so a value
        // holding the level number, such as 2 for WARNING, gets the same colour.
        format = new ValueBasedFormatImpl();
        format.setComparator( Comparator.Type.Equal );
        format.setValue( NumberUtils.formatInt( logLevel.getOrdinal() ) );
        format.setBackgroundColor( color );
        valueBasedFormats.add( format );
    }


    public LocalizedString toLocalizedString() {
        // Built from the literal "LogLevel" and the level name from toString.
        return new LocalizedString( "LogLevel", toString() );
    }

}
