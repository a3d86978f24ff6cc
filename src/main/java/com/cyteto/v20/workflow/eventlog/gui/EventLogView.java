/*
 * Queries the EventLog datastore for Event documents and hands the result to the application for
 * display. The result can be limited to one document, and it can be reduced to one entry per
 * caller, name and type. All the work happens in the constructor, so creating an instance is what
 * shows the view. The subclasses differ only in the arguments they pass.
 */
package com.cyteto.v20.workflow.eventlog.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.eventlog.EventLogFields;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * For displaying a list of the latest events or all events 
 */
public class EventLogView
	implements EventLogFields {

	
	public EventLogView( Application application,
			             boolean latestEventsOnly,
			                     DocumentLink relatedDocument ) {
		this ( application,
			   latestEventsOnly,
			   application.getComponentOfType( EventLog.class ),
			   relatedDocument );
	}
	
	
	public EventLogView( Application application,
			             boolean latestEventsOnly,
			             EventLog eventLog,
			             DocumentLink relatedDocument ) {
		
		Query query = new Query();
		query.setType( "Event" );
		// A null link adds no condition, so every Event document is returned.
		if ( relatedDocument != null ) {
			query.add( Query.exp( "Document", "=", new Value ( relatedDocument ) ) );
		}
		
		// Sorts by Time with the flag false, then by CallerName with the flag true, which breaks
		// ties between equal times.
		Sorting sorting = new Sorting();
		sorting.sort( "Time", false );
		sorting.sort( "CallerName", true );
		query.setSorting( sorting );
		
		Datastore eventLogDatastore = application.getDatastore( "EventLog" );
		CollectionDocument result = eventLogDatastore.query( query );
		
		CollectionDocument sortedResult = result;
		
		// Keeps only the first document met for each CallerName, Name and Type triple, so the
		// query's sort decides which event survives. For example, three rows with the same caller,
		// name and type collapse to the first of them.
		if ( latestEventsOnly ) {
			// SimpleCompoundComparable: user,name,type
			SortedMap<SimpleCompoundComparable, Document> eventsMap =
					new TreeMap<SimpleCompoundComparable, Document>();
			
			for( int i=0; i<result.getDocumentCount(); i++ ) {
				Document eventDoc = result.getDocument( i );
				String user = eventDoc.stringValue( "CallerName" );
				String name = eventDoc.stringValue( "Name" );
				String type = eventDoc.stringValue( "Type" );
				
				SimpleCompoundComparable scc = new SimpleCompoundComparable( user, name, type );
				if ( !eventsMap.containsKey( scc ) ) {
					eventsMap.put( scc, eventDoc );
				}
			}
			
			// The output is rebuilt in the map's key order, not in the query's sort order.
			sortedResult = new CollectionDocument( application );
			sortedResult.setApplication( application );
			for( SimpleCompoundComparable scc : eventsMap.keySet() ) {
				Document doc = eventsMap.get( scc );
				sortedResult.addDocument( doc );
			}
			
		}
		
		// A display failure is shown through the application instead of escaping the constructor.
		try {
			application.show( sortedResult);
		} catch (ApplicationException ex) {
			application.show( ex );
		}
		
	}	
}
