/*
 * Computes the access level, from 0 to 5, that a user has on a document, and manages users, groups
 * and license data. The getAccess overloads first handle attic documents and a static access
 * right, then calculateAccess walks a fixed cascade: owner, relatives, friends, general relative,
 * general friend, server-wide rules, application-wide rules and finally the others level. The walk
 * stops at the first step that reaches the requested limit, and the result goes through the
 * RestrictionManager. User and group writes go through insert and update, which persist through
 * AccessManagerData and then put the object into its cache; deletes remove the object from both.
 * License values decoded by isValidVersion are kept in static fields shared by every instance, and
 * showLicenses, licenseExpiration and showLicenseWarning read them back.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.gui.EvaluateDialog;
import com.cyteto.v20.access.impl.AccessManagerData;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.access.persistence.RoleLink;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.C01;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A server component that the Server hands out through getInstance. It combines rights evaluation
 * with user and group upkeep, so one instance holds both the shared rule list and the user/group
 * data facade.
 */
public class AccessManager  implements Access, ServerComponent, OrderedReloadable, Serializable {

   private static final long serialVersionUID = 1L;
   /**
    * Shared by all instances; rights failures, broken group links and license problems are all
    * reported here.
    */
   private static Logger logger = BSM.getLogger( "bsm.access" );

   /**
    * Number of licensed named users, set by setAmounts. It is static, so one decoded license code
    * applies to the whole JVM; 0 means no limit in checkNumberOfLicenses and showLicenses.
    */
   private static int namedUsers = 0;
   /**
    * Raw start date string of a demo license as cut from the decoded code, or null after a full
    * license or before any license was read; showLicenses prints "unlimited" for null.
    */
   private static String licenseStart;
   /**
    * Raw end date string of a demo license, or null. licenseExpiration and showLicenseWarning
    * derive the remaining days from it through getLicenseEnd.
    */
   private static String licenseEnd;
   /**
    * Rules evaluated for every document in the server-wide step of calculateAccess, after the
    * general relations and before the application rules. The constructor adds one rule, and
    * addAccessRule adds more.
    */
   private AccessRules serverAccessRules = new AccessRules();
    
   /**
    * Cache and persistence facade for users and groups. Every lookup by id or name goes through
    * it, and insert/update keep it in step with the datastore.
    */
   private AccessManagerData data;
   /**
    * Final filter in calculateAccess: every result found through the cascade is passed to
    * checkRestriction, which may lower it. The static-right and no-rights shortcuts and the
    * exception path return without it.
    */
   private RestrictionManager restrictionManager;

   /**
    * Licensed features and their amounts.
    * 0 means, that no restriction is to be applied, any other value
    * limits items corresponding to the feature appointment.
    * No value will be interpreted as 0.
    */
   private static final Map<String,Integer> licensedFeatures =
         new HashMap<String,Integer>();
   
   /**
    * The restriction manager and data facade must be set before any rights are computed, because
    * calculateAccess uses both.
    */
   public AccessManager( AccessPersister accessPersister, 
         RestrictionManager restrictionManager ) {
      this.restrictionManager = restrictionManager;
      data =
            new AccessManagerData( accessPersister );
      // reload() has an empty body here; the user and group data is loaded through start() and
      // refreshed through reloadData().
      reload();
      // Every manager starts with this one server-wide rule, so serverAccessRules is never empty
      // after construction.
      addAccessRule( new AdditionalInformationAccessRule() );
   }

   /**
    * @see com.cyteto.v20.application.components.Reloadable#reload()
    */
   @Override
   public void reload() {
   }

   /**
    * Skipped entirely while a server table check runs. When Server.getServer() is null the ACL
    * reload is skipped.
    */
   public void reloadData() {
      // The early return keeps caches untouched while a table check runs on a live server; without
      // a server the caches are still marked dirty.
      Server server = Server.getServer();
      if ( server != null && Server.isTableCheck() ) {
         return;
      }
      // Marking both lists dirty and clearing the user cache makes the next lookup through data
      // reload from the persister instead of returning stale users or groups.
      data.markGroupsDirty();
      data.cleanUserCache();
      data.markUsersDirty();
      if ( server != null ) {
         // The server ACL has its own cached data and is refreshed together with the users and
         // groups.
         server.getAcl().reloadData();
      }
   }
	
	/**
	 * Checks the access rights of the current user for the document given as parameter.
	 * The access must at least reach the limit which is given as parameter. <br>
	 * <br>
	 * Example (3 = write access): <br>
	 * <br>
	 * <pre>
	 * if ( accessManager.hasAtLeast( myDocument, (byte) 3 ) ) {
	 * }
	 * </pre>
	 * 
	 * @param document The document to which access rights are to be returned.
	 * @param limit The lower limit of access rights. 
	 * @return Access rights of type boolean
	 */
	public boolean hasAtLeast( Document document, byte limit ) {
	   // The limit is passed down so the cascade can stop at the first step that reaches it. The
	   // comparison is still needed because the others step and the restriction manager can return
	   // less than the limit.
	   return getAccess( document, AccessContext.DEFAULT, limit, null ) >= limit;
	}

	public byte getAccess( Document document ) {
		// A limit of 5 makes the cascade stop early only when a step yields 5; otherwise it runs
		// through to the others step and returns the highest level found.
		return getAccess( document, AccessContext.DEFAULT, (byte) 5, null );
	}


	public byte getAccess( Application application, Document document ) {
		// Same as the one-argument form, but the given application supplies the user and the
		// application-wide rules instead of the document's own application.
		return getAccess( application, document, AccessContext.DEFAULT, (byte) 5, null );
	}

	
	public byte getAccess( Document document, AccessContext context, AccessInfo details ) {
		// The caller's details object receives the access mode that decided the result and the
		// attic flag, so it can explain the value afterwards.
		return getAccess( document, context, (byte) 5, details );
	}


	private byte getAccess( Document document, AccessContext context, 
	      byte limit, AccessInfo details ) {
	   // Uses the document's own application, so its user and access rules take part in the
	   // evaluation.
	   return getAccess( document.getApplication(), document, context, limit, details );
	}

	
	private byte getAccess( Application application, Document document, AccessContext context, 
	      byte limit, AccessInfo details ) {
	   String documentType = document.getType();

	   // An attic document is evaluated as a copy made through ArchiveDocument in the given
	   // application, so the rights of the copied document apply. The empty link set is handed to
	   // createCopy along with the application.
	   if ( documentType != null && documentType.equals( "AtticDocument" ) ) {
	      document = new ArchiveDocument( document ).createCopy( application, new HashSet<DocumentLink>() );
	      documentType = document.getType();
      // Lets the caller see that the level was computed on a copy of an attic document.
      if ( details != null ) {
         details.setAttic( true );
      }
	   }
	
		// May be null; calculateAccess then uses User.NO_USER as the id and skips every
		// group-based step.
		User currentUser = application.getUser();

		GeneralAccessRights generalAccessRights = document.getGeneralAccessRights();
		// A StaticAccessRight property overrides everything: its int value is narrowed to a byte
		// and returned as is. For example, a property value of 2 yields 2 even for the document
		// owner.
		Value staticAccessRightValue = document.getProperty( "StaticAccessRight" );
		Byte staticAccessRight = null;
		if ( staticAccessRightValue != null ) {
		   staticAccessRight = new Byte( (byte)staticAccessRightValue.intValue() );
		}
		
		// Both general rights and the application rules come from the application that was passed
		// in, not necessarily from the document's own one.
		return calculateAccess( document, context, limit, details, currentUser, 
		      generalAccessRights, application.getAccessRules(), staticAccessRight );
	}

	
	
