package com.cyteto.v20.userpref;

import java.util.Iterator;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.standard.StandardQueryCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.userpref.impl.PreferenceDocument;

/** Allows access to user preferences.
 * <p>Feature is implemented as a document per user and name. So a user has a certain
 * number of preferences in terms of documents in a datastore.
 */
public class UserPreferences
    implements ApplicationComponent {
    
    
	/** Whether to disable this feature or not. Default value is FALSE
	 */
    public static boolean DISABLED = false;
    
    
    private User user;
    
    private Datastore datastore;
    private DatastoreContainer datastoreContainer;
    
    /**
     * Static, so one cache is shared by every instance and every user.
     */
    private static QueryCache cache = new StandardQueryCache();
    
    

    /** Constructor.
     * @param datastoreContainer The current DatastoreContainer.
     * @param user The user preferences are to be accessed from.
     */
    public UserPreferences( DatastoreContainer datastoreContainer, User user ) {
        this.datastoreContainer = datastoreContainer;
        this.user = user;
    }



    /** Sets a value for an existing user saved preference.
     * <p>If there are any old preferences with that name, they will
     * be discarded.
     * <p>Do not use this for collection values.
     * @param preferenceName The name of the preference.
     * @param value The value of the preference.
     */
    public void set( String preferenceName, Value value ) {
        // type 7: collection value
        if( value.getType() == Value.COLLECTION )
            throw new RuntimeException("Collection values not allowed as user preferences: use indexed values");
        // load returns true only when values are stored under this name for this user.
        PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        if( preferenceDocument.load() ) {
            // A single stored value equal to the new one leaves the document unsaved.
            if( preferenceDocument.size() == 1 ) {
                Value v = preferenceDocument.get(0);
                if( v != null && v.equals( value ) )
                    return;
            }
            // Any other stored values are dropped, so exactly one value remains.
            preferenceDocument.clear();
        }
        preferenceDocument.add( value );
        preferenceDocument.save();
    }

    /** Sets a value for an existing user saved preference attached to given document.
     * <p>If there are any old preferences with that name and document, they will
     * be discarded.
     * @param documentLink The document link to attach the preference to, i.e. to be 
     * remindful of the preference.
     * @param preferenceName The name of the preference.
     * @param value The value of the preference.
     */
    public void set (DocumentLink documentLink, String preferenceName, String value) {
    	// A stored preference is found by its composite key, so there is at most one per document,
    	// user and name.
    	Document docUserPref = loadDocumentUserPreference (documentLink, user, preferenceName);
    	if (docUserPref != null) {
    		// An equal stored string returns without saving.
    		if (docUserPref.stringValue ("Value").equals(value)) {
    			return;
    		} else {
    			docUserPref.setValue ("Value", value);
    		}
    	} else {
            // A new DocUserPref is built from the global template; the key fields set below must
            // match the key parts used in loadDocumentUserPreference.
            docUserPref = Templates.getGlobalTemplate (getDatastore().getName(), "DocUserPref")
                .createNew (getDatastore().getApplication(), getDatastore());
            docUserPref.setValue ("Datastore", documentLink.getDatastore());
            docUserPref.setValue ("DocumentType", documentLink.getDocumentType());
            // The document id is stored as a string, the user id as an int.
            docUserPref.setValue ("DocumentId", documentLink.getId().toString ());
            docUserPref.setValue ("UserId", user.getId().intValue());
            docUserPref.setValue ("Name", preferenceName);
            docUserPref.setValue ("Value", value);
    	}
    	try {
    		// Save failures are passed on to the caller.
    		docUserPref.save (true);
    	} catch (Exception ex) {
    		throw new RuntimeException (ex);
    	}
    }

    /** Adds a user preference.
     * <p>If there are old preferences with that name, the new preference is
     * added to the existing ones.
     * <p>Do not use this for collection values.
     * @param preferenceName The name of the preference.
     * @param value The value of the preference.
     */
    public void add( String preferenceName, Value value ) {
    	// type 7: collection value
    	if( value.getType() == Value.COLLECTION )
            throw new RuntimeException("Collection values not allowed as user preferences: use indexed values");
        PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        // The load result is ignored; with no stored values the new value becomes the first.
        preferenceDocument.load();
        preferenceDocument.add( value );
        preferenceDocument.save();
    }



    /** Checks if any value exists for a specific preference name.
     * @param preferenceName The name of the preference.
     * @return TRUE if there are any, FALSE if not.
     */
    public boolean has( String preferenceName ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        return preferenceDocument.load();
    }



    /** Gets the number of values for a specific preference name.
     * @param preferenceName The name of the preference.
     * @return The number - leave 0 if none.
     */
    public int count( String preferenceName ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        // Loaded before size, so the count reflects the stored values, 0 if none.
        preferenceDocument.load();
        return preferenceDocument.size();
    }



    /** Gets the first (or only) user preference for a specific name.
     * @param preferenceName The name of the preference.
     * @return The only or NULL if it has none.
     */
    public Value get( String preferenceName ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        boolean ok = preferenceDocument.load();
        // Only the first of several values is returned.
        return ok ? preferenceDocument.get(0) : null;
    }

    
    /** Gets the preference document for a given document. 
     * @param documentLink The document link the preference is attached to.
     * @param preferenceName The name of the preference.
     * @return String with preference or null. 
     */
    public String get (DocumentLink documentLink, String preferenceName) {
    	Document docUserPref = loadDocumentUserPreference (documentLink, user, preferenceName);
    	return (docUserPref != null ? docUserPref.stringValue ("Value") : null);
    }


    /** Gets a specifc user preference out of a preference name.
     * @param preferenceName The name of the preference.
     * @param index The index within the existing preferences.
     * @return The value - leave NULL if not existing.
     */
    public Value get( String preferenceName, int index ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        preferenceDocument.load();
        return preferenceDocument.get( index );
    }



    /** Removes all user preferences matching a given name.
     * @param preferenceName The name of the preference.
     */
    public void remove( String preferenceName ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        // Loaded first so the cleared state is what gets saved, removing every value under the
        // name.
        preferenceDocument.load();
        preferenceDocument.clear();
        preferenceDocument.save();
    }
    
    
    /** Removes preference attached to given document.
     * @param documentLink The document to which the preference is attached
     * @param preferenceName The name of the preference
     */
    public void remove (DocumentLink documentLink, String preferenceName) {
    	remove (documentLink, user, preferenceName);
    }
    

    /** Removes preference attached to given document and user.
     * @param documentLink The document to which the preference is attached
     * @param user The user for whom the preference is
     * @param preferenceName The name of the preference
     */
    private void remove (DocumentLink documentLink, User user, String preferenceName) {
    	Document docUserPref = loadDocumentUserPreference (documentLink, user, preferenceName);
    	if (docUserPref != null) {
    		try {
    			// Any failure is passed on to the caller; a missing preference is a silent no-op.
    			docUserPref.remove (false, true, "Shredder");
    		} catch (Exception ex) {
    			throw new RuntimeException (ex);
    		}
    	}
    }


    /** Removes one entry of multiple collected entries.
     * @param preferenceName The name of the preference.
     * @param index The index to be removed.
     */
    public void remove( String preferenceName, int index ) {
    	PreferenceDocument preferenceDocument =
            new PreferenceDocument( getDatastore(), user, preferenceName, cache );
        preferenceDocument.load();
        preferenceDocument.remove( index );
        preferenceDocument.save();
    }
    
    
    public CollectionDocument getAll() {
    	// Same as getAll(Integer) for the user this instance was created with.
    	return getAll (user.getId());
    }
    
    
    /** Gets all user preferences for specific user.
     * @param userId The user id.
     * @return A collection document with all preferences.
     */
    public CollectionDocument getAll (Integer userId) {
    	Application app = getDatastore().getApplication();
        Query qry = new Query();
        qry.setDatastore ("UserPref");
        qry.setDocumentType ("UserPref");
        // Access control is turned off for this query, so all stored entries for the user id are
        // returned.
        qry.setAccessControl (false);
        qry.add (Query.exp ("UserId", "=", new Value (userId.intValue())));
        return app.perform (qry);
    }
    
    
    /** Removes all user preferences for user.
     */
    public void removeAll() {
    	Application app = getDatastore().getApplication();
    	
    	// first delete all named user preferences
    	CollectionDocument cdoc = getAll();
    	Iterator iter = cdoc.iterator();
    	while (iter.hasNext()) {
    		Document document = (Document)iter.next();
    		remove (document.stringValue ("Name"));
    	}
    	
    	// and then remove all doc related user preferences
        Query qry = new Query();
        qry.setDatastore ("UserPref");
        qry.setDocumentType ("DocUserPref");
        qry.setAccessControl (false);
        qry.add (Query.exp ("UserId", "=", new Value (user.getId().intValue())));
        cdoc = app.perform (qry);
        iter = cdoc.iterator();
    	while (iter.hasNext()) {
    		Document document = (Document)iter.next();
    		// The link is rebuilt from the stored key fields so the lookup hits the same composite
    		// key.
    		DocumentLink documentLink = new DocumentLink (document.stringValue ("Datastore"), document.stringValue ("DocumentType"), document.getValue ("DocumentId"));
    		// Uses this instance's user, matching the user id queried above.
    		remove (documentLink, document.stringValue ("Name"));
    	}
    }
    
    
    /** Removes all user preferences for a document.
     * @param documentLink The document
     */
    public void removeAll (DocumentLink documentLink) {
    	Application app = getDatastore().getApplication();
    	
        Query qry = new Query();
        qry.setDatastore ("UserPref");
        qry.setDocumentType ("DocUserPref");
        qry.setAccessControl (false);
        
        qry.add (Query.exp ("Datastore", "=", new Value (documentLink.getDatastore())));
        qry.add (Query.exp ("DocumentType", "=", new Value (documentLink.getDocumentType())));
        qry.add (Query.exp ("DocumentId", "=", new Value (documentLink.getId().toString())));
        CollectionDocument cdoc = app.perform (qry);
        Iterator iter = cdoc.iterator();
    	while (iter.hasNext()) {
    		Document document = (Document)iter.next();
    		// Entries may belong to any user, so each is removed under its own user.
    		int userId = document.intValue ("UserId");
    		User user = app.getAccessManager().getUserById (app.getClientId(), userId);
    		remove (documentLink, user, document.stringValue ("Name"));
    	}
    }

    
    private Datastore getDatastore() {
    	// Resolved and its structure checked once per instance, on first use.
    	if( datastore == null ) {
            datastore = datastoreContainer.get( "UserPref" );
            datastore.checkStructure( false, true );
    	}
        return datastore;
    }


	private Document loadDocumentUserPreference (DocumentLink documentLink, User user, String name) {
    	// Key part order: datastore, document type, document id as string, user id, name, the same
    	// order of fields written by set.
    	Value[] parts = new Value [] {
    		new Value (documentLink.getDatastore()),
    		new Value (documentLink.getDocumentType()),
    		new Value (documentLink.getId().toString()),
    		new Value (user.getId().intValue()),
    		new Value (name)
    	};
    	DocumentLink docLink = new DocumentLink (getDatastore().getName(), "DocUserPref", parts);
    	Document docUserPref = null;
        try {
        	// Any exception yields null, so a missing preference and a failed load look the same.
        	docUserPref = getDatastore().load (user.getClientId(), docLink).getDocument();
        } catch (Exception ex) {
        	// ignore (if there is none)
        }
    	return docUserPref;
    }


    /** Fetches an instance of this component.
     * @param application The application.
     * @return The component, or NULL if not existing.
     */
    public static UserPreferences getInstance(
            Application application ) {
        // Returns the component of this type registered with the application.
        return application.getComponentOfType( UserPreferences.class );
    }
    

 
}
