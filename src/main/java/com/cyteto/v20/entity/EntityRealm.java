package com.cyteto.v20.entity;

import com.cyteto.v20.multiclient.ClientAccess;

import java.text.ParseException;
import java.util.List;

/**
 * A realm is a folder where all the entities of a certain data store are
 * located. The realm provides methods to create or lookup entities.
 * Additionally, Realm provides information about all the entity types of the
 * data store.
 */
public interface EntityRealm {
	/**
	 * Throws ClassNotFoundException when no entity type has that name.
	 */
	EntityType forName( String entityTypeName ) throws ClassNotFoundException;

	EntityAddress parseAddress( String address ) throws ParseException;

	/**
	 * Returns null when nothing is found, as the implementing realm does.
	 */
	Entity find( EntityAddress entityAddress );

	Entity find( EntityType entityType, String id );

	/**
	 * The client ID selects which client's data the lookup runs against.
	 */
	Entity find( String clientId, EntityType entityType, String id );

	Entity find( String clientId, EntityAddress entityAddress );

	List<Entity> findAll( EntityType entityType );

	/**
	 * A null clientAccess leaves the query without a client restriction.
	 */
	List<Entity> findAll( ClientAccess clientAccess, EntityType entityType );

	Entity create( EntityType entityType );

	RealmWorld getRealmWorld();

	EntityTypes getEntityTypes();
}
