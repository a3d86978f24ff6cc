/*
 * Keeps a name-keyed cache of actions in front of an ActionPersister, so each name is fetched from
 * the persister only on its first lookup. getAction creates and persists a default action when
 * none exists, and updateAction rewrites and persists an existing action only when one of its
 * fields changed. rename, delete, reload and reloadData drop cache entries so that later lookups
 * read the persister again. All persister writes pass the owning application's client id together
 * with the application.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.action.ActionPersister;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ActionManager implements ApplicationComponent, Serializable {
    private static final long serialVersionUID = 1L;
    Logger logger = BSM.getLogger( "bsm" );

    private Application application;


    /**
     * Cache of actions by name; a key may map to null when the persister had no action of that
     * name.
     */
    private Map<String, Action> actions = new HashMap<String, Action>();
    private ActionPersister persister;


    public ActionManager( Application application, ActionPersister persister ) {
        this.application = application;
        this.persister = persister;
    }


    public boolean hasAction( String name ) {
        return get( name ) != null;
    }


    /**
     * Always caches the action, but writes it to the persister only when save is true.
     */
    public void addAction( Action action, boolean save ) {
        actions.put( action.getName(), action );
        if( save ) {
            persister.add( application.getClientId(), application, action );
        }
    }


    public void addAction( Action action ) {
        actions.put( action.getName(), action );
        persister.add( application.getClientId(), application, action );
    }


    /**
     * Returns an action or null if the action does not exist.
     */
    public Action get( String name ) {
        // A miss is cached even when the persister returns null, so later calls return that null
        // without asking the persister again until reload, rename or delete removes the key.
        if( !actions.containsKey( name ) ) {
            Action action = persister.get( name, application );
            actions.put( name, action );
            return action;
        }
        else {
            return actions.get( name );

        }
    }


    public Action getAction( String name ) {
        return getAction( name, new LocalizedString( "Action", name ) );
    }


    /**
     * Use getAction( String name ) instead.
     *
     * Warning: this method does not cause the update of the action text,
     * if the action already exists.
     * Please use updateAction instead in this case.
     */
    public Action getActionOldStyle( String name ) {
        return getAction( name );
    }


    /**
     * Returns the action or creates action with given caption is created if
     * it does not exist.
     * Note: if the action exists, its caption will not updated to the value
     * provided by this method.
     */
    public Action getAction( String name, LocalizeableObject caption ) {
        Action action = get( name );
        if( action != null ) {
            return action;
        }

        // A new action gets the given caption, no command, ALL_RIGHTS and null for its other
        // fields; it is persisted and then replaces any cached null entry for this name.
        action = new Action(
                            name,
                            caption,
                            null,
                            true,
                            true,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            Access.ALL_RIGHTS );

        // save the action
        persister.add( application.getClientId(), application, action );

        actions.put( action.getName(), action );
        return action;
    }


    /**
     * With false the cache is bypassed both ways: the persister is queried directly and the result
     * is not stored in the cache.
     */
    public Action get( String name, boolean useAccessControl ) {
        if( useAccessControl ) {
            return get( name );
        }
        else {
            return persister.get( name, application );

        }
    }


    /**
     * Updates the command, caption, enabledContext, disabledContext, image and disabledImage of an action.
     * If the action does not exist, it is created.
     */
    public Action updateAction( String actionName, LocalizeableObject caption, String command, String enabledContext, String disabledContext, String visibleContext, String invisibleContext, String image, String disabledImage ) {

        // Never returns null here, because getAction creates and persists a missing action; a new
        // action may therefore be persisted twice, once at creation and once below.
        Action action = getActionOldStyle( actionName );

        // update changed values only
        boolean commandOk = J.equal( action.getCommand(), command );
        boolean captionOk = J.equal( action.getCaption(), caption );
        boolean enabledContextOk = J.equal( action.getEnabledContext(), enabledContext );
        boolean disabledContextOk = J.equal( action.getDisabledContext(), disabledContext );
        boolean visibleContextOk = J.equal( action.getVisibleContext(), visibleContext );
        boolean invisibleContextOk = J.equal( action.getInvisibleContext(), invisibleContext );
        boolean imageOk = J.equal( action.getImage(), image );
        boolean disbledImageOk = J.equal( action.getDisabledImage(), disabledImage );
        // If any of the eight fields differs, all eight are overwritten and the action is
        // persisted once. For example, a changed image alone still causes one persister.add with
        // every field reassigned.
        if( !commandOk
            || !captionOk
            || !enabledContextOk
            || !disabledContextOk
            || !visibleContextOk
            || !invisibleContextOk
            || !imageOk
            || !disbledImageOk ) {
            action.setCommand( command );
            action.setCaption( caption );
            action.setEnabledContext( enabledContext );
            action.setDisabledContext( disabledContext );
            action.setVisibleContext( visibleContext );
            action.setInvisibleContext( invisibleContext );
            action.setImage( image );
            action.setDisabledImage( disabledImage );
            persister.add( application.getClientId(), application, action );
        }

        return action;
    }


    public void reload() {
        // Only the cache is cleared; the persister's own data is left as is, which is what
        // reloadData adds.
        actions.clear();
    }


    public ActionPersister getPersister() {
        return persister;
    }


    public void perform( String actionName ) throws Exception {
        // The action is resolved through the cache, so a name with no action passes null on to the
        // application.
        application.performAction( get( actionName ) );
    }


    /**
     * The persister call uses the application parameter, not the field.
     */
    public void rename( String oldName, String newName, Application application ) throws DatastoreException, AccessException, ApplicationException {
        persister.rename( application.getClientId(), application, oldName, newName );
        // Both names are evicted so the next lookups read the persister again; removing newName
        // also drops a null cached by an earlier miss on it.
        actions.remove( oldName );
        actions.remove( newName );
    }


    public void delete( String actionName ) throws DatastoreException, ApplicationException {
        // The cache entry is removed only after the persister call returns, so a failed delete
        // leaves the cached action in place.
        persister.delete( application.getClientId(), application, actionName );
        actions.remove( actionName );
    }


    public void reloadData() {
        reload();
        persister.reloadData();
    }
}
