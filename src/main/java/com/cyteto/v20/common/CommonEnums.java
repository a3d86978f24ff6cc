/*
 * A server component that makes a fixed set of enum classes available as server collections by
 * registering each one with the ServerCollectionManager singleton. start() simply runs reload(),
 * so registration happens when the container starts the component. reload() can also be called
 * again later through Reloadable, repeating the same registrations. stop() has no work to undo.
 */
package com.cyteto.v20.common;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.archive.ArchiveType;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.flyer2.FlyerFieldButtons;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.block.BlockValueTypes;
import com.cyteto.v20.macro.engine.MacroEngineType;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.base.ShowSum;
import com.cyteto.v20.report.chart.gui5.DetailChartType;
import com.cyteto.v20.report.chart.gui5.OverviewChartType;
import com.cyteto.v20.sql.MysqlEngine;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.workflow.admin.DebugListOutputFormat;

import org.picocontainer.Startable;

/**
 * This component ensures that the common enums are available
 * 
 * 
 */
public class CommonEnums
implements ServerComponent,Reloadable,Startable {

    @Override
    public void reload() {
        ServerCollectionManager.getInstance().add( ArchiveType.class );
        // CollectionDisplay is the only class registered under an explicit name; every other call
        // passes just the class.
        ServerCollectionManager.getInstance().add( "CollectionDisplay", CollectionDisplay.class );
        ServerCollectionManager.getInstance().add( SubType.class );
        ServerCollectionManager.getInstance().add( ShowSum.class );
        ServerCollectionManager.getInstance().add( GuiLevel.class );
        ServerCollectionManager.getInstance().add( MacroEngineType.class );
        ServerCollectionManager.getInstance().add( MysqlEngine.class );
        ServerCollectionManager.getInstance().add( FlagType.class );
        ServerCollectionManager.getInstance().add( FlyerFieldButtons.class );
        ServerCollectionManager.getInstance().add( PaperSize.class );
        ServerCollectionManager.getInstance().add( BlockValueTypes.class );
        ServerCollectionManager.getInstance().add( DebugListOutputFormat.class );
        ServerCollectionManager.getInstance().add( TimedActionExecutionType.class );
        ServerCollectionManager.getInstance().add( OverviewChartType.class );
        ServerCollectionManager.getInstance().add( DetailChartType.class );
    }

    @Override
    public void start() {
        // Delegates so that startup and a later reload perform the same registrations.
        reload();
    }

    @Override
    public void stop() {
        // nothing to do here
    }

}
