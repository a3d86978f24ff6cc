/*
 * Records the wall-clock time of each document create, change or delete reported to it, at three
 * levels: process wide, per datastore, and per document type within a datastore. Each was* method
 * takes one timestamp from datastoreAction, which also updates both global fields. It then finds
 * or creates the datastore's DatastoreTimestamp and passes the timestamp down to it and to the
 * document-type record. The query methods read these values back, and debug builds a sorted report
 * with ages in seconds that either dump method writes out.
 */
package com.cyteto.v20.application.timestamp;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.StringList;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Process wide, in-memory record of when documents were last created, changed or deleted, per
 * datastore and per document type. The state is static and guarded by the class lock, and it is
 * lost on restart.
 */
public class Timestamps {

	private static long anyTimestamp; 
	/**
	 * In this class anyAction is called only from datastoreAction, so both global fields always
	 * hold the same value.
	 */
	private static long anyDatastoreTimestamp; 
	
	/**
	 * Keyed by datastore name; entries are added lazily and never removed.
	 */
	private static Map<String,DatastoreTimestamp> datastores = new HashMap<String,DatastoreTimestamp>();
	
	
	public static synchronized void wasCreated( Document document ) {
		
		// One value feeds every level. A create at 1000 ms sets both globals, the datastore's
		// created and any, and the type's created and any all to 1000.
		long timestamp = datastoreAction();
		
		DatastoreTimestamp dst = getDatastoreTimestampObject( document.getDatastoreName() );
		dst.wasCreated( timestamp, document );
		
	}
	
	
	public static synchronized void wasChanged( Document document ) {
		
		long timestamp = datastoreAction();
		
		DatastoreTimestamp dst = getDatastoreTimestampObject( document.getDatastoreName() );
		dst.wasChanged( timestamp, document );
		
	}
	
	
	public static synchronized void wasDeleted( Document document ) {
		
		long timestamp = datastoreAction();
		
		DatastoreTimestamp dst = getDatastoreTimestampObject( document.getDatastoreName() );
		dst.wasDeleted( timestamp, document );
		
	}
	
	
	/**
	 * Lookups for an unknown name add an empty entry, which then shows in debug with "-" lines.
	 * The lock is reentrant, so the synchronized callers can invoke this.
	 */
	private static synchronized DatastoreTimestamp getDatastoreTimestampObject( String datastoreName ) {
		
		DatastoreTimestamp dst = datastores.get( datastoreName );
		
		if( dst == null ) {
			dst = new DatastoreTimestamp();
			datastores.put( datastoreName, dst );
		}
		
		return dst;
		
	}
	
	
	private static long datastoreAction() {
		
		anyDatastoreTimestamp = anyAction();
		
		return anyDatastoreTimestamp;
		
	}
	
	
	private static long anyAction() {
		
		anyTimestamp = System.currentTimeMillis();
	
		return anyTimestamp;
		
	}


	/**
	 * Get current total timestamp
	 */
	public static long getAnyTimestamp() {
		return anyTimestamp;
	}


