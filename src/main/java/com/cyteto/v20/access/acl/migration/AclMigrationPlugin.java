package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

/**
 * Interface that allows to register a migration action to the migration engine
 */
public interface AclMigrationPlugin {

    /**
     * Try to migrate this action
     *
     * @param    actionName       Candidate action
     * @param    application      The application that this action belongs to
     * @return   TRUE if action was migrated by this plugin
     */
    boolean migrate ( String      actionName,
                      Application application )
        throws DatastoreException,
               AccessException,
               ApplicationException;

}
