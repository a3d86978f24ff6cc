/*
 * Holds the last create, change and delete times for one datastore, plus "any" for the most recent
 * of these. It also keeps a lazily filled map of per-document-type records. Each was* method sets
 * its own field and any, then passes the same timestamp to the record for the document's type. The
 * class has no locking; Timestamps reaches it from its synchronized methods.
 */
package com.cyteto.v20.application.timestamp;

import com.cyteto.v20.document.Document;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatastoreTimestamp {

	/**
	 * Zero means no such action has been recorded yet; Timestamps.print shows it as "-".
	 */
	private long created;
	private long changed;
	private long deleted;
	/**
	 * Set by every was* method, so it equals whichever of the three fields was written last.
	 */
	private long any;
	
	private Map<String,DocumentTypeTimestamp> documentTypes = new HashMap<String,DocumentTypeTimestamp>();
	
	
	public void wasCreated( long timestamp, Document document ) {
		
		created = timestamp;
		any = timestamp;
		
		DocumentTypeTimestamp dtt = getDocumentTypeTimestamp( document.getDocumentType() );
		dtt.wasCreated( timestamp );
		
	}
	
	
	public void wasChanged( long timestamp, Document document ) {
		
		changed = timestamp;
		any = timestamp;

		DocumentTypeTimestamp dtt = getDocumentTypeTimestamp( document.getDocumentType() );
		dtt.wasChanged( timestamp );

	}
	
	
	public void wasDeleted( long timestamp, Document document ) {
		
		deleted = timestamp;
		any = timestamp;

		DocumentTypeTimestamp dtt = getDocumentTypeTimestamp( document.getDocumentType() );
		dtt.wasDeleted( timestamp );

	}
	
	
	/**
	 * Querying an unknown type also creates and stores an all-zero record. That type then appears
	 * in getDocumentTypes even though no action happened on it.
	 */
	protected DocumentTypeTimestamp getDocumentTypeTimestamp( String documentType ) {
		
		DocumentTypeTimestamp dtt = documentTypes.get( documentType );
		
		if( dtt == null ) {
			dtt = new DocumentTypeTimestamp();
			documentTypes.put( documentType, dtt );
		}
		
		return dtt;
		
	}


	public long getCreated() {
		return created;
	}


	public long getChanged() {
		return changed;
	}


	public long getDeleted() {
		return deleted;
	}


	public long getAny() {
		return any;
	}
	
	
	public long getCreated( String documentType ) {
		
		return getDocumentTypeTimestamp( documentType ).getCreated();
		
	}
	
	
	public long getChanged( String documentType ) {
		
		return getDocumentTypeTimestamp( documentType ).getChanged();
		
	}
	
	
	public long getDeleted( String documentType ) {
		
		return getDocumentTypeTimestamp( documentType ).getDeleted();
		
	}
	
	
	public long getAny( String documentType ) {
		
		return getDocumentTypeTimestamp( documentType ).getAny();
		
	}
	
	
	public Collection<String> getDocumentTypes() {
		
		// Returns the map's live key view, not a copy; Timestamps.debug copies it into a TreeSet
		// before iterating.
		return documentTypes.keySet();
		
	}
	
	
}
