/*
 * A workflow menu whose caption shows the open-ballot text from WorkflowMessage, in bold when
 * there are open ballots. The constructor points the menu's own action at the ballot manager view
 * and adds entries for My Ballots, initiated workflows, admin, the event log and, when the module
 * config enables it, the latest log events. It stores the ballot manager's timestamp for today and
 * sets the first caption. getCaption calls checkUpToDate every time it is read, which rebuilds the
 * caption only when that timestamp has grown past the stored one.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.admin.AdminView;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.component.WorkflowModuleConfig;
import com.cyteto.v20.workflow.eventlog.gui.AllEventsLogView;
import com.cyteto.v20.workflow.eventlog.gui.LatestLogView;

/**
 * Menu entry that shows the number of unprocessed voting jobs
 *
 */
public class WorkflowMenuEntry
        extends DynamicMenu
        implements ApplicationComponent {

    /**
     * Last ballot-manager timestamp seen; the caption is rebuilt only when the manager reports a
     * larger value.
     */
    private long timestamp;

    private BallotManager ballotManager;

    private WorkflowMessage workflowMessage;

    public WorkflowMenuEntry(
            Application application,
            BallotManager ballotManager,
            WorkflowMessage workflowMessage ) {
        super( null,
                application,
                "Workflow",
                new LocalizedString( "Workflow", "Workflow" ),
                "workflow_i1_16.gif",
                null );

        this.ballotManager = ballotManager;
        this.workflowMessage = workflowMessage;

        // The action comes from the action manager, and its command is then replaced so that
        // clicking the menu itself opens the ballot manager view.
        setAction( application.getActionManager()
                .getActionOldStyle( "menu.Workflow" ) );
        getAction().setCommand( "pico:" + BallotManagerView.class.getName() );

        add( new SimpleMenuEntry( this, application, MenuUtils.findAction(
                application,
                "BallotManager",
                new LocalizedString( "Workflow", "My Ballots" ),
                "pico:" + BallotManagerView.class.getName(),
                null,
                null,
                null,
                null,
                "ballot_i1_16.gif",
                null,
                GuiAcl.MENU ) ) );

        // Created with the no-argument constructor, so this only describes the action; nothing is
        // shown while the menu is built.
        add( new SimpleMenuEntry( this, application, new UserInitiatedWorkflows() ) );

        add( new SimpleMenuEntry( this, application,
                MenuUtils.findAction( application,
                        "WorkflowAdmin",
                        new LocalizedString( "Workflow", "Admin" ),
                        "pico:" + AdminView.class.getName(),
                        null,
                        null,
                        null,
                        null,
                        "properties_i1_16.gif",
                        null,
                        GuiAcl.MENU ) ) );

        add( new SimpleMenuEntry( this, application,
                MenuUtils.findAction( application,
                        "AllEventsLogs",
                        new LocalizedString( "Workflow", "EventLog" ),
                        "pico:" + AllEventsLogView.class.getName(),
                        null,
                        null,
                        null,
                        null,
                        "menu_action_12.gif",
                        null,
                        GuiAcl.MENU ) ) );

        // The flag is read once here, so changing it later neither adds nor removes the
        // latest-events entry of an existing menu.
        WorkflowModuleConfig config = WorkflowModuleConfig.getInstance();
        if( config.getShowLatestLogEvents() ) {
            add( new SimpleMenuEntry( this, application,
                    MenuUtils.findAction( application,
                            "LatestLogs",
                            new LocalizedString( "Workflow", "Latest events in log" ),
                            "pico:" + LatestLogView.class.getName(),
                            null,
                            null,
                            null,
                            null,
                            "menu_action_12.gif",
                            null,
                            GuiAcl.MENU ) ) );
        }

        // The baseline is stored before the first caption is set, so a later checkUpToDate
        // rebuilds only after ballots change.
        timestamp = ballotManager.getTimestamp(
                application.getLocalTime().today(), true );

        setCaption();
    }


    @Override
    public void checkUpToDate() {
        long ballotTimestamp = ballotManager.getTimestamp(
                application.getLocalTime().today(), true );
        // Strictly less-than: with a stored 100 and a current 100 nothing happens, while a current
        // 105 stores 105 and rebuilds the caption.
        if( timestamp < ballotTimestamp ) {
            timestamp = ballotTimestamp;
            setCaption();
        }
    }


    @Override
    public LocalizeableObject getCaption() {
        // Every read of the caption asks the ballot manager for its timestamp first.
        checkUpToDate();
        return super.getCaption();
    }


    private void setCaption() {
        // While the menu is hidden the caption is left as it is, even though checkUpToDate has
        // already stored the newer timestamp.
        if( getVisible() ) {
            LocalizedString message = workflowMessage.getMessage();
            // WorkflowMessage returns null when the open-ballot count is zero, so that case shows
            // the plain no-ballots text.
            if( message == null ) {
                setCaption( workflowMessage.getNoBallotsMessage() );
                setBold( false );
            }
            else {
                setCaption( message );
                setBold( true );
            }
        }
    }


    @Override
    public void click() {
        super.click();
    }
}