   /**
    * maxRight only grows. Each step raises it to that step's level when that level is higher, and
    * only then may the field credentials lift it further. For example, with owner access 2,
    * credential access 3 and limit 3, the owner step gives 2, the credentials give 3, and the
    * method returns through the restriction manager with mode OWNER.
    */
   private byte calculateAccess( Document document, AccessContext context, byte limit, 
         AccessInfo details, User user, GeneralAccessRights generalAccessRights, 
         AccessRules applicationAccessRules, Byte staticAccessRight ) {
      
      // Only its getGeneral value is used below, to decide whether the general relative and friend
      // steps run at all.
      ExtraAccessInfo extraAccessInfo = new ExtraAccessInfo( document );

      // STATIC ACCESS RIGHT: =========================================================
      
      if ( staticAccessRight != null ) {
         if ( details != null ) {
            details.setAccessMode( AccessMode.STATIC_ACCESS_RIGHTS );
         }
         // Returned without the restriction manager, so restrictions never lower a static right.
         return staticAccessRight;
      }
      
      // NO ACCESS RIGHTS: Document has no individual access rights ===================

      if ( !document.getUseAccessRights() ) {
         if ( details != null ) {
            details.setAccessMode( AccessMode.NO_ACCESS_RIGHTS );
         }
         // Documents that do not use access rights get full rights (5), again without the
         // restriction manager.
         return 5;
      }
      
      // NO ACCESS RIGHTS: The Document has not access rights set - they must not be checked
      
      IndividualAccessRights accessRights = document.getAccessRights();
      // A document that uses access rights but has none assigned is treated like one without them
      // and gets 5.
      if ( accessRights == null ) {
         if ( details != null ) {
            details.setAccessMode( AccessMode.NO_ACCESS_RIGHTS );
         }
         return 5;
      }
       
      // 0 when the application's field credentials do not cover this document. It never raises
      // access on its own, only together with a step that raised maxRight.
      byte credentialAccess = evaluateCredentials( document );
      
      // With no user, NO_USER is compared against the owner, so the owner step can only match if
      // the owner id equals NO_USER.
      Integer userId = user != null ? user.getId() : User.NO_USER; 
      // 0 is "Access denied" in getAccessName, the starting point before any step grants more.
      byte maxRight = 0;
      
      try {
      
         String documentClient = document.getClientId();
         // Stays null without a user, so the client comparison below decides whether the owner,
         // relatives and friends steps run for an anonymous call.
         String userClient = null;
         
         if ( user != null ) {
            userClient = user.getClientId();
         }
         
         // Owner, relatives and friends are checked only when StringUtils.equal accepts the user's
         // and the document's client ids. Otherwise evaluation jumps straight to the general
         // rights.
         if ( StringUtils.equal( userClient, documentClient, true, true, false ) ) {
            
            // OWNER: ===============================================================
   
            if ( accessRights.getOwner().equals( userId ) ) {
               // The strict comparison means an owner level equal to the current maximum does not
               // re-check credentials. At this point maxRight is still 0, so any positive owner
               // level is taken.
               if ( accessRights.getOwnerAccess() > maxRight ) {
                  maxRight = accessRights.getOwnerAccess();
                  if ( credentialAccess > maxRight ) {
                     maxRight = credentialAccess;
                  }
               }
            }
            
            // Each step returns as soon as the requested limit is met, so a later step with a
            // higher level is never consulted.
            if ( maxRight >= limit ) {
               if ( details != null ) {
                  details.setAccessMode( AccessMode.OWNER );
               }
               return restrictionManager.checkRestriction( document, context, details, maxRight );
            }
      
            // RELATIVES: ===========================================================
      
            Group relatives = getGroupById( documentClient, accessRights.getRelatives() );
            // The relatives group is looked up in the document's client. A null group id yields
            // null and skips the step; the deep membership check includes nested groups.
            if ( relatives != null && 
                 user != null && 
                 hasUser( relatives, user, true ) ) {
               if ( accessRights.getRelativesAccess() > maxRight ) {
                  maxRight = accessRights.getRelativesAccess();
                  if ( credentialAccess > maxRight ) {
                     maxRight = credentialAccess;
                  }
               }
            }
   
            // A match here reports mode RELATIVE even when the owner step contributed the level
            // but fell short of the limit alone.
            if ( maxRight >= limit ) {
               if ( details != null ) {
                  details.setAccessMode( AccessMode.RELATIVE );
               }
               return restrictionManager.checkRestriction( document, context, details, maxRight );
            }
   
            // FRIENDS: =============================================================
   
            Group friends = getGroupById( documentClient, accessRights.getFriends() );
            // Same lookup and deep membership test as for relatives, using the friends group id
            // and its level.
            if ( friends != null && 
                 user != null && 
                 hasUser( friends, user, true ) ) {
               if ( accessRights.getFriendsAccess() > maxRight ) {
                  maxRight = accessRights.getFriendsAccess();
                  if ( credentialAccess > maxRight ) {
                     maxRight = credentialAccess;
                  }
               }
            }
   
            // Last of the client-bound steps; if the limit is still not met, evaluation continues
            // outside the client check.
            if ( maxRight >= limit ) {
               if ( details != null ) {
                  details.setAccessMode( AccessMode.FRIEND );
               }
               return restrictionManager.checkRestriction( document, context, details, maxRight );
            }
      
         } // if clientId
         
         // GENERAL ACCESS RIGHTS: ============================================================
   
         if ( generalAccessRights != null && extraAccessInfo.getGeneral() != 0 ) {

            // General rights apply only when the document has GeneralAccessRights and
            // ExtraAccessInfo reports a nonzero general value. The relation is asked per datastore
            // and document type, not per document.
            String documentType = document.getType();
            String datastore = document.getDatastoreName();
            // The relative level is applied before the friend level, so a user who is both gets
            // the relative level first.
            if ( user != null && user.isGeneralRelativeOf( this, datastore, documentType ) ) {
               byte generalRight = generalAccessRights.getRelativeAccess();
               if ( generalRight > maxRight ) {
                  maxRight = generalRight;
                  if ( credentialAccess > maxRight ) {
                     maxRight = credentialAccess;
                  }
               }
            }
   
            // Returns with GENERAL_RELATIVE even if only an earlier step supplied the level.
            if ( maxRight >= limit ) {
               if ( details != null ) {
                  details.setAccessMode( AccessMode.GENERAL_RELATIVE );
               }
               return restrictionManager.checkRestriction( document, context, details, maxRight );
            }
   
            // The general friend level can still raise maxRight if it is higher than the general
            // relative level.
            if ( user != null && user.isGeneralFriendOf( this, datastore, documentType ) ) {
               byte generalRight = generalAccessRights.getFriendAccess();
               if ( generalRight > maxRight ) {
                  maxRight = generalRight;
                  if ( credentialAccess > maxRight ) {
                     maxRight = credentialAccess;
                  }
               }
            }
   
            if ( maxRight >= limit ) {
               if ( details != null ) {
                  details.setAccessMode( AccessMode.GENERAL_FRIEND );
               }
               return restrictionManager.checkRestriction( document, context, details, maxRight );
            }
   
         }
         
         // SERVER-WIDE DYNAMIC RULES
         if ( serverAccessRules != null ) {
            // Server-wide rules see only the document, not the user, so they grant the same level
            // to every caller who gets this far.
            byte serverWideRules = serverAccessRules.evaluate( document );
            if ( serverWideRules > maxRight ) {
               maxRight = serverWideRules;
               if ( credentialAccess > maxRight ) {
                  maxRight = credentialAccess;
               }
            }
         }
   
         // Checked even when serverAccessRules is null, so an earlier level that reaches the limit
         // is reported as SERVER_DYNAMIC here.
         if ( maxRight >= limit ) {
            if ( details != null ) {
               details.setAccessMode( AccessMode.SERVER_DYNAMIC );
            }
            return restrictionManager.checkRestriction( document, context, details, maxRight );
         }
   
         // APPLICATION-WIDE DYNAMIC RULES
         if ( applicationAccessRules != null ) {
            // Rules of the evaluating application; null skips the step.
            byte applicationWideRules = applicationAccessRules.evaluate( document );
            if ( applicationWideRules > maxRight ) {
               maxRight = applicationWideRules;
               if ( credentialAccess > maxRight ) {
                  maxRight = credentialAccess;
               }
            }
         }
   
         if ( maxRight >= limit ) {
            if ( details != null ) {
               details.setAccessMode( AccessMode.APPLICATION_DYNAMIC );
            }
            return restrictionManager.checkRestriction( document, context, details, maxRight );
         }

   
         // OTHERS: ==============================================================
   
         if ( accessRights.getOthersAccess() > maxRight ) {
            // The others level is the fallback for every caller. There is no limit check after it,
            // so the method always ends in the restriction manager with mode OTHER.
            maxRight = accessRights.getOthersAccess();
            if ( credentialAccess > maxRight ) {
               maxRight = credentialAccess;
            }
         }

      } catch ( Exception ex ) {
         //To do: inform administrator
        logger.error( ex.getMessage(), ex );
        // Any exception in the cascade yields 0 (access denied) and bypasses the restriction
        // manager; details then keep whatever mode was set before.
        return 0;
      }
      
      if ( details != null ) {
         details.setAccessMode( AccessMode.OTHER );
      }

      // Returns the highest level collected, possibly below the limit, after the restriction
      // manager has filtered it.
      return restrictionManager.checkRestriction( document, context, details, maxRight );
   }


