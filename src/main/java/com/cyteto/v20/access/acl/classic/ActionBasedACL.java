/*
 * Maps ACL keys onto named Actions kept by an ActionManager. Each key becomes an action name,
 * either the action's own name for an ActionNameKey or the dotted path of ancestor names below the
 * root, and lookups, renames, deletes and reloads all go through the manager. StaticAccessKey
 * instances bypass the manager and answer from their fixed level. The allowCreation flag chooses
 * between calling getAction directly and checking hasAction first, so missing actions stay absent.
 */
package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.access.IntroTypeKey;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;

/**
 * An ACL implementation that uses Actions
 */
public class ActionBasedACL implements AccessControlList, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ACL's only state; all action lookups and changes are delegated to it.
     */
    private ActionManager actionManager;
    
    /**
     * Parent given to every entry returned by get, so an entry's key is an ActionNameKey under
     * this node rather than the key that was passed in.
     */
    public static final AccessControlKey ACTION_NAME_KEYS = new SimpleKey( 
        RootKey.ROOT,
        "ActionNameKeys",
        new LocalizedString( 
            "ACL", 
            "Base for named actions" )
    );

        
    public ActionBasedACL( ActionManager actionManager ) {
        this.actionManager = actionManager;
    }
    
    // from AccessControlList ------------------------------------------------
    
    
    public AccessControlEntry get( 
        AccessControlKey key, 
        boolean allowCreation ) {
        // Fixed-level keys have no backing action, so no entry is produced for them.
        if ( key instanceof StaticAccessKey ) return null;
        
        Action action = null;
        // Without creation permission, hasAction is checked first so that getAction is only
        // reached for actions that already exist.
        if ( allowCreation || hasAction( key ) ) {
            action = getAction( key );
        }
        if ( action != null ) {
            return new ActionBasedEntry( ACTION_NAME_KEYS, action );
        }
        return null;
    }

    public boolean enabledOrNull(
        AccessControlKey key, 
        boolean allowCreation) {
        // Fixed-level keys answer from their level directly, without touching the action manager.
        if ( key instanceof StaticAccessKey ) {
            return Action.isEnabled( 
                ((StaticAccessKey)key).getAccessLevel() );
        }
        
        Action action = null;
        if ( allowCreation ) {
            action = getAction( key );
        } else {
            if ( hasAction( key ) ) {
                action = getAction( key );
            }
        }
        // Permissive variant: a missing action counts as enabled, unlike enabled below, which
        // returns false in that case.
        return 
            ( action == null ) || 
            ( Action.isEnabled( action.getAccessRights() ) );
    }
    
    public boolean visibleOrNull(
        AccessControlKey key, 
        boolean allowCreation) {
        if ( key instanceof StaticAccessKey ) {
            return Action.isVisible(  
                ((StaticAccessKey)key).getAccessLevel() );
        }
        
        Action action = null;
        if ( allowCreation ) {
            action = getAction( key );
        } else {
            if ( hasAction( key ) ) {
                action = getAction( key );
            }
        }
        // A missing action counts as visible, unlike visible below.
        return 
            ( action == null ) || 
            ( Action.isVisible( action.getAccessRights() ) );
    }

    public boolean enabled(
        AccessControlKey key, 
        boolean allowCreation) {
        if ( key instanceof StaticAccessKey ) {
            return Action.isEnabled( 
                ((StaticAccessKey)key).getAccessLevel() );
        }
        
        Action action = null;
        if ( allowCreation ) {
            action = getAction( key );
        } else {
            if ( hasAction( key ) ) {
                action = getAction( key );
            }
        }
        // Strict variant: a missing action yields false, otherwise the action's access rights
        // decide.
        return 
            ( action != null ) && 
            ( Action.isEnabled( action.getAccessRights() ) );
    }

    public boolean visible(
        AccessControlKey key, 
        boolean allowCreation) {
        if ( key instanceof StaticAccessKey ) {
            return Action.isVisible(  
                ((StaticAccessKey)key).getAccessLevel() );
        }
        
        Action action = null;
        if ( allowCreation ) {
            action = getAction( key );
        } else {
            if ( hasAction( key ) ) {
                action = getAction( key );
            }
        }
        // A missing action yields false; only an existing action's rights can make the key
        // visible.
        return 
            ( action != null ) && 
            ( Action.isVisible( action.getAccessRights() ) );
    }
    
    
    public boolean enabledOrNull(AccessControlEntry access ) {
        // A null entry, as get returns for static keys or absent actions, counts as permitted.
        if ( access == null ) return true;
        return Action.isEnabled( access.getAccess() );
    }

    public boolean visibleOrNull(AccessControlEntry access ) {
        if ( access == null ) return true;
        return Action.isVisible( access.getAccess() );
    }
    
    private boolean hasAction( AccessControlKey key ) {
        return actionManager.hasAction( 
            getActionName( key ) );
    }
    
    private Action getAction( AccessControlKey key ) {
        return actionManager.getAction( 
            getActionName( key ),
            key.getDescription() );
    }
    
    /**
     * An ActionNameKey already carries the stored action name; every other key is named by its
     * ancestry path.
     */
    private String getActionName( AccessControlKey key ) {
        if ( key instanceof ActionNameKey ) {
            return key.getName();
        } else {
            return createPath( key );
        }
        
    }
    
    /**
     * Recursive walk up to the key with a null parent, which contributes nothing, so RootKey,
     * credentials, admin gives "credentials.admin"; a key whose own parent is null yields null.
     */
    private String createPath( AccessControlKey key ) {
        if ( key.getParent() == null ) {
            return null;
        }
        String parentPath = createPath( key.getParent() );
        if ( parentPath == null ) {
            return key.getName();
        } else {
            return parentPath + "." + key.getName();
        }
    }
    
    public void migrate( 
        String actionName, 
        AccessControlKey key, 
        Application application )
        throws DatastoreException, AccessException, ApplicationException {
        // Renames the stored action from the old name to the name derived from key, so afterwards
        // it is found through the new key.
        actionManager.rename( 
            actionName, 
            getActionName( key ), 
            application );
    }

    public void reloadData() {
        actionManager.reloadData();
    }

    @Override
    public void remove(IntroTypeKey key) {

        try {
            // A failure is ignored only when no action exists, so remove can be called for keys
            // that never got an action.
            actionManager.delete(getActionName(key));
        } catch (Exception e) {
            if (hasAction(key)) {
                // Reached only when the action still exists after the failed delete; the cause is
                // rethrown wrapped in an unchecked IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
