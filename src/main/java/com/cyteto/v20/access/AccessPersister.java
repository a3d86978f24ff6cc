package com.cyteto.v20.access;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Map;

/**
 * Loads users, groups and caches from users into the
 * Access Manager as well as storing any changes on
 * these objects.
 */

public interface AccessPersister extends ServerComponent {

	/**
	 * Performs the initial load of users, groups and caches
	 * memories from users into the Access Manager.
	 */

	public void loadUsersAndGroups(

		// Empty maps, to be filled with users, groups
		// and caches
		Map<UserId,User> usersById,
		Map<UserName,User> usersByName,
		Map<GroupId,Group> groupsById,
		Map<GroupName,Group> groupsByName

		);


	/**
	 * Deletes the given user from persistent storage.
	 */

	public void delete( User user ) throws DatastoreException;


	/**
	 * Deletes the given group from persistent storage.
	 */

	public void delete( Group group ) throws DatastoreException;


	/**
	 * Updates the given user in persistent storage.
	 */

	public void update( User user ) throws DatastoreException;


	/**
	 * Updates the given group in persistent storage.
	 */

	public void update( Group group ) throws DatastoreException;


	/**
	 * Creates the given user in persistent storage.
	 */

	public void insert( NewUser newUser ) throws DatastoreException;


	/**
	 * Creates the given group in persistent storage.
	 */

	public void insert( NewGroup newGroup ) throws DatastoreException;

}