	public boolean isOwner( User user, IndividualAccessRights accessRights ) {
	   // Compares the owner id from the rights with the user id; both arguments must be non-null.
	   return accessRights.getOwner().equals( user.getId() );
	}


	public boolean isRelative( User user, IndividualAccessRights accessRights ) {
     // Unlike calculateAccess, the relatives group is looked up in the user's client, not the
     // document's. Membership is deep, so members of nested groups count.
     Group relatives = getGroupById( user.getClientId(), accessRights.getRelatives() );
     return relatives != null && user != null && hasUser( relatives, user, true );
	}


	public boolean isFriend( User user, IndividualAccessRights accessRights ) {
	   // Same as isRelative, for the friends group.
	   Group friends = getGroupById( user.getClientId(), accessRights.getFriends() );
	   return friends != null && user != null && hasUser( friends, user, true );
	}


   /**
    * Returns a relation code instead of an access level: 6 for general relative, 7 for general
    * friend, otherwise 11. Relative is checked first, so a user who is both gets 6.
    */
   public byte getGeneralRelation( String datastore, String type, User user, 
         AccessInfo details ) {

      try {
         if ( user != null && user.isGeneralRelativeOf( this, datastore, type ) ) {
            if ( details != null ) {
               details.setGeneralRelation( (byte) 6 );
            }
            return 6;
         }
         if ( user != null && user.isGeneralFriendOf( this, datastore, type ) ) {
            if ( details != null ) {
               details.setGeneralRelation( (byte) 7 );
            }
            return 7;
         }
      } catch ( Exception ex ) {
         // A failing relation check is only logged; the method then falls through and reports 11.
         logger.error( ex.getMessage(), ex );
      }

      if ( details != null ) {
         // Mirrors the returned code in details so callers holding an AccessInfo see the same
         // value.
         details.setGeneralRelation( (byte) 11 );
      }
      return 11;
   }


	/**
	 * Returns the instance of the IndividualAccessRights assigned to document given
	 * as parameter. <br>
	 * <br>
	 * If create is true and the document has no access rights yet, default
	 * access rights will be created and assigned to the document before returning.
	 */
	public static IndividualAccessRights getRights( Document document, boolean create ) {
	   // Lazily attaches default rights: with create true and no rights present,
	   // createDefaultRights builds them and they are stored on the document before returning.
	   IndividualAccessRights individualAccessRights = document.getAccessRights();
		if ( individualAccessRights == null && create ) {
			individualAccessRights = createDefaultRights( document );
			document.setAccessRights( individualAccessRights );
		}
		return individualAccessRights;
	}
	
	
	/**
	 * Helper method for setting access rights. If there is no 
	 * IndividualAccessRights instance the method has no effect.
	 * 
	 * @param document The document. Access rights will be changed.
	 * @param owner The user who should be the owner of the document.
	 */
	public void setOwner( Document document, User owner ) {
	   // Without individual rights nothing happens; setOwner never creates them, so call getRights
	   // with create true first if needed.
	   IndividualAccessRights individualAccessRights = document.getAccessRights();
		if ( individualAccessRights != null ) {
			individualAccessRights.setOwner( owner.getId() );
		}
	}
	

   /** Helperfunction to get owner of document.
    *@param document The document
    *@returns the user who was set as owner. May return null;
    */
   public User getOwner( Document document ) {
      IndividualAccessRights individualAccessRights = document.getAccessRights();
      if ( individualAccessRights != null ) {
         // The owner id is resolved in the document's client. The result is null when the document
         // has no rights or no such user is known.
         return data.getUser( new UserId( document.getClientId(), individualAccessRights.getOwner() ) );
      }
      return null;
   }


	public void createUser( String clientId, String name ) 
	      throws DuplicateKeyException, DatastoreException, ApplicationException {
	   // A null name is rejected with a DuplicateKeyException, the same type as for a name already
	   // taken in the client.
	   if ( name == null ) {
	      throw new DuplicateKeyException( new LocalizedString( "Error", 
	            "Cannot add user without name" ) );
	   }
	   else if ( getUserByName( clientId, name ) != null ) {
         throw new DuplicateKeyException( new LocalizedString( "Error", 
               "User '$0' is already registered", name ) );
      }
      // The new user is bound to the given client and persisted through insert, which also caches
      // it.
      NewUser user = new NewUser( clientId );
      user.setName( name );
      insert( user );
	}

	
	public void createGroup( String clientId, String name ) 
	      throws DatastoreException, ApplicationException {
      // Names are unique per client; a group with the same name in another client does not block
      // creation.
      if ( getGroupByName( clientId, name ) != null ) {
         throw new DuplicateKeyException( new LocalizedString( "Error", 
               "Group '$0' is already registered", name ) );
      }
      NewGroup group = new NewGroup( clientId );
      group.setName( name );
      insert( group );
	}

	
	/**
	 * A missing user is only logged (the RuntimeException carries the stack trace) and the call
	 * returns without error.
	 */
	public void deleteUser( String clientId, String name ) throws DatastoreException {
		User user = getUserByName( clientId, name );
		if ( user == null ) {
		   logger.error( "", new RuntimeException( 
		         "Warning. User " + name + " not available for delete." ) );
		   return;
		} 
      // Group references are removed first, then preferences, then the datastore row, and finally
      // the cache entry, so no group keeps an id of a deleted user.
      removeUserFromGroups( user );
		removeUserPrefs( user );
		data.delete( user );
      data.remove( user );
	}

	
	/**
	 * Scans every group of the user's client; only groups whose removeUser returns true are
	 * written back. A write error stops the scan and propagates.
	 */
	private void removeUserFromGroups( User user )
	      throws DatastoreException {

      Iterator<Group> i = data.getGroups( user.getClientId() );
      while ( i.hasNext() ) {
         Group group = i.next();
         if ( group.removeUser( user ) ) {
            update( group );
         }
      }
	}

	
	public static void removeUserPrefs( User u ) {
		if ( u != null ) {
			// Preferences are reached through a UserApplication built for that user, so they can
			// be removed without the user being logged in.
			UserApplication userApplication = new UserApplication( u );
			UserPreferences userPreferences = userApplication.getUserPreferences();

			userPreferences.removeAll();

		}
	}
	

	/**
	 * Missing users are only logged. When the flag already has the requested value, nothing is
	 * written.
	 */
	public void setUserActive( String clientId, String name, boolean active )
			throws DatastoreException {
	   User user = getUserByName( clientId, name );
		if ( user == null ) {
			logger.error( "", 
					new RuntimeException( "Warning: user " + name + " is not available for activation/deactivation." ) );
			return;
		}		
		if ( user.getActive() == active ) {
			return;
		}
		user.setActive( active );
		update( user );
	}

	
   /**
    * Creates the initial superuser on demand when none exists in the client; if creation fails,
    * the error is logged and null is returned.
    */
   public User getSuperuser( String clientId ) {
      User superUser = getUserById( clientId, User.SUPERUSER );
      if ( superUser == null ) {
         logger.warn( "No user available, creating superuser." );
         try {
            superUser = createInitialSuperuser( clientId );
         } catch ( DatastoreException ex ) {
            logger.error( "Cannot create initial superuser", ex );
         }
      }
      return superUser;
   }
   
   
   public void update( User user )
         throws DatastoreException {
      // The datastore is written before the cache; if update throws, the cached entry is not
      // replaced.
      data.update( user );
      data.put( user );
   }

   
	
   public void insert( NewUser user )
         throws DatastoreException {
      // Same order for new users: persist first, then cache.
      data.insert( user );
      data.put( user );
   }

   
   public void update( Group group )
         throws DatastoreException {
      // Groups follow the same persist-then-cache order as users.
      data.update( group );
      data.put( group );
   }
   
   
   public void insert( NewGroup group )
         throws DatastoreException {
      // New groups are persisted, then cached.
      data.insert( group );
      data.put( group );
   }
   
   
	public User getUserById( String clientId, Integer id ) {
      // Lookups go through the data cache, keyed by client and id.
      return data.getUser( new UserId( clientId, id ) );
	}

	
	public User getUserById( String clientId, int id ) {
		// Boxing overload of the Integer form.
		return getUserById( clientId, new Integer( id ) );
	}

	
	public User getUserByName( String clientId, String name ) {
	   // A null name returns null instead of reaching the cache.
	   if ( name == null ) {
	      return null;
	   }
      // Name keys are scoped to the client, so equal names in different clients are distinct
      // users.
      return data.getUser( new UserName( clientId, name ) );
	}
	
	
	public void deleteGroup( String clientId, String name )
			throws DatastoreException {
		
		// Missing groups are only logged, mirroring deleteUser.
		Group group = getGroupByName( clientId, name );
		
		if ( group == null ) {
		   logger.error( "", new RuntimeException( "Warning. Group " + name + " not available for delete." ) );
			return;
		} 
		
		// Nested references to this group are removed from all other groups before the group
		// itself is deleted.
		removeGroupFromGroups( group );
		
      data.delete( group );
		data.remove( group );
	}


