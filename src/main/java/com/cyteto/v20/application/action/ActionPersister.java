/*
 * Stores action definitions as documents in the Actions datastore, one per client and name, and
 * turns them back into Action objects with the caller's access rights applied. getDocument is the
 * shared read path: it returns a copy of a cached document when one exists; otherwise it loads by
 * name with access control off and caches an unlinked copy of the result, or a null entry on a
 * miss. add writes through and caches the saved document, rename and delete clear the whole cache
 * afterwards, and change or delete events for action documents evict single entries. The cache map
 * is guarded by locking the map itself, and loads and deletes lock the datastore object.
 */
package com.cyteto.v20.application.action;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.CacheEntry;
import com.cyteto.v20.cache.standard.StandardCacheEntry;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.SimpleDocumentData;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores Actions using a datastore.
 */
public class ActionPersister
		implements
		DatastoreListener,
		ServerComponent,
		Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = BSM.getLogger( "bsm" );

	/**
	 * Resolved lazily by getDatastore and stays null until the first call.
	 */
	private Datastore datastore;
	private DatastoreContainer datastores;
	/**
	 * Keyed by client and action name; a value may hold a null document, recorded when a load
	 * found nothing. Every access locks this map, because getDocument, rename, delete and the
	 * listener paths are not all synchronized on the persister.
	 */
	private Map<ActionName, CacheEntry<Document>> cache;
	/**
	 * Looked up once in getDocument and reused to relink cached copies whose data has no template.
	 */
	private DocumentTemplate actionTemplate;


	public ActionPersister(
			DatastoreContainer datastores,
			DatastoreEventManager datastoreEventManager ) {
		
		this.datastores = datastores;
		// Registering here means wasChanged and wasDeleted evict cache entries for edits made
		// elsewhere.
		datastoreEventManager.addListener ( this );
		cache = new HashMap<ActionName, CacheEntry<Document>>();
		
	}


	/**
	 * Builds an Action from a loaded document: the access manager's rights byte for this
	 * application decides visibility and enablement, and optional string fields become null when
	 * absent. The document is unlinked once read, so callers must not use it afterwards.
	 */
	private Action createAction ( Application application, Document document ) {
		
		byte accessRights = application.getAccessManager().getAccess (
				application, document );
		boolean visible = Action.isVisible ( accessRights );
		boolean enabled = Action.isEnabled ( accessRights );
		
		String enabledContext = document.hasValue ( "EnabledContext" ) ? document
				.stringValue ( "EnabledContext" ) : null;
		String disabledContext = document.hasValue ( "DisabledContext" ) ? document
				.stringValue ( "DisabledContext" ) : null;
		String visibleContext = document.hasValue ( "VisibleContext" ) ? document
				.stringValue ( "VisibleContext" ) : null;
		String invisibleContext = document.hasValue ( "InvisibleContext" ) ? document
				.stringValue ( "InvisibleContext" ) : null;
		String image = document.hasValue ( "Image" ) ? document
				.stringValue ( "Image" ) : null;
		String disabledImage = document.hasValue ( "DisabledImage" ) ? document
				.stringValue ( "DisabledImage" ) : null;
				
		// A missing Caption gives an empty localized caption rather than null, so the Action
		// always has one.
		String captionString = document.stringValue ( "Caption" );
		LocalizedString caption = null;
		if (captionString != null) {
			caption = LocalizedString.deserialize ( captionString );
		} else {
			caption = new LocalizedString ( null, "" );
		}

		Action action = new Action ( document.stringValue ( "Name" ),
				caption, document.stringValue ( "Action" ),
				visible, enabled,
				enabledContext, disabledContext,
				visibleContext, invisibleContext,
				image, disabledImage,
				accessRights );
				
		document.unlink();
		
		return action;
		
	}


	/**
	 * Adds an action to the datastore, or overrides an existing.
	 */
	public synchronized void add (
			String clientId,
			Application application,
			Action action ) {
		
		Document existing = getDocument (
				clientId, application, action.getName() );
		boolean insert = true;
		boolean saved = false;
		// Rights for a brand-new action: owned by SUPERUSER, no group in either group slot, and
		// ALL_RIGHTS in all four rights slots.
		IndividualAccessRights accessRights = new IndividualAccessRights (
					User.SUPERUSER, Group.NO_GROUP, Group.NO_GROUP,
					Access.ALL_RIGHTS,
					Access.ALL_RIGHTS,
					Access.ALL_RIGHTS, Access.ALL_RIGHTS );
		if (existing != null) {
			insert = false;
			// An existing action keeps its stored rights, so overwriting it through add leaves its
			// access unchanged.
			accessRights = existing.getAccessRights();
			existing.unlink();
		}
		Document document = createDocument ( action, application, clientId, accessRights );
		document
				.setChangeState ( insert ? ChangeState.NeedInsert
						: ChangeState.NeedUpdate );
		// Errors are logged and swallowed; the caller is not told, but the cache stays untouched
		// because saved remains false.
		try {
			document.save ( true, true, UpdateHints.ALL );
			saved = true;
		} catch (DuplicateKeyException ex) {
			// The key already exists although getDocument found none, so the retry saves as an
			// update; an update that hit this exception is retried unchanged.
			if (insert) {
				document.setChangeState ( ChangeState.NeedUpdate );
			}
			try {
				document.save ( true, true, UpdateHints.ALL );
				saved = true;
			} catch (DatastoreException ex1) {
				logger.error ( "Cannot store action '" + action.getName()
						+ "'", ex1 );
			} catch (ApplicationException ex1) {
				logger.error ( "Cannot store action '" + action.getName()
						+ "'", ex1 );
			}
		} catch (DatastoreException ex) {
			logger.error ( "Cannot store action '" + action.getName() + "'",
					ex );
		} catch (ApplicationException ex) {
			logger.error ( "Cannot store action '" + action.getName() + "'",
					ex );
		}
		// Unlinked before caching; getDocument copies cached documents and relinks them to the
		// template when read.
		document.unlink();
		
		// The cache is updated only when saving succeeded.
		if (saved) {
			synchronized (cache) {
				// The saved document itself becomes the cache entry, replacing any earlier entry
				// or null entry for this name.
				cache.put (
						new ActionName ( clientId, action.getName() ),
						new StandardCacheEntry<Document> ( document ) );
			}
		}
		
	}


	private Document createDocument (
			Action action,
			Application application,
			String clientId,
			IndividualAccessRights accessRights ) {
		
		Datastore datastore = getDatastore();
		Document document = Templates.getTemplate (
				application,
				datastore.getName(),
				ActionTemplates.DOCUMENT_TYPE ).createNew (
						Server.getServer(), datastore );
		
		document.setClientId ( clientId );
		// These field names must match those read in createAction and declared in ActionTemplates.
		document.setValue ( "Name", action.getName() );
		// A null caption leaves Caption unset, which createAction reads back as an empty caption.
		if (action.getCaption() != null) {
			document.setValue ( "Caption", ( (LocalizedString) action.getCaption() ).serialize() );
		}
		document.setValue ( "Action", action.getCommand() );
		document.setValue ( "EnabledContext", action
				.getEnabledContext() );
		document.setValue ( "DisabledContext", action
				.getDisabledContext() );
		document.setValue ( "VisibleContext", action
				.getVisibleContext() );
		document.setValue ( "InvisibleContext", action
				.getInvisibleContext() );
		document.setValue ( "Image", action
				.getImage() );
		document.setValue ( "DisabledImage", action
				.getDisabledImage() );
		
		// Access rights of existing document may not change
		document.setAccessRights ( accessRights );
		
		return document;

	}


	/**
	 * Loads by name
	 */
	public Action get ( String name,
			Application application ) {
	
		Document document = getDocument (
				application.getClientId(), application, name );
		
		if (document != null) {
			return createAction ( application, document );
		} else {
			return null;
		}
		
	}


	/**
	 * Loads document by name from datastore, using cache
	 */
	private Document getDocument ( String clientId,
			Application application, String name ) {

		Document document = null;
		
		// A hit returns a fresh copy with the caller's application set, so callers may unlink or
		// change it without touching the cached instance.
		synchronized (cache) {
			
			CacheEntry<Document> entry = cache.get (
					new ActionName ( clientId, name ) );
			document = entry == null ? null : entry.get();
			if (document != null) {
				document = new Document ( document, true, false );
				document.setApplication ( application );
				// Cached copies are unlinked, so a copy with simple data and no template is linked
				// to the action template before use.
				if (document.getData() instanceof SimpleDocumentData
						&& document.getTemplate() == null) {
					if (actionTemplate == null) {
						actionTemplate = application.getTemplate (
							ActionTemplates.DATASTORE_NAME,
							ActionTemplates.DOCUMENT_TYPE );
					}
					document.getData().link ( actionTemplate );
				}
			}
		}
		
		// Reached when there is no entry and also when the entry holds null, so earlier misses are
		// looked up again each time.
		if (document == null) {

			DocumentLink link = new DocumentLink (
					ActionTemplates.DATASTORE_NAME,
					ActionTemplates.DOCUMENT_TYPE,
					new Value ( name ) );
			// Lookups ignore the caller's rights; rights are applied afterwards in createAction,
			// and add needs the stored rights of any existing document.
			link.setAccessControl ( false );
			try {
				// Locks the same object as the deletes in rename and delete, so a load never runs
				// while those deletes have datastore actions switched off.
				synchronized (getDatastore()) {
					document = getDatastore().load (
							clientId, link )
							.getDocument();
				}
			} catch (DataNotFoundException ex) {
				document = null;
			} catch (AccessException ex) {
				document = null;
			}
			
			// The cache gets its own unlinked copy, so the document returned to the caller stays
			// independent of it.
			synchronized (cache) {
				Document cachedDocument = null;
				if (document != null) {
					cachedDocument = new Document ( document, true, false );
					cachedDocument.unlink();
				}
				cache.put (
						new ActionName ( clientId, name ),
						new StandardCacheEntry<Document>(
								cachedDocument ) );
			}
			
		}
		
		return document;
		
	}


	/**
	 * Clears cache
	 */
	@Override
	public synchronized void reload() {
		
		// Drops every entry, null entries included, so the next lookups load from the datastore.
		synchronized (cache) {
			cache.clear();
		}
		
	}
	
	
	/**
	 * For given name, removes locally any cached data
	 */
	public synchronized void removeFromCache (
			String clientId, String name ) {
		
		synchronized (cache) {
			cache.remove ( new ActionName ( clientId, name ) );
		}
		
	}


	/**
	 * Returns the names of all existing actions
	 */
	public Collection<String> getAllNames (
			Application application, boolean useAccessControl ) {
		
		// A sorted set removes duplicate names and returns them in alphabetical order regardless
		// of query order.
		SortedSet<String> result = new TreeSet<String>();
		
		Query query = Query.create ( false,
				ActionTemplates.DOCUMENT_TYPE );
		query.setClientAccess( new SimpleClientAccess ( application.getClientId() ) );
		query.sort( "Name", true );
		CollectionDocument documents = getDatastore().query ( query );
		
		for (int i=0; i<documents.getDocumentCount(); i++) {
			
			Document actionDocument = documents.getDocument ( i );
			
			// Check if user has access. If not, skip
			if (useAccessControl
				&& ! Action.isVisible (
						application.getAccessManager().getAccess (
								application, actionDocument ) )) {
				continue;
			}
			
			String actionName = actionDocument.stringValue ( "Name" );
			
			if (actionName != null) {
				result.add ( actionName );
			}
		}
		
		return result;

	}
	
	
	/**
	 * Renames the given action.
	 * No-op, if old name does not exist.
	 * If new name already exists, the old action is deleted only.
	 */
	public void rename (
			String clientId, Application application,
			String oldName, String newName )
	throws DatastoreException, AccessException, ApplicationException {
		
		try {
			
			// Equal names return before anything is deleted, and the finally block still clears
			// the cache.
			if (oldName.equals ( newName )) {
				return;
			}
			
			Document oldDocument = getDocument ( clientId, application, oldName );
			if (oldDocument != null) {

				// The current actions flag is kept so each finally block restores it rather than
				// forcing actions back on.
				boolean actionsActivated = 
						oldDocument.getDatastore().actionsActivated();
				
				// Delete old document
				synchronized (getDatastore()) {
					oldDocument.getDatastore().activateActions ( false );
					try {
						oldDocument.getDatastore().delete ( oldDocument, "Shredder" );
					} finally {
						oldDocument.getDatastore().activateActions ( actionsActivated );
					}
				}
				
				// Checked after the delete; if the new name is taken, the old action is gone and
				// the existing one is kept.
				Document newNameDocument = getDocument ( clientId, application, newName );
				if (newNameDocument == null) {
					
					// Set new name, if not exists
					oldDocument.setValue ( "Name", newName );
					oldDocument.setChangeState ( ChangeState.NeedInsert );
					synchronized (getDatastore()) {
						oldDocument.getDatastore().activateActions ( false );
						try {
							oldDocument.save ( true );
						} finally {
							oldDocument.getDatastore().activateActions ( actionsActivated );
						}
					}
					
				}
				
			}

		} finally {
			
			// Cleared in finally so a failure partway through cannot leave stale entries for the
			// old or new name.
			synchronized (cache) {
				cache.clear();
			}
			
		}
		
	}


	/**
	 * The document is deleted with datastore actions paused, then the cache is cleared. A missing
	 * action causes a NullPointerException.
	 */
	public void delete ( String clientId, Application application,
			String actionName )
	throws DatastoreException, ApplicationException {
		
		try {
			
			Document document = getDocument (
					clientId, application, actionName );
			boolean actionsActivated = 
					document.getDatastore().actionsActivated();
			synchronized (getDatastore()) {
				document.getDatastore().activateActions ( false );
				try {
					document.getDatastore().delete ( document, "Shredder" );
				} finally {
					document.getDatastore().activateActions ( actionsActivated );
				}
			}
			
		} finally {
			
			// Runs even when the lookup or the delete throws, so every path leaves the cache
			// empty.
			synchronized (cache) {
				cache.clear();
			}
			
		}

	}


	public void autoUpdateSortedActions ( String clientId, Application application ) {
		
		// Matches names like documentActions.Order.a1__print: group 1 keeps the prefix through the
		// second dot and group 2 the letters after the double underscore, giving
		// documentActions.Order.print.
		String regex = "(documentActions\\.[a-zA-Z]+\\.)[a-zA-Z0-9]+__([a-zA-Z]+)";
		Pattern pattern = Pattern.compile ( regex );
		
		// Names are listed for the server's client without access checks, while each rename uses
		// the given clientId.
		for (String actionName : getAllNames ( Server.getServer(), false )) {
			
			Matcher matcher = pattern.matcher ( actionName );
			if (matcher.matches() ) {
				String newActionName =
						matcher.group ( 1 ) + matcher.group ( 2 );
				try {
					rename ( clientId, application, actionName, newActionName );
				} catch (Exception ex) {
					BsmLogger.logger.fatal ( "Error renaming action", ex );
				}
			}
			
		}
		
	}


	/**
	 * Not synchronized; a null result from the container is not kept, so the lookup repeats on the
	 * next call.
	 */
	private Datastore getDatastore() {
		
		if (datastore == null) {
			datastore = datastores.get ( ActionTemplates.DATASTORE_NAME );
		}
		return datastore;
		
	}


	public void reloadData() {
		
		reload();
		
	}


	/**
	 * Edits to an action document evict its cache entry so the next lookup reloads it.
	 */
	@Override
	public void wasChanged ( Document document ) {
		
		checkIfAction ( document );
		
	}


	/**
	 * Creations need no eviction: a name with no stored document has either no entry or a null
	 * one, and both trigger a load.
	 */
	@Override
	public void wasCreated ( Document document ) {
		// Nothing
	}


	@Override
	public void wasDeleted ( Document document ) {
		
		checkIfAction ( document );
		
	}


	/**
	 * Only documents from the Actions datastore of type Action that carry a Name are evicted,
	 * keyed by their client and name.
	 */
	private void checkIfAction ( Document document ) {
		if(J.equal ( document.getDatastoreName(),
				ActionTemplates.DATASTORE_NAME )
			&& J.equal ( document.getDocumentType(),
				ActionTemplates.DOCUMENT_TYPE )
			&& document.hasValue ( "Name" )
			) {
				
				// Remove from cache
				removeFromCache ( document.getClientId(),
						document.stringValue ( "Name" ) );
				
		}
	}
	
	
}
