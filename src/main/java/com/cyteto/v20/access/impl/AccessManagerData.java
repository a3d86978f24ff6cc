/*
 * Keeps an in-memory copy of all users and groups, each indexed twice: by id in hash maps and by
 * name in sorted tree maps. They are loaded lazily through an AccessPersister. Two dirty flags,
 * both true at start, mark which half must be reloaded, and every synchronized getter calls
 * checkUsersAndGroups first, so a reload happens on the next read after markUsersDirty or
 * markGroupsDirty. Writes go to the datastore through the persister, while the insert and update
 * callbacks turn a stored document into a User or Group and put it into both maps. A lazily built
 * set of the active users' languages is dropped whenever users may have changed.
 */
package com.cyteto.v20.access.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessPersister;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.GroupId;
import com.cyteto.v20.access.GroupName;
import com.cyteto.v20.access.NewGroup;
import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.UserName;
import com.cyteto.v20.access.persistence.DatastoreAccessPersister;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.match.AbstractMatcher;
import com.cyteto.v20.util.match.MatchIterator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Data element of an
  * {@link AccessManager}.
  * Contains all
  * {@link User}s
  * and
  * {@link Group}s
  * and various
  * transient data and caches.
  */
public class AccessManagerData
    implements Serializable {

  
  private static final long serialVersionUID = 1L;


  
  /**
   * Static, so it belongs to the class and is not written out when an instance is serialized.
   */
  private static Logger logger = BSM.getLogger( "bsm.access" );
  

  // Map (UserId -> User)
  private Map<UserId, User> usersById; 
  

  // Map (UserName -> User)
  private Map<UserName, User> usersByName; 
  

  // Map (GroupId -> Group)
  private Map<GroupId, Group> groupsById; 

  
  // Map (GroupName -> Group)
  private Map<GroupName, Group> groupsByName; 
  

  /**
   * Both flags start true so the first read, or start(), loads everything from the persister.
   */
  private boolean groupsDirty = true;
  
  private boolean usersDirty = true;
  

  // The object that allows us to
  // save changes to users and groups
  // back into the datastore.
  //
  private AccessPersister accessPersister;


  /**
   * Cache for getActiveLanguages; null means it must be rebuilt, and user reloads and user writes
   * reset it.
   */
  private Set<String> activeLanguages;

  /** Create.
    * Stores the persister and creates empty user and group maps.
    */
  public AccessManagerData(
      
      AccessPersister accessPersister
  ) {
    this.accessPersister = accessPersister;
    this.usersById = new HashMap<UserId, User>();
    // Tree maps keep names sorted and, with no comparator given, need UserName and GroupName keys
    // to be comparable.
    this.usersByName = new TreeMap<UserName, User>();
    this.groupsById = new HashMap<GroupId, Group>();
    this.groupsByName = new TreeMap<GroupName, Group>();
  }
  

  public synchronized void markGroupsDirty() {
    // Only sets the flag; the groups are reloaded on the next read, not here.
    if( groupsDirty) {
      return;
    }

    groupsDirty = true;
  }


  public synchronized void markUsersDirty() {
    if( usersDirty ) {
      return;
    }

    usersDirty = true;
  }


  /**
   * Skipped while users are dirty, because the next read replaces every User object anyway. The
   * group put and remove call it so each loaded user runs cleanCache after a group change.
   */
  public void cleanUserCache() {
    if( ! usersDirty ) {
      synchronized( usersById ) {
        for( User u : usersById.values() ) {
          u.cleanCache();
        }
      }
    }
  }


  /**
   * Not synchronized itself; the getters that call it hold the object lock. When both flags are
   * set, one persister call fills all four maps; otherwise null is passed for the pair that stays
   * as it is. The maps are cleared first so entries gone from the datastore do not survive a
   * reload. Only a user reload resets activeLanguages, since groups do not feed that set.
   */
  private void checkUsersAndGroups() {
    if( groupsDirty && usersDirty ) {
      groupsById.clear();
      groupsByName.clear();
      usersById.clear();
      usersByName.clear();
      accessPersister.loadUsersAndGroups( usersById, usersByName, groupsById, groupsByName );
      activeLanguages = null;
      groupsDirty = false;
      usersDirty = false;
    } else if( usersDirty ) {
      usersById.clear();
      usersByName.clear();
      accessPersister.loadUsersAndGroups( usersById, usersByName, null, null );
      activeLanguages = null;
      usersDirty = false;
    } else if( groupsDirty ) {
      groupsById.clear();
      groupsByName.clear();
      accessPersister.loadUsersAndGroups( null, null, groupsById, groupsByName );
      groupsDirty = false;
    }
  }


  /** Add or replace group.
    */
  public synchronized void put( Group group ) {
    // The group is stored under two keys; both maps must change together or lookups by id and by
    // name would disagree.
    groupsById.put( new GroupId( group.getClientId(), group.getId()), group );
    groupsByName.put( new GroupName( group ), group );
    cleanUserCache();
  }


  /** Add or replace user.
    */
  public synchronized void put( User user ) {
    // A replaced user may have a new language or active flag, hence the reset of activeLanguages
    // below.
    usersById.put( new UserId( user ), user );
    usersByName.put( new UserName( user ), user );
    activeLanguages = null;
  }


  /** Remove user.
    */
  public synchronized void remove( User user ) {
    usersById.remove( new UserId( user) );
    usersByName.remove( new UserName( user ) );
  }


  /** Remove group.
    */
  public synchronized void remove( Group group ) {
    groupsById.remove( new GroupId( group.getClientId(), group.getId()) );
    groupsByName.remove( new GroupName( group) );
    cleanUserCache();
  }


  public String toString() {
    return "Users: " + usersById + "\nGroups: " + groupsById;
  }


  /** User was inserted into datastore previously.
    */
  public synchronized void insertUser( Document document ) {
    // A document without a Name is not added; the error is logged with a new exception so the log
    // carries a stack trace.
    if( document.stringValue( "Name" ) != null ) {
      // Here and in the other document callbacks the persister must be a DatastoreAccessPersister,
      // or the cast throws ClassCastException.
      User user = ((DatastoreAccessPersister) accessPersister).userWasInserted( document );
      put( user );
    } else
      logger.error( "", new RuntimeException( "Trying to add user without name: " + document.debug() ) );
  }


  public synchronized void insertGroup( Document document ) {
    Group group = ((DatastoreAccessPersister) accessPersister).groupWasInserted( document );
    put( group );
  }


  public synchronized void updateUser( Document document ) {
    User user = ((DatastoreAccessPersister) accessPersister).userWasUpdated( document );
    put( user );
    // If the application's current user equals the updated one, it is swapped for the new object
    // so the application does not keep the old copy.
    User applicationUser = document.getApplication().getUser();
    if( applicationUser != null && applicationUser.equals( user )) {
      document.getApplication().setUser( user );
    }
  }


  public synchronized void updateGroup( Document document ) {
    Group group = ((DatastoreAccessPersister) accessPersister).groupWasUpdated( document );
    put( group );
  }


  public synchronized void delete( User user )
    throws DatastoreException {

    // Only writes to the datastore; the maps here are left as they are.
    accessPersister.delete( user );
    activeLanguages = null;
  }


  public synchronized void update( User user )
    throws DatastoreException {

    accessPersister.update( user );
    activeLanguages = null;
  }


  public synchronized void insert( NewUser user )
    throws DatastoreException {

    accessPersister.insert( user );
    activeLanguages = null;
  }


  public synchronized void update( Group group )
    throws DatastoreException {

    accessPersister.update( group );
  }


  public synchronized void insert( NewGroup group )
    throws DatastoreException {

    accessPersister.insert( group );
  }


  public synchronized void delete( Group group )
    throws DatastoreException {

    accessPersister.delete( group );
  }


  public synchronized Iterator<Group> getGroups( String clientId ) {
    checkUsersAndGroups();
    // Passes the values view of groupsById to a MatchIterator that keeps only groups of the given
    // client.
    return new MatchIterator<Group>( groupsById.values(), new GroupsOfClient( clientId ) );
  }

  
  public synchronized Group getGroup( GroupId id ) {
    checkUsersAndGroups();
    return groupsById.get( id );
  }

  
  public synchronized Group getGroup( GroupName name ) {
    checkUsersAndGroups();
    return groupsByName.get( name );
  }

  
  public synchronized Iterator<User> getUsers( String clientId ) {
    checkUsersAndGroups();
    return new MatchIterator<User>( usersById.values(), new UsersOfClient( clientId ) );
  }

  
  public synchronized Iterator<User> getAllUsers() {
    checkUsersAndGroups();
    // Iterates over the values view of usersById itself.
    return usersById.values().iterator();
  }


  public synchronized User getUser( UserId id ) {
    checkUsersAndGroups();
    return usersById.get( id );
  }


  public synchronized User getUser( UserName name ) {
    checkUsersAndGroups();
    // TreeMap finds the entry by UserName's compareTo ordering, not by equals.
    return usersByName.get( name );
  }


  /** Returns all users of or belonging to a particular
    * client.
    */
  private class UsersOfClient
      extends AbstractMatcher<User> {


    private String clientId;


    /** Create.
      */
    public UsersOfClient( String clientId ) {
      this.clientId = clientId;
    }


    /** Returns true for matching entries.
      *
      * @return True if the client id of the user
      * is equal to the given clientId.
      */
    public boolean matches( User entry ) {
      return StringUtils.equal(
          entry.getClientId(),
          clientId,
          true,
          true,
          false );
    }

  }

  
  /** Returns all groups of or belonging to a particular
    * client.
    */
  private class GroupsOfClient
      extends AbstractMatcher<Group> {


    private String clientId;


    /** Create.
      */
    public GroupsOfClient( String clientId ) {
      this.clientId = clientId;
    }


    /** Returns true for matching entries.
      *
      * @return True if the client id of the group
      * is equal to the given clientId.
      */
    public boolean matches( Group entry ) {
      return StringUtils.equal(
          entry.getClientId(),
          clientId,
          true,
          true,
          false );
    }

  }

  
  /**
   * Synchronized, so the set is built while no other thread changes the users.
   */
  public synchronized Set<String> getActiveLanguages() {
    // Built once and kept until a user change resets it to null. Example: active users with
    // languages "de" and null plus an inactive user with "fr" give the set {"de",
    // Application.DEFAULT_LANGUAGE}.
    if( this.activeLanguages == null ) {
      Set<String> activeLanguages = new HashSet<String>();
      // getAllUsers runs the reload check first, so the set is built from the current users.
      for( Iterator<User> i = getAllUsers(); i.hasNext(); ) {
        User user = i.next();
        if( user.getActive()) {
          // A user without a language works in the default language, as Application.loggedIn sets it.
          activeLanguages.add( user.getLanguage() == null ? Application.DEFAULT_LANGUAGE : user.getLanguage());
        }
      }

      this.activeLanguages = activeLanguages;
    }

    // The cached set itself is returned, so callers share the same instance until it is rebuilt.
    return this.activeLanguages;
  }


  public void start() {
    // Both flags start true, so the first call loads all users and groups.
    checkUsersAndGroups();
  }


  public int getUserCount() {
    // Counts what is loaded now without a reload check, so before the first load it returns 0.
    return usersById == null ? 0 : usersById.size();
  }


  public int getGroupCount() {
    return groupsById == null ? 0 : groupsById.size();
  }


}