   private void removeGroupFromGroups( Group group ) {
      
      // Unlike removeUserFromGroups, a failed update is logged per group and the scan continues.
      Iterator<Group> i = data.getGroups( group.getClientId() );
      while ( i.hasNext() ) {
         Group currentGroup = i.next();
         if ( currentGroup.removeGroup( group ) ) {
            try {
               update( currentGroup );
            } catch ( DatastoreException ex ) {
               logger.error( "Error while removin group from group", ex );
            }
         }
      }
   }
	
	public Group getGroupById( String clientId, Integer id ) {
	   // A null id yields null; calculateAccess relies on this to skip relatives or friends that
	   // are not set.
	   if ( id == null ) {
	      return null;
	   }
      return data.getGroup( new GroupId( clientId, id ) );
	}

	
	/**
	 * Boxing overload of the Integer form.
	 */
	public Group getGroupById( String clientId, int id ) {
		return getGroupById( clientId, new Integer( id ) );
	}

	
	public Group getGroupByName( String clientId, String name ) {
	   // A null name yields null without touching the cache.
	   if ( name == null ) {
	      return null;
	   }
      return data.getGroup( new GroupName( clientId, name ) );
	}

	
	public void addUserToGroup( String clientId, String userName, String groupName )
			throws DatastoreException {
	   
		// A missing group or user is logged and the call returns without error.
		Group group = getGroupByName( clientId, groupName );
		
		if ( group == null ) {
		   logger.error( "", new RuntimeException( 
		         "Warning. Group " + groupName + " not available for adding users." ) );
			return;
		}
		
		User user = getUserByName( clientId, userName );
		if ( user == null ) {
		   logger.error( "", new RuntimeException( "Warning. User " + userName + " not available for adding to group." ) );
			return;
		}
		
		// The group is written back only when addUser returns true.
		if ( group.addUser( user ) ) {
		   update( group );
		}
	}

	
	public void removeUserFromGroup( String clientId, String userName, String groupName )
			throws DatastoreException {
	   
		// A missing group or user is logged and the call returns without error.
		Group group = getGroupByName( clientId, groupName );
		if ( group == null ) {
		   logger.error( "", new RuntimeException( 
		         "Warning. Group " + groupName + " not available for removing users." ) );
			return;
		}
		
		User user = getUserByName( clientId, userName );
		if ( user == null ) {
		   logger.error( "", new RuntimeException( 
		         "Warning. User " + userName + " not available for adding to group." ) );
			return;
		}
		
		// Written back only when removeUser returns true, so removing a non-member causes no
		// write.
		if ( group.removeUser( user ) ) {
		   update( group );
		}
	}
	
	/**
	 * Checks if user is in group.
	 * @param userName the user to check for membership
	 * @param groupName the group to check for membership
	 * @return true if user is in group, false otherwise
	 * @throws DatastoreException
	 */
   public boolean isUserInGroup( String clientId, String userName, String groupName )
         throws DatastoreException {

	   // A missing group or user gives false instead of an exception.
	   Group group = getGroupByName( clientId, groupName );
	   if ( group == null ) {
	      return false;
	   }

	   User user = getUserByName( clientId, userName );
		if ( user == null ) {
			return false;
		}

		// Deep check, so membership through a nested group counts.
		return hasUser( group, user, true );
	}


	/**
	 * Returns the name of group given by id parameter.
	 */
	public String getGroupName( String clientId, Integer id ) {
		// Null when no group has the id in that client, or when the id is null.
		Group group = getGroupById( clientId, id );
		if ( group == null ) {
			return null;
		}
		
		// CHECK: localize
		
		return group.getName();
	}
	
	
	/**
	 * Returns the id of group given by name parameter.
	 */
	public Integer getGroupId( String clientId, String name ) {
		Group group = getGroupByName( clientId, name );
		if ( group == null ) {
			// Group.NO_GROUP is returned for an unknown name.
			return Group.NO_GROUP;
		}
		return group.getId();
	}

	/**
	 * Maps levels 0 to 5 to the names used as captions by evaluate; any other value gives null.
	 */
	public static String getAccessName(byte access) {
		if( access == 0 ) return "Access denied";
		if( access == 1 ) return "Existence";
		if( access == 2 ) return "Read";
		if( access == 3 ) return "Write";
		if( access == 4 ) return "Full";
		if( access == 5 ) return "All rights";
		
		return null;
	}

	/**
	 * Reverse of getAccessName; "Access denied" is accepted with or without the space. Every other
	 * name, including "All rights" and unknown text, gives 5. The name must not be null.
	 */
	public static byte getAccessCode(String name) {
		if( name.equals("Access denied") ||
             name.equals("AccessDenied") ) return 0;
		if(name.equals("Existence")) return 1;
		if(name.equals("Read")) return 2;
		if(name.equals("Write")) return 3;
		if(name.equals("Full")) return 4;

		// default to all rights
		return 5;
	}

	/**
	 * Builds "FULL: users projects clients", for example "FULL: 10 2 1" for 10 users, 2 projects
	 * and 1 client, then encrypts it with C01 under the key and adds the "C01:" prefix. Only
	 * method 0 is handled; other methods give null.
	 */
	public static String generateFullVersionCode( String key, int method, int users, int projects, int clients ) {
      if ( key == null || key == "" ) {
         return null;
      }
		//format: FULL: %users %projects %clients
		String code = "FULL: " + users + " " + projects + " " + clients;
		if ( method == 0 ) {
         return "C01:" + C01.encrypt( code, key );
		}
		return null;
	}

	/**
	 * Both dates are parsed first so that an invalid date gives null through the catch below.
	 * Their date strings are joined without a separator, because isValidVersion cuts them at fixed
	 * offsets.
	 */
	public static String generateDemoVersionCode(
          String key,
		    int method, 
		    String start, 
	       String end, 
	       int users,
          int projects, 
          int clients ) {
      if ( key == null || key == "" ) {
         return null;
      }
	   if ( start == null || start == "" ) {
	      return null;
	   }
	   if ( end == null || end == "" ) {
	      return null;
	   }
	   /*Check dates*/
	   try
	   {
	      // Parsing and reformatting keep the date text in the format that isValidVersion later
	      // checks by round-trip.
	      DateTime _st = new DateTime( start, true );
		   DateTime _en = new DateTime( end, true );
		   
		   /*Format: DEMO:<start><end> <users> <projects> <clients>*/
		   String code = "DEMO:" + _st.getDateString() + _en.getDateString() +
		       " " + users + " " + projects + " " + clients;

		   if ( method == 0 ) {
		      return "C01:" + C01.encrypt( code, key );
	      }
		   return null;
	   }
	   catch( Exception e )
	   {
	      return null;
	   }
	}

