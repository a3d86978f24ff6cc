package com.cyteto.v20.entity;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Repository of all entities of a given application. The world always knows
 * which realm to use for a certain entity.
 */
public class RealmWorld implements ServerComponent {

	/**
	 * datastore name, then document type name, then realm class; a later registration for the same
	 * type overwrites an earlier one.
	 */
	private Map<String, Map<String, Class<?>>> documentTypesForDatastores =
			new HashMap<String, Map<String, Class<?>>>();
	/**
	 * Realm classes are stored rather than instances; getRealm looks the instance up as an
	 * application component.
	 */
	private Map<String, Set<Class<?>>> realmsForDatastores =
			new HashMap<String, Set<Class<?>>>();

	/**
	 * Get all realm classes using the given datastore.
	 *
	 * @param datastore The datastore name.
	 * @return The realm classes.
	 */
	public Collection<Class<?>> getRealms(String datastore) {
		Set<Class<?>> realmsForDataStore
				= this.realmsForDatastores.get(datastore);
		if (realmsForDataStore == null) {
			// Returns an immutable empty set for unknown datastores instead of null.
			return Collections.emptySet();
		}
		// Returns the live internal set, so callers see later registrations.
		return realmsForDataStore;
	}

	/**
	 * Find out the best realm to be used to access a certain document type.
	 * Since multiple realms may be associated wih a datastore, this method
	 * is useful to find out which one is capable of working with the given
	 * document type.
	 *
	 * @param application The parent application
	 * @param datastore The datastore name.
	 * @param documentType The document type name.
	 * @return The entity realm, or null if there is no realm.
	 */
	public DocumentEntityRealm getRealm( Application application,
			String datastore, String documentType) {
		// Returns null either when the datastore or when the type is unregistered.
		Map<String, Class<?>> realmsForDocumentType =
				this.documentTypesForDatastores.get(datastore);
		if (realmsForDocumentType == null) {
			return null;
		}
		Class<?> realmClass = realmsForDocumentType.get(documentType);
		if (realmClass != null) {
			// Resolves by class, so only one instance of each realm class is reachable through the
			// application components.
			return (DocumentEntityRealm) application.getComponentOfType(realmClass);
		}
		return null;
	}

	/**
	 * Register a realm for a given datastore.
	 *
	 * @param realm The entity realm.
	 * @param datastore The name of the datastore.
	 */
	public void register( DocumentEntityRealm realm, String datastore ) {
		Set<Class<?>> realmsForDatastore =
				this.realmsForDatastores.get(datastore);
		if (realmsForDatastore == null) {
			realmsForDatastore = new HashSet<Class<?>>();
			this.realmsForDatastores.put(datastore, realmsForDatastore);
		}
		realmsForDatastore.add(realm.getClass());

		Map<String, Class<?>> realmsForDocumentType =
				this.documentTypesForDatastores.get(datastore);
		if (realmsForDocumentType == null) {
			realmsForDocumentType = new HashMap<String, Class<?>>();
			this.documentTypesForDatastores.put(datastore, realmsForDocumentType);
		}

		Iterator<? extends EntityType> entityTypes =
				realm.getEntityTypes().getAll().iterator();
		while (entityTypes.hasNext()) {
			// Registers every type the realm declares; when two realms on one datastore declare
			// the same type name, the last one registered wins.
			realmsForDocumentType.put(
					entityTypes.next().getName(), realm.getClass());
		}
	}

	@Override
	public void reload() {
	}
}
