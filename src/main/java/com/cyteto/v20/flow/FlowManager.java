/*
 * Collects flows from registered providers into one name-keyed registry, kept as a server
 * component, and starts a named flow on behalf of a view. startFlow fetches the registry through
 * getInstance. It fires the flow's trigger with a context whose log combines an in-memory log and
 * the application's FlowLog component. The in-memory messages are then shown in a log view, which
 * is stored in the application's data under LOG_VIEW.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.flow.base.SimpleFlowContext;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.CompoundLog;
import com.cyteto.v20.log.gui.ExtendedLogView;
import com.cyteto.v20.log.gui.LogViewConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowManager implements ServerComponent {

    /**
     * Rebuilt from scratch by reload and keyed by flow name, so a later flow with the same name
     * replaces an earlier one.
     */
    private Map<String, Flow> flows = new HashMap<>();
    private List<FlowProvider> providers = new ArrayList<>();


    @Override
    public void reload() {
        // Providers are reloaded and read in the order they were added, so on duplicate names the
        // last provider wins.
        flows.clear();
        for ( FlowProvider provider : providers ) {
            provider.reload();

            for ( Flow flow : provider.getFlows() ) {
                flows.put( flow.getName(), flow );
            }

        }

    }


    public void addProvider( FlowProvider provider ) {
        providers.add( provider );
        // Adding a provider reloads every registered provider, not only the new one.
        reload();
    }


    public Collection<String> getNames() {
        // A live view of the map's keys, so it reflects later reloads.
        return flows.keySet();
    }


    public Flow get( String name ) {
        // Returns null for a name that no provider supplied.
        return flows.get( name );
    }


    /**
     * Key of the last started log view in the application's data, so each user keeps their own.
     */
    private static final String LOG_VIEW = "FlowManager.logView";


    public static void startFlow( String flowName, View parentView ) {
        startFlow( flowName, parentView, false );
    }

    public static void startFlow( String flowName, View parentView, boolean addLog ) {

        Application application = parentView.getApplication();

        // flowName must name a currently loaded flow, since get returns null otherwise and the
        // trigger call below needs a flow.
        Flow flow = FlowManager.getInstance().get( flowName );
        MemoryLog memoryLog = new MemoryLog( application.getLocalTime() );
        FlowLog fileLog = application.getComponentOfType( FlowLog.class );

        CompoundLog log = new CompoundLog(
                application,
                memoryLog ,
                fileLog );

        FlowContext context = new SimpleFlowContext( application, log );
        log.info( Phrase.start( Loc.untranslated( flowName ) ) );
        flow.getTrigger().fire( context );

        // The start message is logged first, so a size of one after firing is read as the flow
        // having logged nothing, and a "No actions" line is added.
        if(memoryLog.size() == 1)
            log.log( LogLevel.INFO, Loc.untranslated( flowName ).append( ": ", new LocalizedString( "Flow",  "No actions" ) ));

        // With addLog, this user's earlier messages are merged into the new view and the old view
        // is closed.
        ExtendedLogView logView = (ExtendedLogView) application.getData( LOG_VIEW );
        if ( logView != null && addLog ) {
            MemoryLog oldLog = logView.getLog();
            oldLog.logAll( memoryLog );
            memoryLog = oldLog;
            logView.close();
        }

        LogViewConfig logViewConfig = new LogViewConfig( application );
        logViewConfig.add(
            "Timestamp",
            "LevelName",
            "Message",
            "Link1",
            "Link2" );

        // A new view replaces the stored one even when addLog is false, leaving any earlier view
        // open.
        logView = new ExtendedLogView(
            application,
            memoryLog,
            false,
            logViewConfig );
        application.putData( LOG_VIEW, logView );

        application.show( logView );

    }

    public static FlowManager getInstance() {
        // Looked up from the server on each call rather than held in a static field.
        return Server.getServer().getComponentOfType( FlowManager.class );
    }

}
