/*
 * Supplies documents from a query result to the storage-based tap loop. read runs the query,
 * hasMore and next walk the resulting iterator, and close drops it. The query goes to a separately
 * given datastore when one was supplied; otherwise it goes to the application in the flow context.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.Iterator;

/**
 * Taps into a datastore.
 */
public class DatastoreTap extends AbstractStorageBasedTap {


	private Iterator<Document> entries;
	private Query query;
	private Datastore datastore;


	public DatastoreTap( Target target, Actor onSuccessActor,
			Actor onFailureActor, Query query ) {

		super( target, onSuccessActor, onFailureActor );
		this.query = query;

	}


	/**
	 * Constructor for creating a datastore tap that uses a separate
	 * datastore instead of the application's one.
	 */
	public DatastoreTap( Datastore datastore, Target target,
			Actor onSuccessActor,
			Actor onFailureActor, Query query ) {

		// The delegated constructor leaves datastore null, and the field is set only afterwards; a
		// null datastore selects the application path in read.
		this( target, onSuccessActor, onFailureActor, query );
		this.datastore = datastore;

	}


	@Override
	protected void read( FlowContext context ) {

		if( datastore != null ) {
			entries = datastore.query( query ).iterator();
		} else {
			entries =
				context.getApplication().perform( query ).iterator();
		}

	}


	@Override
	protected void close( FlowContext context ) {

		// Dropping the iterator makes hasMore false until the next read.
		entries = null;

	}


	@Override
	protected boolean hasMore( FlowContext context ) {

		// The null check also covers a call made before read has run.
		return entries != null && entries.hasNext();

	}


	@Override
	protected DataItem next( FlowContext context ) {

		// Callers must have seen hasMore return true first.
		return entries.next();

	}


}
