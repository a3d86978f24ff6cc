package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Convert legacy action table into ACL table.
 */
public class AclMigration implements ApplicationComponent {

    /**
     * The list of plugins to execute
     */
    private List<AclMigrationPlugin> plugins = new ArrayList<AclMigrationPlugin>();

    /**
     * The action manager
     */
    private ActionManager actionManager;

    /**
     * The application
     */
    private Application application;

    /**
     *
     * @param actionManager  The action manager
     * @param application    The application
     */
    public AclMigration ( ActionManager actionManager,
                          Application   application ) {
        this.actionManager = actionManager;
        this.application   = application;
    }

    /**
     * Execute all the plugins.
     *
     * Iterate over all actions and ask every plugin whether to act.
     */
    public void migrate() {

        // Plugins form the outer loop, so each plugin sees every action before the next plugin
        // starts. Action names are fetched again for each plugin, so renames done by an earlier
        // plugin are visible to later ones.
        for ( Iterator<AclMigrationPlugin> pluginIterator = plugins.iterator(); pluginIterator.hasNext(); ) {

            AclMigrationPlugin plugin = pluginIterator.next();

            for ( String actionName : actionManager.getPersister().getAllNames ( Server.getServer(), false ) ) {

                try {

                    // The result is ignored, so one action can be migrated by several plugins.
                    if ( plugin.migrate ( actionName, application ) ) {

                        // Nothing to do yet.

                    }

                } catch ( BsmException ex ) {

                    // A failure is logged and the loop continues with the next action. One bad
                    // action does not stop the migration.
                    BsmLogger.logger.fatal ( "Error while migrating action '" + actionName + "' to ACL: ", ex );

                }

            }

        }

    }

    /**
     * Register plugin
     *
     * @param    plugin       The plugin implementation
     */
    public void addPlugin ( AclMigrationPlugin plugin ) {
        plugins.add ( plugin );
    }

    /**
     * Nothing to reload.
     */
    public void reload() {

    }

}
