/*
 * Stores users and groups as documents of the "Rights" datastore and loads them back. Loading
 * queries every client's User and Group documents with access control off and fills the caller's
 * lookup maps. A single change wraps the object in a UserDocument or GroupDocument and runs its
 * insert, update or delete. The ...Was... methods attach a document that changed elsewhere to this
 * persister's datastore and map it back to an object. The datastore is resolved on first use, from
 * the application once the server has started and from the server directly before that.
 */
package com.cyteto.v20.access.persistence;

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
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.io.Serializable;
import java.util.Map;

public class DatastoreAccessPersister
   implements AccessPersister,
              Serializable{

   private static final long serialVersionUID = 1L;

   private static Logger logger = BSM.getLogger( "bsm.access" );

   private Datastore datastore;
   private Application application;

   /**
    * Each pair of maps is filled only when its id map is non-null, so a caller can load just users
    * or just groups; the matching name map must then be non-null too. Groups are keyed by the
    * document's client id together with the group's id or name; users are keyed by UserId and
    * UserName built from the user.
    */
   public void loadUsersAndGroups( Map<UserId, User> usersById,
                                   Map<UserName, User> usersByName,
                                   Map<GroupId, Group> groupsById,
                                   Map<GroupName, Group> groupsByName ){

      CollectionDocument userResult = null;

      if ( usersById != null ) {

         Query userQuery = new Query();
         userQuery.setClientAccess( AllClients.ALL_CLIENTS );
         userQuery.setDocumentType( "User" );
         userQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         userQuery.setAccessControl( false );

         userResult = getDatastore().query( userQuery );

      }

      CollectionDocument groupResult = null;

      if ( groupsById != null ) {

         Query groupQuery = new Query();
         groupQuery.setClientAccess( AllClients.ALL_CLIENTS );
         groupQuery.setDocumentType( "Group" );
         groupQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         groupQuery.setAccessControl( false );
         groupResult = getDatastore().query( groupQuery );

      }

      // Groups are put into the maps before users; each result stays null when its id map was
      // null.
      if ( groupResult != null ) {

         for ( int i = 0; i < groupResult.getDocumentCount(); i++ ) {

            Document document = groupResult.getDocument( i );

            String clientId = document.getClientId();
            Group group = new GroupDocument( document ).getGroup();
            groupsById.put( new GroupId( clientId, group.getId() ), group );
            groupsByName.put( new GroupName( clientId, group.getName() ), group );

         }

      }

      if ( userResult != null ) {

         for ( int i = 0; i < userResult.getDocumentCount(); i++ ) {

            Document document = userResult.getDocument( i );

            User user = new UserDocument( document ).getUser();

            // A user without a name is left out of both maps and logged with a RuntimeException
            // that carries the document's debug output.
            if ( user.getName() != null ) {

               usersById.put( new UserId( user ), user );
               usersByName.put( new UserName( user ), user );

            }
            else {

               logger.error( "",
                             new RuntimeException( "Trying to add user without name: " + document.debug() ) );

            }

         }

      }

   }

   public void delete( User user )
      throws DatastoreException{

      // The wrapper builds the document from the user through createDocument before deleting it.
      new UserDocument( user, getDatastore() ).delete();

   }

   public void delete( Group group )
      throws DatastoreException{

      new GroupDocument( group, getDatastore() ).delete();

   }

   public void update( User user )
      throws DatastoreException{

      UserDocument userDocument = new UserDocument( user, getDatastore() );
      userDocument.update();
      // Reached only after a successful save, because AccessDocument.update rethrows failures.
      user.setUnchanged();

   }

   public void update( Group group )
      throws DatastoreException{

      GroupDocument groupDocument = new GroupDocument( group, getDatastore() );
      groupDocument.update();

   }

   public void insert( NewUser user )
      throws DatastoreException{

      UserDocument userDocument = new UserDocument( user, getDatastore() );
      userDocument.insert();

      Document document = userDocument.getDocument();

      // The id and primary key come from the document after insert; a failed save has thrown
      // before this.
      user.assignId( document.intValue( "Id" ), document.getPrimaryKey() );
      user.setSaved( true );

   }

   public void insert( NewGroup group )
      throws DatastoreException{

      GroupDocument groupDocument = new GroupDocument( group, getDatastore() );
      groupDocument.insert();

      Document document = groupDocument.getDocument();

      // As for users, the id and primary key are read back from the saved document.
      group.assignId( document.intValue( "Id" ), document.getPrimaryKey() );
      group.setSaved( true );

   }

   /**
    * The document is unlinked and linked again so that it belongs to this persister's datastore
    * before it is mapped; the other three ...Was... methods do the same.
    */
   public User userWasInserted( Document userDocument ){

      userDocument.unlink();
      userDocument.link( getDatastore() );
      return new UserDocument( userDocument ).getUser();

   }

   public User userWasUpdated( Document userDocument ){

      userDocument.unlink();
      userDocument.link( getDatastore() );
      return new UserDocument( userDocument ).getUser();

   }

   public Group groupWasInserted( Document groupDocument ){

      groupDocument.unlink();
      groupDocument.link( getDatastore() );
      return new GroupDocument( groupDocument ).getGroup();

   }

   public Group groupWasUpdated( Document groupDocument ){

      groupDocument.unlink();
      groupDocument.link( getDatastore() );
      return new GroupDocument( groupDocument ).getGroup();

   }

   /**
    * Empty; users and groups are read only through loadUsersAndGroups.
    */
   public void reload(){}

   private Datastore getDatastore(){

      if ( datastore == null ) {

         // Before the server has started, the server's datastore is returned without being cached,
         // so a later call looks it up again; after start, the application's datastore is cached
         // in the field.
         if ( !Server.hasStarted() ) {

            return Server.getServer().getDatastore( "Rights" );

         }

         datastore = getApplication().getDatastore( "Rights" );

      }

      return datastore;

   }

   private Application getApplication(){

      if ( application == null ) {

         // Created on first use when no application has been set.
         application = new ShellApplication();

      }

      return application;

   }

}
