package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.entity.DocumentEntityRealm;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.util.EntityQueryResult;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.multiclient.ClientAccess;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.List;

abstract public class AbstractEntityRealm implements DocumentEntityRealm {

	/**
	 * Constructor signature every default implementation class must declare publicly:
	 * (EntityRealm, Document).
	 */
	private static Class<?>[] documentSignature =
		new Class[] { EntityRealm.class, Document.class };

	protected Datastore datastore;
	/**
	 * Transient: after deserialization it is null until set again.
	 */
	protected transient Application application;
	private RealmWorld realmWorld;
	private EntityTypes entityTypes;

	protected AbstractEntityRealm() {

	}

	public AbstractEntityRealm( Datastore datastore, RealmWorld realmWorld,
	                            EntityTypes entityTypes ) {

		this.datastore = datastore;
		this.realmWorld = realmWorld;
		this.entityTypes = entityTypes;
		// Dereferences datastore first, so a null datastore throws here before the null check that
		// follows.
		this.application = datastore.getApplication();
		if ( realmWorld != null && datastore != null ) {
			// Registers itself while still being constructed; register calls getClass and
			// getEntityTypes, and entityTypes is already assigned by this point.
			realmWorld.register( this, datastore.getName() );
		}
	}

	/**
	 * Create an entity using a newly created, unsaved document.
	 *
	 * @param entityType The entity type
	 * @return The entity.
	 */
	@Override
	public Entity create( EntityType entityType ) {
		// The new document is unsaved; the caller must save the entity to persist it.
		return create( entityType, this.createDocument( entityType ) );
	}

	/**
	 * Create an entity wrapping a document. The document type will be used as prototype for the
	 * entity.
	 *
	 * @param document The document
	 * @return The entity.
	 */
	@Override
	public Entity create( Document document ) {
		try {
			// Type lookup is by the document's type name; an unknown type becomes an unchecked
			// exception.
			return create( forName( document.getType() ), document );
		}
		catch ( ClassNotFoundException ex ) {
			throw new RuntimeException( "Cannot create entity of type " + document.getType(), ex );
		}
	}

	/**
	 * Create an entity wrapping a document.
	 *
	 * @param type The entity type
	 * @param document The document
	 *
	 * @return The entity.
	 */
	@Override
	public Entity create( EntityType type, Document document ) {
		try {
			Class<?> entityClass = type.getDefaultImplementation();
			// getConstructor only finds public constructors matching documentSignature.
			Constructor<?> constructor = entityClass.getConstructor( documentSignature );
			// Any reflection or constructor failure is wrapped in a RuntimeException below.
			return (Entity) constructor.newInstance( this, document );
		}
		catch ( Exception ex ) {
			throw new RuntimeException( "Cannot create entity of type " + type, ex );
		}
	}

	/**
	 * Find an entity by address.
	 *
	 * @param address The entity address
	 *
	 * @return The entity found or null
	 */
	@Override
	public Entity find( EntityAddress address ) {
		return find( address.getEntityType(), address.getId() );
	}

	/**
	 * Find an entity by address taking the client ID into account.
	 *
	 * @param clientId The client ID
	 * @param address The entity address
	 *
	 * @return The entity found or null
	 */
	@Override
	public Entity find( String clientId, EntityAddress address ) {
		return find( clientId, address.getEntityType(), address.getId() );
	}

	/**
	 * Find an entity using the entity type and the ID.
	 *
	 * @param entityType The entity type
	 * @param id The id in a human-readable format, as used by Entity.getId.
	 *
	 * @return The entity found or null
	 */
	@Override
	public Entity find( EntityType entityType, String id ) {
		// Uses the application's client ID as the default.
		return find( this.application.getClientId(), entityType, id );
	}

	/**
	 * Find an entity using the entity type and the ID
	 *
	 * @param clientId The client ID.
	 *
	 * @param entityType The entity type
	 * @param id The id in a human-readable format, as used by Entity.getId.
	 *
	 * @return The entity found or null
	 */
	@Override
	public Entity find( String clientId, EntityType entityType, String id ) {
		try {
			// The id string may hold several key parts, which splitIds turns into values.
			Value[] keys = EntityUtils.splitIds( id );
			DocumentLink link = new DocumentLink( datastore.getName(), entityType.getName(), keys );

			// Access control is switched off for this lookup.
			link.setAccessControl( false );

			Document document = application.getDocument( clientId, link, false );
			return create( document );
		}
		catch ( AccessException | DataNotFoundException ignore ) {
			// not found or not accessible: null is returned
		}
		catch ( ParseException ex ) {
			// A malformed id is logged, and the method falls through to return null.
			application.log( ex, "Invalid entity id '" + id + "'" );
		}
		return null;
	}

