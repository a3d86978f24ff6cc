/*
 * Stores one user's calendar events as CalendarEvent documents in the Default datastore and maps
 * them to and from Event objects. Every query starts from createQuery: find adds the Uid, and
 * loadEvents adds an overlap window. create updates a document with the same Uid or makes a new
 * one, while update and delete require one to exist; all writes go through save.
 */
package com.cyteto.v20.collab;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.timestamp.Timestamps;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar of one user of a client: one CalendarEvent document in the
 * Default datastore per event, found by its User and Uid.
 */
public class DocumentCalendarBackend implements CalendarBackend {


	private static final String DATASTORE = "Default";
	private static final String DOCUMENT_TYPE = "CalendarEvent";


	private Application application;
	private String clientId;
	private int userId;


	public DocumentCalendarBackend( Application application, String clientId, int userId ) {
		this.application = application;
		this.clientId = clientId;
		this.userId = userId;
	}


	@Override
	public List<Event> loadEvents( DateTime from, DateTime until ) {
		Query query = createQuery();
		// events that overlap the interval
		if ( from != null ) {
			// An event overlaps when it ends after from and starts before until. Both tests are
			// strict, so with from at 10:00 an event ending exactly at 10:00 is left out, while
			// one from 9:00 to 11:00 is kept.
			query.add( Query.exp( "End", Comparator.Type.Greater, new Value( from ) ) );
		}
		if ( until != null ) {
			query.add( Query.exp( "Start", Comparator.Type.Less, new Value( until ) ) );
		}
		query.ascend( "Category" );
		List<Event> events = new ArrayList<Event>();
		for ( Document document : application.perform( query, DATASTORE ) ) {
			Event event = new Event( document.dateTimeValue( "Start" ).getTime(), document.stringValue( "Summary" ) );
			event.setEnd( document.dateTimeValue( "End" ).getTime() );
			event.setUid( document.stringValue( "Uid" ) );
			event.setLocation( document.stringValue( "Location" ) );
			event.setDescription( document.stringValue( "Description" ) );
			String category = document.stringValue( "Category" );
			// A missing category becomes the empty string, so callers get no null for it.
			event.setCategory( category == null ? "" : category );
			events.add( event );
		}
		return events;
	}


	@Override
	public void create( Event event ) throws DatastoreException, ApplicationException {
		// Creating an event whose Uid this user already has rewrites that document instead of
		// adding a second one.
		Document document = find( event.getUid() );
		if ( document == null ) {
			document = application.create( DATASTORE, DOCUMENT_TYPE );
			// Client, Uid and User are set only on a new document; they are the values createQuery
			// and find filter on, so an existing match already carries them.
			document.setClientId( clientId );
			document.setValue( "Uid", event.getUid() );
			document.setValue( "User", userId );
		}
		save( document, event );
	}


	@Override
	public long getTimestamp() {
		// The timestamp covers the whole CalendarEvent type in the datastore, not just this user's
		// events.
		return Timestamps.getDatastoreTimestamp( DATASTORE, DOCUMENT_TYPE );
	}


	@Override
	public void delete( String uid ) throws DataNotFoundException, DatastoreException, AccessException, ApplicationException {
		findExisting( uid ).delete( ArchiveManagerContainer.DEFAULT );
	}


	@Override
	public void update( Event event ) throws DataNotFoundException, DatastoreException, ApplicationException {
		save( findExisting( event.getUid() ), event );
	}


	private void save( Document document, Event event ) throws DatastoreException, ApplicationException {
		document.setValue( "Summary", event.getSummary() );
		document.setValue( "Start", new Value( event.getStart() ) );
		document.setValue( "End", new Value( event.getEnd() ) );
		document.setValue( "Location", event.getLocation() );
		document.setValue( "Description", event.getDescription() );
		document.setValue( "Category", event.getCategory() );
		document.save( true );
	}


	private Document findExisting( String uid ) throws DataNotFoundException {
		Document document = find( uid );
		if ( document == null ) {
			// The missing event is reported as a link built from the Uid it was looked up by.
			throw new DataNotFoundException( new DocumentLink( DATASTORE, DOCUMENT_TYPE, new Value( uid ) ) );
		}
		return document;
	}


	private Document find( String uid ) {
		Query query = createQuery();
		query.add( Query.exp( "Uid", Comparator.Type.Equal, new Value( uid ) ) );
		CollectionDocument found = application.perform( query, DATASTORE );
		// If several documents share the Uid, only the first is used.
		return found.getDocumentCount() > 0 ? found.getDocument( 0 ) : null;
	}


	/**
	 * Every lookup starts here, so each query is limited to this client id and this User.
	 */
	private Query createQuery() {
		Query query = Query.create( false, DOCUMENT_TYPE );
		query.setClientId( clientId );
		query.add( Query.exp( "User", Comparator.Type.Equal, new Value( userId ) ) );
		SQLDatastore.loadAll( query );
		return query;
	}


}