	/**
	 * Determines, whether a specific version of runtime can be run
	 * or not. <br>
	 * <br>
	 * This function actually returns false, if the time frame doesn't fit the
	 * calculation.
	 * 
	 * @return Boolean value of 'true', if version can be run, 'false' else.
	 */
	public static boolean isValidVersion( Application application ) {
	   // The license is read from two system properties: the key used for decryption and the
	   // encoded code.
	   String key = application.getSystemProperty( "LicenseKey" ).stringValue();
	   String value =
	         application.getSystemProperty( "LicenseCode" ).stringValue();
		
	   // One special key value counts as valid only if the class com.cyteto.v20.access.OPL can be
	   // loaded; no code is decoded in that case.
	   if ( key != null && key.equals( "openprojectile" ) ) {
	      try {
	         Class.forName( "com.cyteto.v20.access.OPL" );
	         return true;
	      } catch ( Exception e ) {
	         return false;
	      }
	   } else if ( key != null && value != null ) {

	      // Only codes with the "C01:" prefix are decoded; the prefix is removed, the rest
	      // decrypted with the key, and the result upper-cased before the type check.
	      if ( value.startsWith( "C01:" ) ) {

	         value = value.substring( 4 );

	         String data = C01.decrypt( value, key );
		      String start;
		      String end;

	         data = data.toUpperCase();

	         String facs;

	         if ( data.startsWith( "DEMO:" ) ) {

	            DateTime now =
		              new Value( new DateTime(), (byte) 4 ).dateTimeValue();

	            // Fixed offsets: characters 5 to 14 are the start date, 15 to 24 the end date, and
	            // the amounts start at 26 after a space. For "DEMO:" followed by two 10-character
	            // dates and " 5 0 1", facs becomes "5 0 1".
	            start = data.substring( 5, 15 );
	            end = data.substring( 15, 25 );

	            // Amounts and the date strings are stored before the dates are validated, so even
	            // a demo code that fails below leaves its values in the static fields.
	            if ( data.length() > 25 ) {
	               facs = data.substring( 26 );
	               setAmounts( application, facs, start, end );
	            }

	            try {
	               DateTime st = new DateTime( start, true );
	               DateTime en = new DateTime( end, true );

	               // The cut text must reformat to exactly the same string, so a shifted or
	               // malformed date is rejected.
	               if ( !start.equals( st.getDateString() ) ) {
	                  return false; /*Start fail*/
	               }
	               if ( !end.equals( en.getDateString() ) ) {
	                  return false; /*End fail*/
	               }
	               // compare returns -1 when now is before the start and 1 when it is after the
	               // end; either makes the license invalid.
	               if ( now.compare( st ) == -1 ) {
	                  return false; /*Out of start border*/
                  }
	               if ( now.compare( en ) == 1 ) {
	                  return false; /*Out of end border*/
                  }
	               return true;

	            } catch ( Exception ex ) {
	               return false; /*Err*/
                }

	         } else if ( data.startsWith( "FULL:" ) ) {

	            // Amounts follow "FULL: " at index 6. licenseStart and licenseEnd become null, so
	            // a full license never expires.
	            if ( data.length() > 5 ) {
	               facs = data.substring( 6 );
	               setAmounts( application, facs, null, null );
                   }
	            return true;
	         }
	      }
	   }
	   // Reached for a missing key or code, a code without the prefix, or a decoded text that is
	   // neither DEMO nor FULL.
	   return false;
	}

	public static void setAmounts( Application application, String s, String start, String end ) {

	   // Overwrites the shared license period even when s has no tokens.
	   licenseStart = start;
	   licenseEnd = end;
		// Tokens in order: named users, top projects, clients; for example "5 0 1" gives 5 users,
		// 0 projects and 1 client.
		StringTokenizer tokens = new StringTokenizer( s );

		if ( tokens.hasMoreTokens() ) {
	      // Without any token, namedUsers keeps its previous value. The license check right after
	      // only logs; its boolean result is not used here.
	      namedUsers = Value.toInt( tokens.nextToken() );
			checkNumberOfLicenses( application );
		}

		int topProjects = 0;
		if ( tokens.hasMoreTokens() ) {
			topProjects = Value.toInt( tokens.nextToken() );
		}
		// TopProjects is always written, as 0 when the token is missing, which per the map's rule
		// means no restriction.
		licensedFeatures.put( "TopProjects", new Integer( topProjects ) );
		
		int clients =0;
		if ( tokens.hasMoreTokens() ) {
		   clients = Value.toInt( tokens.nextToken() );
		}
      ClientManager clientManager =
                application.getComponentOfType( ClientManager.class );
		// The client count goes to the ClientManager, which must be registered in the application.
		clientManager.setLicenses( clients );
	}

   /**
    * Check, whether the number of active users exceeds the number of user licenses
    * (named users). <br>
    * <br>
    * The method takes the following actions:
    * <ul>
    *   <li>Counting number of activated users
    *   <li>Compare the result to max. number of licences
    *   <li>Log a message, if number of active users exceeds
    *      max. number of licences
    * </ul>
    * 
    * @return true, if number of users does not exceed max value, false otherwise.
    */
   public static boolean checkNumberOfLicenses( Application application ) {
      // 0 named users means no limit, so no query runs. For example, 12 active users against 10
      // licenses logs the message with "(12 / 10)" and returns false.
      if ( namedUsers > 0 ) {
         int users = getNumberOfUsedLicenses( application );
         if ( users > namedUsers ) {
            String message = new LocalizedString( "Application", 
                  "The number of active users exceeds the number of user lincenses to this program" 
               ).toString( application ) + " (" + users + " / " + namedUsers + ")";

            application.log( message );
            return false;
         }
      }
      return true;
   }

   public static int getNumberOfUsedLicenses( Application application ) {
      // Counts active Employee documents across all clients, not only the caller's client.
      Query query = Query.create( false, "Employee" );
      query.setClientAccess( AllClients.ALL_CLIENTS );
      query.add( Query.exp( "Active", "=", new Value( true ) ) );

      return application.perform( query ).getDocumentCount();
   }

   public static long licenseExpiration() {
      // -1 when there is no end date, which is the case for full licenses.
      if ( licenseEnd == null ) {
         return -1;
      }
      DateTime now = new Value( new DateTime(), (byte) 4 ).dateTimeValue();

      DateTime end = getLicenseEnd();  

      // compare below 1 means now is before or on the end date; then the remaining days are
      // returned. An unparsable or past end date gives -1.
      if ( end != null && now.compare( end ) < 1 ) {
         return now.daysUntil( end );
      }
         
      return -1;
   }

   private static DateTime getLicenseEnd() {
      // null when there is no end date or it cannot be parsed.
      if ( licenseEnd != null ) {
         try {
            return new DateTime( licenseEnd, true );
         } catch ( Exception ex ) {
            return null;
         }
      }
      return null;
   }

   
   public void addAccessRule( AccessRule accessRule ) {
      // Added rules take part in every later evaluation of the server-wide step.
      serverAccessRules.add( accessRule );
   }
	
	public static String getK( DateTime _st, DateTime _en ) {
	   /*Generate key from the two dates*/
	   return _en.getTime().getTime() * 13L + "" + _st.getTime().getTime() * 7L;
	}


   public String evaluate( Application application, DocumentLink link ) {
	   try {
	      // Loading the document can itself fail on access, which is reported as the caption for
	      // level 0 instead of an error.
	      Document document = application.getDocument( link );
	      return evaluate( document );
      } catch ( AccessException ex ) {
         return application.getCaption( "Access", getAccessName( (byte) 0 ) );
      } catch ( DataNotFoundException ex ) {
         // A link to a missing document gives the "Not existing" caption.
         return application.getCaption( "Access", "Not existing" );
      }
	}


   public String evaluate( Document document ) {
      // Uses the full limit 5, so the whole cascade runs and the caption shows the highest level
      // found.
      byte access = getAccess( document, AccessContext.DEFAULT, null );
      Application application = document.getApplication();
      User user = application.getUser();
      IndividualAccessRights accessRights = document.getAccessRights();
      StringBuffer result = new StringBuffer();
      // Starts with the caption of the level name, for example "Write" for 3, then adds one
      // caption per relation that holds, separated by commas.
      result.append( application.getCaption( "Access", getAccessName( access ) ) );
      if ( isOwner( user, accessRights ) ) {
         // Reason codes 3 to 7 are passed to AccessInfo.reasonName for owner, relative, friend,
         // general relative and general friend, in that order.
         result.append( ", " )
            .append( application.getCaption( "Access", AccessInfo.reasonName( (byte) 3 ) ) );
      }
      if ( isRelative( user, accessRights ) ) {
         result.append( ", " )
            .append( application.getCaption( "Access", AccessInfo.reasonName( (byte) 4 ) ) );
      }
      if ( isFriend( user, accessRights ) ) {
         result.append( ", " )
            .append( application.getCaption( "Access", AccessInfo.reasonName( (byte) 5 ) ) );
      }
      String documentType = document.getType();
      String datastore = document.getDatastoreName();
      // The general relation is tested on the user directly here, so it is listed even when the
      // document has no general rights.
      if ( user.isGeneralRelativeOf( this, datastore, documentType ) ) {
         result.append( ", " )
            .append( application.getCaption( "Access", AccessInfo.reasonName( (byte) 6 ) ) );
      }
      if ( user.isGeneralFriendOf( this, datastore, documentType ) ) {
         result.append( ", " )
            .append( application.getCaption( "Access", AccessInfo.reasonName( (byte) 7 ) ) );
      }
      
      return result.toString();
   }

