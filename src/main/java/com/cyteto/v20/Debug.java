/*
 * Provides static debugging helpers. It switches change tracking on and off by forwarding to
 * Document. It keeps a SQL fragment in a shared static field. It shows a help text loaded from a
 * class-path resource, and it fills the heap with plain objects to use up memory on purpose.
 */
package com.cyteto.v20;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.lang.MemoryUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Debugging helpers.
 *
 */
public class Debug {
	
	/**
	 * Shared by every caller; null means no SQL log point is set, and trackSql and stopTrackSql
	 * are the only writers here.
	 */
	public static String logPointStatement = null;
	

	public enum Flags {
		
		ShowOpenOffice
		
	}


	
	/**
	 * Enables tracking of changes for documents of <code>documentType</code>.
	 * 
	 * @param field
	 *        Only watch for changes of this field.
	 */
	public static void trackChanges( String documentType, String field ) {
		Document.trackChanges( documentType, field );
	}
	
	public static void stopTrackChanges() {
		Document.stopTrackChanges();
	}

	/**
	 * Sets the SQL statement part that marks a log point.
	 */
	public static void trackSql( String statementPart ) {
		logPointStatement = statementPart;
	}
	
	public static void stopTrackSql() {
		logPointStatement = null;
	}

	public static void help() {
		help( null );
	}
	
	public static void help( Application application ) {
		StringWriter stringOut = new StringWriter();
		try {
			// The resource name is resolved relative to this class's package, and the whole text
			// is collected in memory before it is shown.
			FileUtils.pipe( Debug.class.getResourceAsStream ( "Debug.help" ), stringOut );
		} catch( IOException ex ) {
			BSM.fatal( ex, "Error loading help file");
		}
		BSM.fatal( stringOut.toString() );
		
		// The no-argument help() passes null, so the text then always goes to standard output.
		if( application != null && application.hasGui() )
			application.getInterpreter().runWindow( stringOut.toString() );
		else
			System.out.println( stringOut.toString() );
	}
	
	public static Object allocate( long bytes ) {
		List<Object> stuff = new ArrayList<Object>();
		// One Object per eight requested bytes, e.g. 80 bytes gives 10 objects; the returned list
		// keeps them all reachable while the caller holds it.
		long elementCount = bytes / 8;
		for( int i = 0; i < elementCount; i++ )
			stuff.add( new Object() );
		return stuff;
	}

	public static Object allocateMegas( long megas ) {
		List<Object> stuff = new ArrayList<Object>();
		long bytes = megas * MemoryUtils.MB;
		long elementCount = bytes / 13;
		for( int i = 0; i < elementCount; i++ )
			stuff.add( new Object() );
		return stuff;
	}

	public static Object allocateGigas( long gigas ) {
		List<Object> stuff = new ArrayList<Object>();
		// The gigabyte count is first scaled by MemoryUtils.GB, then split into eight-byte units
		// as in allocate.
		long bytes = gigas * MemoryUtils.GB;
		long elementCount = bytes / 8;
		for( int i = 0; i < elementCount; i++ )
			stuff.add( new Object() );
		return stuff;
	}

}
