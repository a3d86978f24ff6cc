/*
 * Callbacks given the affected document on create, change and delete events.
 */
package com.cyteto.v20.datastore.event;

import com.cyteto.v20.document.Document;

public interface DatastoreListener {


	public void wasCreated(Document doc);


	public void wasChanged(Document doc);


	public void wasDeleted(Document doc);
	

}
