/*
 * A registry of entity types that lists them all and looks one up by name.
 */
package com.cyteto.v20.entity;

import java.util.List;

public interface EntityTypes {
	
	List<? extends EntityType> getAll();

	boolean has( String entityTypeName );
	
	EntityType get( String entityTypeName ) throws ClassNotFoundException;
	
	
}
