/*
 * A named kind of entity, naming the Entity class to instantiate by default.
 */
package com.cyteto.v20.entity;

public interface EntityType {

	String getName();
	
	Class<? extends Entity> getDefaultImplementation();



}
