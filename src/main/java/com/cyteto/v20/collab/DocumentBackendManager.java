package com.cyteto.v20.collab;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

/**
 * The BackendManager of the plain BSM application: the calendar of a user
 * (format = user id) is kept as CalendarEvent documents in the Default datastore.
 */
public class DocumentBackendManager implements BackendManager, ApplicationComponent {


	private Application application;


	public DocumentBackendManager( Application application ) {
		this.application = application;
	}


	@Override
	public CalendarBackend getCalendarBackend( String clientId, int format ) {
		return new DocumentCalendarBackend( application, clientId, format );
	}


}
