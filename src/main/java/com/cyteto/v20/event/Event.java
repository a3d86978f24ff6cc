package com.cyteto.v20.event;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;

public interface Event {
	
/**
 * The address the event is matched against by each route's mask.
 */
public EventMask getEventAddress();
	
public DataItem getData();



/**
 * The target application, not the Bsm server of the current Datastore
 * connection
 * 
 * @return
 */
public Application getApplication();


/**
 * To query for the application that originated this event
 * 
 * @return
 */
public Document getSourceDocument();

}
