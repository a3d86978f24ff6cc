package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.StringUtils;

/**
 * Base class for migration plugins
 */
public abstract class AbstractMigrationPlugin implements AclMigrationPlugin {

    /**
     * The ACL
     */
    protected AccessControlList accessControlList;

    /**
     * The action manager
     */
    protected ActionManager actionManager;

    /**
     *
     * @param   accessControlList  The ACL
     * @param   actionManager      The action manager
     */
    public AbstractMigrationPlugin ( AccessControlList accessControlList,
                                     ActionManager          actionManager ) {
        this.accessControlList = accessControlList;
        this.actionManager     = actionManager;
    }

    /**
     * Fix action name so that it can be re-migrated.
     *
     * If the action name starts with the wrong prefix, that prefix is replaced
     * by the old prefix and the action is renamed accordingly.
     *
     * @param   actionName   Action name that came from action list
     * @param   wrongPrefix  Prefix to replace
     * @param   oldPrefix    Prefix to use instead
     * @return  Action name
     */
    protected String fixForRemigration ( String      actionName,
                            String      wrongPrefix,
                            String      oldPrefix,
                            Application application )
            throws DatastoreException, AccessException, ApplicationException {

        // Unless the name starts with the wrong prefix, it is returned unchanged and nothing is
        // renamed.
        String newActionName = actionName;

        if ( actionName.startsWith ( wrongPrefix ) ) {

            // Only the leading wrong prefix is swapped. For example, with wrong prefix "New_" and
            // old prefix "Old_", the name "New_Edit" becomes "Old_Edit".
            newActionName = oldPrefix + StringUtils.after ( actionName, wrongPrefix );

            // The stored action is renamed before the new name is returned, so callers continue
            // with the name that now exists in the action manager.
            actionManager.rename ( actionName, newActionName, application );

        }

        return newActionName;

    }

}
