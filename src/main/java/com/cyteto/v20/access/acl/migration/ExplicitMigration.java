package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.infomarket.access.InfoMarketAcl;

import java.util.HashMap;
import java.util.Map;

/**
 * Define a list of actions to migrate, noting to which ACL key we want to migrate them.
 */
public class ExplicitMigration implements AclMigrationPlugin, ApplicationComponent {

    /**
     * The ACL data structure
     */
    private AccessControlList accessControlList;

    /**
     * Explicit list
     */
    private static final Map<String, AccessControlKey> actionNames = new HashMap<String, AccessControlKey>();

    static {

        // The map is static and shared by every instance. It is filled once, when the class loads.
        actionNames.put ( "InfoMarket_Statistics",    InfoMarketAcl.STATISTICS );
        actionNames.put ( "InfoMarket_EditCategories", InfoMarketAcl.EDIT_CATEGORIES );
        actionNames.put ( "InfonodeAdmin",             InfoMarketAcl.INFO_NODE_ADMIN );

    }

    /**
     *
     * @param   accessControlList  The ACL structure to hold the migration data
     */
    public ExplicitMigration ( AccessControlList accessControlList ) {
        this.accessControlList = accessControlList;
    }

    /**
     * Migrate action to ACL
     */
    @Override
    public boolean migrate ( String      actionName,
                          Application application )
        throws DatastoreException,
               AccessException,
               ApplicationException {

        // A HashMap lookup by exact name: case and spacing must match, and unlisted names are left
        // to other plugins.
        AccessControlKey key = actionNames.get ( actionName );

        if ( key != null ) {

            // Only actions listed in the static map reach here, each with its fixed ACL key.
            accessControlList.migrate ( actionName, key, application );

            return true;

        } else {

            return false;

        }

    }

}
