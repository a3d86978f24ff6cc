/*
 * Server component that supplies a collection of event routes.
 */
package com.cyteto.v20.event;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.Collection;

public interface EventRouteProvider extends ServerComponent {

	
	public Collection<EventRoute> getRoutes();
	
}
