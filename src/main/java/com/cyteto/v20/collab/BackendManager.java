package com.cyteto.v20.collab;

/**
 * A BackendManager is in charge of delivering backends that publish data 
 * as online-services for selected clients. A BackendManager is an 
 * application-specific component of class Application.
 */
public interface BackendManager {


	/**
	 * The meaning of format is left to the implementation.
	 */
	CalendarBackend getCalendarBackend(String clientId, int format);


}
