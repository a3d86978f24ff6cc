package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.access.IntroTypeKey;

/**
 * An ACL contains entries for each access key. 
 */
public interface AccessControlList extends ApplicationComponent {

    /**
     * Returns the ACL entry specified by the given key.
     * @param allowCreation Defines whether the ACL should create
     * entries or return null if the entry is not found.
     * @return The ACL entry or null, if not found.
     */
    public AccessControlEntry get( AccessControlKey key, boolean allowCreation );
    
    /**
     * Checks the enable flag. 
     * Returns true if no entry exists.
     * @param allowCreation See get method.
     */
    public boolean enabledOrNull( AccessControlKey key, boolean allowCreation );
    
    /**
     * Checks the visible flag.
     * Returns true if no entry exists.
     * @param allowCreation See get method.
     */
    public boolean visibleOrNull( AccessControlKey key, boolean allowCreation );
    
    /**
     * Checks the enable flag. 
     * Returns false if no entry exists.
     * @param allowCreation See get method.
     */
    public boolean enabled( AccessControlKey key, boolean allowCreation );
    
    /**
     * Checks the visible flag.
     * Returns false if no entry exists.
     * @param allowCreation See get method.
     */
    public boolean visible( AccessControlKey key, boolean allowCreation );
    
    /**
     * Checks the enable flag. Returns true, if no entry.
     */
    public boolean enabledOrNull( AccessControlEntry accessEntry );
    
    /**
     * Checks the visible flag. Returns true, if no entry.
     */
    public boolean visibleOrNull( AccessControlEntry accessEntry );

    /**
     * Renames the stored action actionName to the name derived from key, so existing rights carry
     * over to the new key.
     */
    public void migrate( 
        String actionName, 
        AccessControlKey key, 
        Application application )
        throws DatastoreException, AccessException, ApplicationException;

    /**
     * Discards cached data so later lookups see the current stored actions.
     */
    public void reloadData();

    /**
     * Deletes the action derived from key; the action-based implementation ignores a failure only
     * when no such action exists.
     */
    public void remove(IntroTypeKey key);
}