	/**
	 * Parse a entity address. An entity address consists of three parts, separated by colon.
	 *
	 * The first part is the entity type name. The second part is the length of the third part, the
	 * id. An entity address looks like
	 *
	 * person:9:889960028
	 *
	 * @param address The entity address.
	 *
	 * @return The parsed address
	 *
	 * @throws ParseException In case of a syntax error.
	 */
	@Override
	public EntityAddress parseAddress( String address ) throws ParseException {
		// A missing first colon gives -1, so the substring call below throws, which is reported as
		// a syntax error.
		int firstColon = address.indexOf( ':' );
		int secondColon = address.indexOf( ':', firstColon + 1 );
		try {
			EntityType entityType = forName( address.substring( 0, firstColon ) );
			int length = Integer.parseInt( address.substring( firstColon + 1, secondColon ) );
			// Characters after the declared length are ignored, e.g. "person:2:abcd" yields id
			// "ab". A length that is too long throws and is reported as a syntax error.
			String id = address.substring( secondColon + 1, secondColon + 1 + length );

			return new EntityAddress( entityType, id );
		}
		catch ( ClassNotFoundException ex ) {
			throw new ParseException( "Error parsing entity address: Invalid entity type '"
					 + address.substring( 0, firstColon ) + "' in '" + address + "'", 0 );
		}
		catch ( IndexOutOfBoundsException ex ) {
			throw new ParseException( "Error parsing entity address: "
					 + "Invalid syntax in '" + address + "'", 0 );
		}
		catch ( NumberFormatException ex ) {
			// The error offset points to the start of the length field.
			throw new ParseException( "Error parsing entity address: Invalid length '"
					 + address.substring( firstColon + 1, secondColon ) + "'  in '" + address + "'",
					firstColon + 1 );
		}
	}

	/**
	 * Get the entity type by name
	 *
	 * @param name The name of the entity type
	 *
	 * @throws ClassNotFoundException if the entity type does not exist
	 *
	 * @return The entity type.
	 */
	@Override
	public EntityType forName( String name ) throws ClassNotFoundException {
		return entityTypes.get( name );
	}

	private Document createDocument( EntityType entityType ) {
		DocumentTemplate template =
			Templates.getTemplate( this.application, this.datastore.getName(), entityType.getName() );

		// Templates.getTemplate is assumed to return non-null for known types; a null template
		// would throw NullPointerException here.
		return template.createNew( this.application, this.datastore );
	}

	@Override
	public List<Entity> findAll( ClientAccess clientAccess, EntityType entityType ) {
		Query query = Query.create( false, entityType.getName() );
		if ( clientAccess != null ) {
			query.setClientAccess( clientAccess );
		}
		// The result object is also the returned list, filled by the datastore query.
		EntityQueryResult result = new EntityQueryResult( this );
		datastore.query( query, result );
		return result;
	}

	@Override
	public List<Entity> findAll( EntityType entityType ) {
		return this.findAll( null, entityType );
	}

	@Override
	public RealmWorld getRealmWorld() {
		return realmWorld;
	}

	@Override
	public EntityTypes getEntityTypes() {
		return entityTypes;
	}

	@Override
	public void recreateDatabase() throws DatastoreException {

		// Only SQL datastores are rebuilt; for any other kind this does nothing.
		if ( datastore instanceof SQLDatastore ) {
			SQLDatastore sqlDatastore = (SQLDatastore) datastore;
			for ( DocumentTemplate template
					: Templates.getTemplates( application, datastore.getName() ) ) {
				if ( template.isPersistent() ) {
					// Drop then create for each persistent template, which deletes all stored rows
					// of those templates.
					sqlDatastore.dropTable( template );
					sqlDatastore.createTable( template );
				}
			}
		}
	}
}
