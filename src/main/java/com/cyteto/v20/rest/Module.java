/*
 * Groups a named set of entities and attaches a family of URL templates to a Restlet router for
 * each of them.
 */
package com.cyteto.v20.rest;

import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.restlet.routing.Router;

public class Module {

	
	protected String name;
	/**
	 * Returned as-is by both getters, so callers share this list.
	 */
	protected List<Entity> entities = new ArrayList<Entity>();
	
	
	/**
	 * @return Entities which don't have a custom coded backend-API, but use standard
	 *         CRUD backends. Iterable, thus not null.
	 */
	public Iterable<Entity> getCrudEntities() {
		return entities;
	}

	
	public String getName() {
		return name;
	}
	

	/**
	 * Returns the first entity whose name StringUtils.equal accepts, passing ignoreCase through,
	 * or null when none match.
	 */
	public Entity getEntity( String name, boolean ignoreCase ) {
		for( Entity entity : entities )
			if( StringUtils.equal( name, entity.getName(), true, true, ignoreCase ) ) 
				return entity;
		return null;
	}

	
	
	/**
	 * Attaches six templates per entity, all to that entity's resource class: the collection, an
	 * item by id, a sub-command with and without a trailing slash, and the meta and local field
	 * paths.
	 */
	public void attach( Router baseArea ) {
		
		for( Entity entity : entities ) {
			String url = entity.getUrl();
			baseArea.attach( "/" + url, entity.getResourceClass() );
			baseArea.attach( "/" + url + "/{id}", entity.getResourceClass() );
			baseArea.attach( "/" + url + "/{id}/{subCommand}", entity.getResourceClass() );
			baseArea.attach( "/" + url + "/{id}/{subCommand}/", entity.getResourceClass() );
			baseArea.attach( "/" + url + "/{id}/meta/{metaField}", entity.getResourceClass() );
			baseArea.attach( "/" + url + "/{id}/local/{localizedField}", entity.getResourceClass() );
		}
		
	}

		
	public List<Entity> getEntities() {
		return entities;
	}
	
	
}
