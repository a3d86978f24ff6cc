/*
 * Area menu node listing saved IDQL queries as child actions, after an entry that opens the query
 * manager. update rebuilds all children, but only when the application has the QueryManager
 * feature. It adds the manager entry, then one IdqlQueryAction per query with a supported type,
 * ordered by localized caption. checkUpToDate compares the server's query update timestamp with
 * the last one seen and rebuilds when it has grown.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractQueryManagerNode extends AreaSubNode implements ApplicationComponent {

    public static final BuildKey QUERY_MANAGER_KEY = new SimpleBuildKey( StandardApplicationBuilder.TOOLS_MENU_KEY, "queryManager" );

    private Application application;
    private List<String> supportedTypes;
    private IdqlQueryManager idqlQueryManager;
    private ActionBuildNode queryManagerView;
    /**
     * Starts at zero, so the first checkUpToDate with any positive server timestamp rebuilds
     * again, even though the constructor already ran update.
     */
    private long idqlQueriesUpdateTimestamp = 0;

    protected AbstractQueryManagerNode( Application application,
            AreaNode areaNode,
            IdqlQueryManager idqlQueryManager,
            QueryManagerAction queryManagerAction,
            BuildKey buildKey,
            String icon,
            LocalizedString caption,
            AccessControlKey accessControlKey,
            List<String> supportedTypes ) {
        super( areaNode, buildKey, icon, caption, accessControlKey );
        this.application = application;
        this.idqlQueryManager = idqlQueryManager;
        this.supportedTypes = supportedTypes;
        // Built once and re-added on every rebuild.
        queryManagerView =
                new ActionBuildNode( new SimpleBuildKey( buildKey, "querymanager" ), queryManagerAction );
        update();
    }

    private void update() {
        // Clearing first keeps repeated updates from duplicating entries; without the feature, the
        // node is left with no children.
        clearChildren();
        if ( application.hasFeature( "QueryManager" ) ) {
            add( queryManagerView );
            BuildKey areaKey = null;
            // areaKey stays null when there is no parent area, and the query actions then show
            // their results standalone.
            if ( getParent() != null && getParent().getArea() != null ) {
                areaKey = getArea().getBuildNode().getKey();
            }
            Collection<String> collection =
                    idqlQueryManager.getNames( true, null, true, true );
            // Keyed by localized caption, so queries appear in caption order. If two queries share
            // a caption, only the one put last is kept.
            SortedMap<String, String> sorted = new TreeMap<String, String>();
            for ( String queryName : collection ) {
                sorted.put( Loc.query( queryName ).toString( application ),
                        queryName );
            }
            for ( String queryName : sorted.values() ) {
                try {
                    DocumentFinder query = idqlQueryManager.get( queryName );
                    if ( typeIsSupported( query ) ) {
                        Action queryAction =
                                new IdqlQueryAction(
                                        idqlQueryManager,
                                        queryName,
                                        areaKey );
                        add( new ActionBuildNode(
                                new SimpleBuildKey( getKey(), queryName ),
                                queryAction ) );
                    }
                } catch ( ParseException ex ) {
                    application.log( ex, "Cannot load idql query '"
                                          + queryName + "'" );
                }
            }
        }
    }

    /**
     * A null list accepts every query; otherwise one of the query's types being in the list is
     * enough.
     */
    private boolean typeIsSupported( DocumentFinder query ) {
        if ( supportedTypes == null ) {
            return true;
        }
        for ( String type : query.getTypes() ) {
            if ( supportedTypes.contains( type ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return getKey().getName();
    }

    @Override
    protected void beforeAction() {
    }

    @Override
    protected void beforeChildAction() {
    }

    @Override
    public View getParamView() {
        return null;
    }

    @Override
    public void checkUpToDate() {
        long serverTimeStamp =
                application.getQueryManager()
                        .getIdqlQueriesUpdateTimestamp();
        if ( serverTimeStamp > idqlQueriesUpdateTimestamp ) {
            idqlQueriesUpdateTimestamp = serverTimeStamp;
            update();
        }
    }

}