   public View createEvaluateDialog( Application application ) {
      // Delegates to EvaluateDialog with the given application.
      return EvaluateDialog.create( application );
   }
   
   
	public static IndividualAccessRights createDefaultRights( Document document ) {
	   // Each Create property holds the name of an application value, which is looked up; the
	   // result is null if the property is missing or empty.
	   Value ownerValue = replaceApplicationValues( document.getApplication(), 
	         document.getProperty( "CreateOwner" ) );
	  
	   Value relativesValue = replaceApplicationValues( document.getApplication(), 
	         document.getProperty( "CreateRelatives" ) );
	   
	   Value friendsValue = replaceApplicationValues( document.getApplication(), 
	         document.getProperty( "CreateFriends" ) );
	   
	   // May be null; then only the document properties and the current user supply defaults.
	   AccessManagerConfig accessManagerConfig = 
         AccessManagerConfig.getInstance( document.getApplication() );

		Integer owner = User.NO_USER;
		Integer relatives = Group.NO_GROUP;
		Integer friends = Group.NO_GROUP;
		String definition = null;
		
		if ( accessManagerConfig != null ) {
         // The per-type create definition also acts as a switch: the configured default owner,
         // relatives and friends are used only when it exists.
         definition = accessManagerConfig.getCreateAccessRights( document.getDatastoreName(), document.getType() );
		}
		
		// OWNER
		
      if ( ownerValue != null && !ownerValue.isNull() ) {
         // The application value must hold a numeric id; otherwise Integer.parseInt throws.
         owner = Integer.parseInt( ownerValue.stringValue() );
      }
      // Owner order: application value, then configured default owner, then the current user, and
      // finally 0.
      if ( owner.equals( User.NO_USER ) && accessManagerConfig != null ) {
			String ownerId = accessManagerConfig.getDefaultOwner();
			if ( ownerId != null && definition != null ) {
				owner = Integer.parseInt( ownerId );
			}
		}
		if ( owner.equals( User.NO_USER ) ) {
			User user = document.getApplication().getUser();
			if ( user != null ) {
				owner = user.getId();
			}
		}
		if ( owner.equals( User.NO_USER ) ) {
			// Falls back to 0 when no source supplied an owner.
			owner = 0;
		}
		
		// RELATIVES
		
      if ( relativesValue != null && !relativesValue.isNull() ) {
         // Relatives use the application value first, then the configured default; with neither
         // they stay Group.NO_GROUP.
         relatives = Integer.parseInt( relativesValue.stringValue() );
      }
		if ( relatives == Group.NO_GROUP && accessManagerConfig != null ) {
			String relativesId = accessManagerConfig.getDefaultRelatives();
			if ( relativesId != null && definition != null ) {
				relatives = Integer.parseInt( relativesId );
			}
		}
		
		// FRIENDS
		
      if ( friendsValue != null && !friendsValue.isNull() ) {
         // Friends follow the same order as relatives.
         friends = Integer.parseInt( friendsValue.stringValue() );
      }
		if ( friends == Group.NO_GROUP && accessManagerConfig != null ) {
			String friendsId = accessManagerConfig.getDefaultFriends();
			if ( friendsId != null && definition != null ) {
				friends = Integer.parseInt( friendsId );
			}
		}
		
		// ACCESS RIGHTS
		
	   CreateAccessRights createAccessRights = document.getCreateAccessRights();
	   // A configured definition replaces the document's own create rights; if it cannot be
	   // parsed, this is logged and the document's value is kept.
	   if ( definition != null ) {
	      try {
            createAccessRights = new CreateAccessRights( definition );
         } catch ( ParseException ex ) {
            document.getApplication().log( 
                  "AccessManagerConfig: could not parse CreateAccessRights for " 
                  + document.getType() );
         }
	   }
	   if ( createAccessRights == null ) {
	      // With neither source, CreateAccessRights.DEFAULT supplies the levels.
	      createAccessRights = CreateAccessRights.DEFAULT;
	   }
		
		// The new rights are returned unattached; getRights is the caller that stores them on the
		// document.
		IndividualAccessRights accessRights = new IndividualAccessRights( 
				owner, relatives, friends, createAccessRights);
		
		return accessRights;
	}


   private static Value replaceApplicationValues( Application application, Value value ) {
      // A missing or empty property yields null, so the next fallback in createDefaultRights
      // applies.
      if ( value == null || value.stringValue().isEmpty() ) {
         return null;
      }
      String name = value.stringValue();
      // A leading "$" is optional; "$DefaultOwner" and "DefaultOwner" both look up the application
      // value "DefaultOwner".
      if ( name.startsWith( "$" ) ) {
         name = name.substring( 1 );
      }
      return (Value) application.getApplicationValues().get( name );
   }


	private User createInitialSuperuser( String clientId ) throws DatastoreException {
		// Creates the superuser with the reserved id User.SUPERUSER, a fixed login, an MD5-hashed
		// fixed password, active and with administrative access, and persists it through insert.
		NewUser user = new NewUser( clientId );
		user.assignId( User.SUPERUSER, 0L );
		user.setName( "Superuser" );
		user.setLogin( "su" );
		user.setPassword( PasswordManager.md5( "su" ) );
		user.setActive( true );
		user.setAdministrativeAccess( true );
		insert( user );
		return user;
	}


    /**
     * Checks, whether there is an user in data store with specified login name
     * of the given client. The comparison is case sensitive.
     * 
     * @param loginName search term
     * @param clientId the client to search in
     * @return User instance on success, null on failure.
     */
	public User userExists( String loginName, String clientId ) {
		// Better: create Hash across all login names for speed, store it in
		// application when modifying users, search in some indexed table of data
		// store for login
		
		Iterator<User> i = data.getUsers( clientId );
		// Linear scan over all users of the client, returning the first login match.
		while ( i.hasNext() ) {
			User user = i.next();
			if ( StringUtils.equal( user.getLogin(), loginName, true, true, false ) ) {
			   return user;
			}
		}
		return null;
	}


