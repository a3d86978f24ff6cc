/*
 * Registers the System module's two REST entities, Caption and Echo, each tied to BsmBackend with
 * its bean, filter and resource classes. The two registrations differ in the first boolean flag,
 * true for Caption and false for Echo, and Echo also gets a separate plural name.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.backend.BsmBackend;

public class SystemModule extends Module {

	public SystemModule() throws SecurityException, NoSuchMethodException {
		
		name = "System";

		entities.add( new Entity(
			  BsmBackend.class,
			  Caption.class,
			  CaptionFilter.class,
			  CaptionResource.class,
			  true,
			  false,
			  true,
			  false,
			  false,
			  "Caption"
		) );
		
		entities.add( new Entity(
			  BsmBackend.class,
			  Echo.class,
			  EchoFilter.class,
			  EchoResource.class,
			  false,
			  false,
			  true,
			  false,
			  false,
			  "Echo", "Echoes"
		) );

	}
	
}