	/**
	 * Get current total datastore timestamp
	 */
	public static long getAnyDatastoreTimestamp() {
		return anyDatastoreTimestamp;
	}
	
	
	/**
	 * Get current timestamp of specific datastore
	 */
	public static long getDatastoreTimestamp( String datastoreName ) {
		
		// An unknown datastore yields 0 and registers an empty entry for it.
		return getDatastoreTimestampObject( datastoreName ).getAny();
		
	}
	
	
	public static long getCreatedTimestamp( String datastoreName ) {
		
		return getDatastoreTimestampObject( datastoreName ).getCreated();
		
	}
	
	
	public static long getChangedTimestamp( String datastoreName ) {
		
		return getDatastoreTimestampObject( datastoreName ).getChanged();
		
	}
	
	
	public static long getDeletedTimestamp( String datastoreName ) {
		
		return getDatastoreTimestampObject( datastoreName ).getDeleted();
		
	}
	
	
	/**
	 * Also creates an empty document-type record when the type is missing, so the answer is 0.
	 */
	public static synchronized long getDatastoreTimestamp( String datastoreName, String documentType ) {
		
		return getDatastoreTimestampObject( datastoreName ).getAny( documentType );
		
	}
	
	
	public static synchronized long getCreatedTimestamp( String datastoreName, String documentType ) {
		
		return getDatastoreTimestampObject( datastoreName ).getCreated( documentType );
		
	}
	
	
	public static synchronized long getChangedTimestamp( String datastoreName, String documentType ) {
		
		return getDatastoreTimestampObject( datastoreName ).getChanged( documentType );
		
	}
	
	
	public static synchronized long getDeletedTimestamp( String datastoreName, String documentType ) {
		
		return getDatastoreTimestampObject( datastoreName ).getDeleted( documentType );
		
	}
	
	
	/**
	 * Log/Dump current statistics
	 */
	public static void dump( Logger logger ) {
		
		logger.fatal( debug() );
		
	}
	
	
	/**
	 * Dump current statistics to the server log
	 */
	public static void dump() {
		
		Server.getServer().log( debug() );
		
	}
	
	
	public static String debug() {
		
		return debug( "\n" );
		
	}
	
	
	public static synchronized String debug( String newLineSeparator ) {		
		
		StringList sl = new StringList( newLineSeparator );
		
		Date nowObject = new Date();
		
		// Taken once so every age in the report is measured against the same instant.
		long now = nowObject.getTime();
		
		sl.add( "Current Timestamp: " + now + " " + nowObject );
		
		sl.add( "Last Action: " + print( getAnyTimestamp(), now ) );
		sl.add( "Last Datastore Action: " + print( getAnyDatastoreTimestamp(), now ) );

		// The sorted copy lists datastores alphabetically and iterates independently of the live
		// map.
		TreeSet<String> sortedDatastoreNames = new TreeSet<String>( datastores.keySet() );
		
		for( String datastoreName : sortedDatastoreNames ) {
			
			DatastoreTimestamp datastoreTimestamp = getDatastoreTimestampObject( datastoreName );
			
			sl.add( "  Last Datastore " + datastoreName + " Action: "+ print( datastoreTimestamp.getAny(), now ) );
			sl.add( "  Last Datastore " + datastoreName + " Create Action: "+ print( datastoreTimestamp.getCreated(), now ) );
			sl.add( "  Last Datastore " + datastoreName + " Change Action: "+ print( datastoreTimestamp.getChanged(), now ) );
			sl.add( "  Last Datastore " + datastoreName + " Delete Action: "+ print( datastoreTimestamp.getDeleted(), now ) );

			// Same sorting for document types within the datastore.
			TreeSet<String> sortedDocumentTypes = new TreeSet<String>( datastoreTimestamp.getDocumentTypes() );

			for( String documentType : sortedDocumentTypes ) {
				
				DocumentTypeTimestamp documentTypeTimestamp = datastoreTimestamp.getDocumentTypeTimestamp( documentType );

				sl.add( "    Last DocumentType " + datastoreName + "." + documentType + " Action: "+ print( documentTypeTimestamp.getAny(), now ) );
				sl.add( "    Last DocumentType " + datastoreName + "." + documentType + " Create Action: "+ print( documentTypeTimestamp.getCreated(), now ) );
				sl.add( "    Last DocumentType " + datastoreName + "." + documentType + " Change Action: "+ print( documentTypeTimestamp.getChanged(), now ) );
				sl.add( "    Last DocumentType " + datastoreName + "." + documentType + " Delete Action: "+ print( documentTypeTimestamp.getDeleted(), now ) );
				
			}
		}
		
		return sl.toString();
		
	}

	
	private static String print( long timestamp, long now ) {
		
		// Zero is the initial value and means the action never happened.
		if( timestamp == 0 ) return "-";
		
		// With timestamp 1000 and now 6500, integer division gives 5500/1000 = 5, so this prints
		// "1000 (5s ago)".
		return timestamp + " (" + (now-timestamp)/1000 + "s ago)";
		
	}
	
}