	public boolean hasUser( Group group, User user, boolean deep ) {
      // Starts without a guard; hasUser creates one lazily when it first descends into subgroups.
      return hasUser( group, user, deep, null );
	}

	
	public boolean hasUser( Group group, User user, 
	      boolean deep, Set<Group> recursionGuard ) {
      // A group already on the current path is reported as a recursion and counts as not
      // containing the user.
      if ( recursionGuard != null && recursionGuard.contains( group ) ) {
         ExceptionFormatter.handle( new RuntimeException( 
               "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
         return false;
      }
	   // Direct members are checked first, so nested groups are only loaded when needed.
	   for ( Integer userId : group.getUsers() ) {
			if ( userId.equals( user.getId() ) ) {
				return true;
			}
		}
		
		if ( deep ) {
			Set<Integer> groups = group.getGroups();
			if ( groups.size() > 0 ) {
			   if ( recursionGuard == null ) {
			      recursionGuard = new HashSet<Group>();
			   }
			   // The current group is added before descending, so a subgroup that links back to it
			   // is detected as a cycle.
			   recursionGuard.add( group );
			   for ( Iterator<Integer> i = groups.iterator(); i.hasNext(); ) {
			      Integer groupId = i.next();
			      Group currentGroup = getGroupById( group.getClientId(), groupId );
			      if ( currentGroup == null ) {
			         // A dangling subgroup id is reported and skipped; the other subgroups are
			         // still checked.
			         ExceptionFormatter.handle( new RuntimeException( 
			               "Group " + group + " has a broken link to group: " + groupId ) );
			         continue;
			      }
					// Each branch gets its own copy of the guard, so only ancestors on the current
					// path count. If A holds B and C, and both hold D, D is visited twice without
					// a recursion error.
					if ( hasUser( currentGroup, user, deep, new HashSet<Group>( recursionGuard ) ) ) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	
	public boolean hasGroup( Group group, Group subGroup, boolean deep ) {
      // Starts without a guard, like hasUser.
      return hasGroup( group, subGroup, deep, null );
	}


   public boolean hasGroup( Group group, Group subGroup, 
         boolean deep, Set<Group> recursionGuard ) {
      // Same cycle rule as hasUser: a group on the current path gives false.
      if ( recursionGuard != null && recursionGuard.contains( group ) ) {
         ExceptionFormatter.handle( new RuntimeException( 
               "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
         return false;
      }

      // Direct subgroups are compared by id before any nested group is loaded.
      Set<Integer> groups = group.getGroups();
      for ( Integer groupId : groups ) {
			if ( groupId.equals( subGroup.getId() ) ) {
				return true;
			}
		}
		
		if ( deep && groups.size() > 0 ) {
		   if ( recursionGuard == null ) {
		      recursionGuard = new HashSet<Group>();
		   }
		   recursionGuard.add( group );
		   for ( Iterator<Integer> i = groups.iterator(); i.hasNext(); ) {
				// As in hasUser, a missing subgroup is skipped.
				Group currentSubGroup = getGroupById( group.getClientId(), i.next() );
				if ( currentSubGroup == null ) {
				   continue;
				}
				// A copied guard per branch, as in hasUser, so shared subgroups are not mistaken
				// for cycles.
				if ( hasGroup( currentSubGroup, subGroup, deep, new HashSet<Group>( recursionGuard ) ) ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	public Set<User> getUsers( Group group, boolean deep ) {
      // Starts without a guard; the guard is only created when deep recursion begins.
      return getUsers( group, deep, null );
	}

	
	/**
	 * Returns all users that belong to a given group.
	 */
	public Set<User> getUsers( Group group, boolean deep, Set<Group> recursionGuard ) {
	   
	   // On a cycle an empty set is returned, which ends the walk.
	   if ( recursionGuard != null && recursionGuard.contains( group ) ) {
         // A cycle is reported, and an empty set ends that branch without affecting users found
         // elsewhere.
         ExceptionFormatter.handle( new NullPointerException( 
               "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
         return new HashSet<User>();
      }
	   
	   // A HashSet, so a user reached through several groups appears once.
	   Set<User> result = new HashSet<User>();
	   for ( Integer userId : group.getUsers() ) {
        // User ids are resolved in the group's client; unknown ids are logged and left out.
        User user =  getUserById( group.getClientId(), userId );
         if ( user != null ) {
            result.add( user );
         }
         else {
            logger.error( "User id=" + userId + 
                  " as referenced in group " + group + " does not exists" );
         }
		}
		
		if ( deep ) {
			Set<Integer> groups = group.getGroups();
			if ( groups.size() > 0 ) {
			   if ( recursionGuard == null ) {
	            recursionGuard = new HashSet<Group>();
			   }
			   recursionGuard.add( group );
				for ( Integer subGroupId : groups ) {
					Group subGroup = getGroupById( group.getClientId(), subGroupId );
               if ( subGroup != null ) {
                  // Each subgroup gets a copy of the guard, so diamond-shaped nesting is collected
                  // normally.
                  result.addAll( getUsers( subGroup, deep, new HashSet<Group>( recursionGuard ) ) );
               }
               else {
                  logger.error( "Group id=" + subGroupId + 
                        " as referenced in group " + group + " does not exists" );
               }
				}
			}
		}
		
		return result;
	}

	
	public Set<Group> getGroups( Group group, boolean deep ) {
      // Starts without a guard, like getUsers.
      return getGroups( group, deep, null );
	}

	
	/**
	 * Returns all groups which belong to a given group.
	 */
	public Set<Group> getGroups( Group group, boolean deep, Set<Group> recursionGuard ) {

	   // Same cycle handling as getUsers: an empty set on recursion, which ends the walk.
	   if ( recursionGuard != null && recursionGuard.contains( group ) ) {
         ExceptionFormatter.handle( new RuntimeException( 
               "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
         return new HashSet<Group>();
      }
	   
	   // Direct subgroups go in first; with deep set, all nested subgroups are added as well.
	   Set<Group> result = new HashSet<Group>();
	   Set<Integer> groups = group.getGroups();
	   for ( Integer groupId : groups ) {
         Group currentGroup = getGroupById( group.getClientId(), groupId );
         if ( currentGroup != null ) {
            result.add( currentGroup );
         }
         else {
            logger.error( "Group id=" + groupId + 
                  " as referenced in group " + group + " does not exists" );
         }
		}
		
		if ( deep && groups.size() > 0 ) {
         if ( recursionGuard == null ) {
            recursionGuard = new HashSet<Group>();
         }
         recursionGuard.add( group );
			for ( Integer subGroupId : groups ) {
				Group subGroup = getGroupById( group.getClientId(), subGroupId );
            if ( subGroup != null ) {
               // Copied guard per branch, as in getUsers, so a shared subgroup is collected
               // without a cycle error.
               result.addAll( getGroups( subGroup, deep, new HashSet<Group>( recursionGuard ) ) );
            }
            else {
               logger.error( "Group id=" + subGroupId + 
                     " as referenced in group " + group + " does not exists" );
            }
			}
		}
		
		return result;
	}


   public void insertUser( Document document ) {
      // data receives a new Document built from the given one with flags true and false, not the
      // caller's instance.
      data.insertUser( new Document( document, true, false ) );
   }


   public void insertGroup( Document document ) {
      // Same copy rule as insertUser, for groups.
      data.insertGroup( new Document( document, true, false ) );
   }


   public void updateUser( Document document ) {
      // Same copy rule, for user updates.
      data.updateUser( new Document( document, true, false ) );
   }


   public void updateGroup( Document document ) {
      // Same copy rule, for group updates.
      data.updateGroup( new Document( document, true, false ) );
   }


   public User findUserByLogin( String login, String clientId, boolean loginCaseSensitive ) {

      // A null client id is replaced with "0" and logged as fatal, so the lookup still runs.
      if ( clientId == null ) {
         clientId = "0";
         String message = "Client id is null. Will continue with \"0\". Please fix.";
         logger.fatal( message, new RuntimeException( message ) );
      }
      
      // An empty client gets the initial superuser first, so a first login on a new client can
      // find it.
      if ( !data.getUsers( clientId ).hasNext() ) {
			logger.warn( "No user available, creating superuser." );
			try {
				createInitialSuperuser( clientId );
			} catch ( DatastoreException ex ) {
				logger.error( "Cannot create initial superuser", ex );
			}
		}

		User user = null;
		
		Iterator<User> i = data.getUsers( clientId );
		while ( i.hasNext() ) {
			User currentUser = i.next();
			// The last flag is the inverse of loginCaseSensitive and is passed straight to
			// StringUtils.equal; the first matching user wins.
			if ( StringUtils.equal( currentUser.getLogin(), login, true, true,
					!loginCaseSensitive ) ) {
				user = currentUser;
				break;
			}
		}
		return user;
	}
   

   /**
    * Find a user with the SSOKey given by the parameter.
    *  
    * @param ssoKey String containing the SSO Key to search for.
    * @param clientId
    * @return The user with the specified <code>ssoKey</code>, otherwise 
    *         <code>null</code> is returned.
    */
   public User getUserBySSOKey( String ssoKey, String clientId ) {
      // A blank or null key returns null without scanning.
      if ( ssoKey == null || ssoKey.trim().length() == 0 ) {
         return null;
      }
      
      // to do: use index
      
      Iterator<User> i = data.getUsers( clientId );
      // Linear scan of the client's users; the first user whose SSO key matches is returned.
      while ( i.hasNext() ) {
         User user = i.next();
         if ( StringUtils.equal( ssoKey, user.getSSOKey(), true, true, false ) ) {
            return user;
         }
      }
      return null;
   }
   

   public void updateDefaultRole( String clientId, 
         String userName, RoleLink oldRoleLink, RoleLink newRoleLink, boolean init ) {
      // A missing user is only logged; nothing is changed.
      User user = getUserByName( clientId, userName );
      if ( user == null ) {
         logger.error( "No user found for name '" + userName + "'" );
      }
      else {
         // Group membership is moved only on init or when the links differ. Each group update
         // failure is logged separately and does not stop the rest.
         if ( init || !ObjectUtils.equal( oldRoleLink, newRoleLink, true ) ) {
            if ( oldRoleLink != null ) {
               Group oldRole = getGroupById( clientId, oldRoleLink.getRoleId() );
               // The user leaves the old role group only if it still exists and removeUser reports
               // a change.
               if ( oldRole != null && oldRole.removeUser( user ) ) {
                  try {
                     update( oldRole );
                  } catch ( DatastoreException ex ) {
                     logger.error( "Error while removing user '" + userName
                           + "' from group + '" + oldRole.getDescription() + "'", ex );
                  }
               }
            }
            Group newRole = null;
            if ( newRoleLink != null ) {
               newRole = getGroupById( clientId, newRoleLink.getRoleId() );
               // The user joins the new role group only if it exists and addUser reports a change.
               if ( newRole != null && newRole.addUser( user ) ) {
                  try {
                     update( newRole );
                  } catch ( DatastoreException ex ) {
                     logger.error( "Error while adding user '" + userName
                           + "' to group + '" + newRole.getDescription() + "'", ex );
                  }
               }
            }
         }
         // A null link clears the default role.
         user.setDefaultRole( newRoleLink == null ? null : newRoleLink.getRoleId() );
         try {
            // The user is written back even when the links were equal, so the default role is
            // always stored.
            update( user );
         } catch ( DatastoreException ex ) {
            logger.error( "Error while setting default role '" 
                  + ( newRoleLink == null ? "" : "" + newRoleLink.getRoleId() ) 
                  + "' in user '" + userName );
         }
      }
   }
   

   public List<Group> getRoleGroups( String clientId ) {
      List<Group> result = new ArrayList<Group>();

      // Collects only groups flagged as roles, in the order the data iterator returns them.
      Iterator<Group> i = data.getGroups( clientId );
      while ( i.hasNext() ) {
         Group group = i.next();
         if ( group.isRole() ) {
            result.add( group );
         }
      }
      
      return result;
   }

   private byte evaluateCredentials( Document document ) {
      FieldCredentials credentials = document.getApplication().getFieldCredentials();
      // Field credentials may grant a level for this document; 0 means none, which never raises
      // maxRight.
      if ( credentials.hasCredentials( document ) ) {
         return credentials.getAccess( document );
      }
      return 0;
   }


   @Override
   public int getOrder() {
      // Fixed position among ordered reloadable components.
      return 5000;
   }


   public Iterator<User> getUsers( String clientId ) {
      return data.getUsers( clientId );
   }


   public Iterator<Group> getGroups( String clientId ) {
      return data.getGroups( clientId );
   }


   public final int getAmountLicenses() {
      // Returns the shared static count, so all instances report the same value.
      return namedUsers;
   }


   public final int getAmountLicenses( String featureName ) {
      // A feature without an entry reports 0, which by the map's rule means no restriction.
      if( licensedFeatures.containsKey( featureName ) ) {
         return licensedFeatures.get( featureName ).intValue();
      }
      else {
         return 0;
      }
   }

   
   /**
    * Collects license information: named users, clients,
    * feature licenses and the validity period.
    * 
    * @param application
    * @return String containing any license information 
    */
   public String showLicenses( Application application ) {
      
      StringBuffer result = new StringBuffer();
      // Line format: "label ( licensed / used / free ) L / U / F". With 10 named users and 7 used
      // this gives "10 / 7 / 3"; with 0 both limit and free show "unlimited".
      int usedNames = getNumberOfUsedLicenses( application );

      String licensed = application.getCaption( "System", "licensed" );
      String used = application.getCaption( "System", "used" );
      String free = application.getCaption( "System", "free" );
      String unlimited = application.getCaption( "System", "unlimited" );
      
      // Named users ---
      result.append( application.getCaption( "System", "Named users" ) );
      result.append( " ( " ).append( licensed ).append( " / " )
        .append( used ).append( " / " ).append( free ).append( " ) " )
        .append( namedUsers == 0 ? unlimited : "" + namedUsers ).append( " / " )
        .append( usedNames )
        .append( " / " ).append( namedUsers == 0 ? unlimited : ( "" + ( namedUsers - usedNames ) ) );
      result.append( "\n" ).append( "\n" );

      // Clients ---
      ClientManager clientManager =
        application.getComponentOfType( ClientManager.class );
      int clients = clientManager.getLicenses();
      int usedClients = 0;
      // A client counts as used when it allows login; the free value is licenses minus used
      // clients.
      for ( Client client : clientManager.getClients() ) {
         if ( client.getAllowLogin() ) {
            usedClients++;
         }
      }
      result.append( application.getCaption( "System", "Clients" ) );
      result.append( " ( " ).append( licensed ).append( " / " )
        .append( used ).append( " / " ).append( free ).append( " ) " )
        .append( clients == 0 ? unlimited : "" + clients ).append( " / " )
        .append( usedClients )
        .append( " / " ).append( clients == 0 ? unlimited : ( "" + ( clients - usedClients ) ) );
      result.append( "\n" ).append( "\n" );
      
      // feature licenses ---
      result.append( application.getCaption( "System", "Special feature licenses" ) );
      result.append( " (0=" + unlimited + ")" ).append( ":\n" );
      // Feature amounts are printed as the map's toString, for example {TopProjects=0}.
      result.append( licensedFeatures.toString() );
      result.append( "\n" ).append( "\n" );
      
      // validity period ---
      result.append( application.getCaption( "System", "Start of license" ) ).append( ": " )
            .append(licenseStart == null ? unlimited : licenseStart).append( "\n" ).append( "\n" );
      result.append( application.getCaption( "System", "End of license" ) ).append( ": " )
            .append(licenseEnd == null ? unlimited : licenseEnd);
      return result.toString();
   }

   public void showLicenseWarning( Application application ) {
      // The LicenseWarning system property sets the warning window in days; the default -1 turns
      // the warning off.
      int expirationWarning = Value.toInt( System.getProperty( "LicenseWarning", "-1" ) );

      long expirationDays = licenseExpiration();
      // Nothing is shown unless the window is set and licenseExpiration reports an end date still
      // ahead.
      if ( expirationWarning > -1 && expirationDays > -1 ) {

         boolean warn = true;
         DateTime now =
                    new Value( new DateTime(), (byte) 4 ).dateTimeValue();
         final Application callbackApplication = application;

         try {
            // A missing or unparsable LastLicenseWarning leaves warn true.
            DateTime lastLicenseWarning =
                      new DateTime( System.getProperty( "LastLicenseWarning" ), false );
            // Warns when no date was stored or the stored date compares earlier than now.
            warn = lastLicenseWarning.isNull()
                || lastLicenseWarning.compare( now ) < 0;
         } catch ( Exception e ) {
            // warn stays true
         }

         // Only warns inside the window; for example, a window of 30 with 12 days left shows the
         // message, with 40 days left it does not.
         if ( warn && expirationDays <= expirationWarning ) {
            String days =
                      expirationDays + " " + Loc.name( (int) expirationDays, "Day" ).toString( application );
            String date = getLicenseEnd().getDateString();
            LocalizedString message = 
               Loc.system( "License expires: $0 ($1)", days, date );
            // Members of the client's "Admin" group, including through nested groups, may suppress
            // the message; everyone else only sees it with a hint to contact the administrator.
            Group adminGroup = getGroupByName( application.getClientId(), "Admin" );
            if ( adminGroup != null && hasUser( adminGroup, application.getUser(), true ) ) {
               message.append( "\n",
                          Loc.system( "Do not show this message again" ).toString( application ) 
                          + "?" );
               BSM.answer( application, message, new AnswerListener() {
                  @Override
                  public void afterAnswer( BSM.Answer answer ) {
                     // OK leads to a second confirmation that also states that login stops after
                     // expiry; cancelling leaves the warning active.
                     if ( answer == BSM.Answer.OK ) {
                        LocalizedString message =
                                   Loc.phrase( "Please confirm: $0",
                                           new Object[] { Loc.system( "Do not show this message again" ).toString( callbackApplication ) } );
                        message.append( "\n",
                                   Loc.system( "After license expiration login is no longer possible" ).toString( callbackApplication ) );
                        BSM.answer( callbackApplication, message, new AnswerListener() {
                           @Override
                           public void afterAnswer( BSM.Answer answer ) {
                              if ( answer == BSM.Answer.YES ) {
                                 // On YES the date is stored in the system property and in the
                                 // Default system Config document. The property suppresses the
                                 // warning in this JVM while the check above finds it not earlier
                                 // than now, and a failed save is only logged.
                                 System.setProperty( "LastLicenseWarning", now.getDateString() );
                                 try {
                                    Document config = callbackApplication.load( 
                                          new DocumentLink( "Config", "System", new Value( "Default" ) ) );
                                    config.setValue( "LastLicenseWarning", now );
                                    config.save( true, false );
                                 } catch ( Exception ex ) {
                                    callbackApplication.log( ex );
                                 }
                              }
                           }
                        }, BSM.Answer.YES, BSM.Answer.NO );
                     }
                  }
               }, BSM.Answer.OK, BSM.Answer.CANCEL );
            } else {
               message.append( "\n", 
                     Loc.system( "Please contact your administrator." ).toString( application ) );
               // Non-admins see the message with the contact hint and cannot suppress it.
               application.showMessage( message );
            }
         }
      }
   }
   

   public Set<String> getActiveLanguages() {
      // Delegates to the data facade.
      return data.getActiveLanguages();
   }


   public static AccessManager getInstance() {
      // Requires a running server; Server.getServer() must return non-null.
      return Server.getServer().getComponentOfType( AccessManager.class );
   }


   /**
    * Call by Server only
    */
   public void start() {
      // Starts the data facade; it is invoked by the server when it starts its components.
      data.start();
   }


   public int getUsersInMemory() {
      // Number of users currently held by the data facade, not in the datastore.
      return data.getUserCount();
   }


   public int getGropsInMemory() {
      // Number of groups currently held by the data facade.
      return data.getGroupCount();
   }
   
}
