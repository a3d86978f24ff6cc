/*
 * Supplies the menu message with the open-ballot count from BallotManager, along with a preview
 * list of open ballots and a voting dialog. The constructor registers the instance with
 * MenuMessage and looks up WorkflowContainer and DirectoryService, which BallotStatus needs for
 * previews. getMessage caches its text together with the ballot-manager timestamp it was built for
 * and recounts only when that timestamp grows; isUptodate compares against the same cached value.
 * The count getters, preview list and voting dialog read BallotManager afresh on each call.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.menu.MenuMessage;
import com.cyteto.v20.build.menu.MenuMessagePlugin;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show how many open voting jobs exist for the current user
 *
 */
public class WorkflowMessage
        implements MenuMessagePlugin, ApplicationComponent {

    public static final LocalizedString NO_BALLOTS =
            new LocalizedString( "Workflow", "No ballots" );

    public static final String MESSAGE_PATTERN = "My Ballots: $0";

    private BallotManager ballotManager;

    /**
     * Starts at -1, so the first getMessage call recomputes whenever the manager's timestamp is
     * zero or more.
     */
    private long timestamp = -1;

    /**
     * Cached result of the last recount; null before the first recount and whenever that count was
     * zero.
     */
    private LocalizedString message;

    private LocalTime localTime;

    private Application application;

    private WorkflowContainer workflowContainer;

    private DirectoryService directoryService;


    public WorkflowMessage(
            MenuMessage menuMessage,
            BallotManager ballotManager,
            LocalTime localTime,
            Application application ) {

        this.application = application;

        this.ballotManager = ballotManager;
        this.localTime = localTime;

        menuMessage.add( this );

        workflowContainer = application.getComponentOfType( WorkflowContainer.class );
        directoryService = application.getComponentOfType( DirectoryService.class );
    }

    @Override
    public LocalizedString getMessage() {
        //check if there are new ballots since last total status fetch
        long globalTimestamp = ballotManager.getTimestamp( localTime.today(), true );
        // With a cached 100 and a global 120 the count is fetched again; with a global 100 the
        // cached message is returned unchanged.
        if( timestamp < globalTimestamp ) {
            timestamp = globalTimestamp;

            //update of total sums is necessary:
            int ballotCount =
                    ballotManager.getAllOpenBallotCount( localTime.today() );
            if( ballotCount > 0 ) {
                // The count is formatted and substituted for $0 in the "My Ballots: $0" text.
                message = new LocalizedString( "Workflow", "My Ballots: $0",
                        NumberUtils.formatInt( ballotCount ) );
            }
            else {
                message = null;
            }
        }
        return message;
    }

    public LocalizedString getNoBallotsMessage() {
        return NO_BALLOTS;
    }

    /**
     * True when nothing has changed since the last recount in getMessage; calling this does not
     * update the cache.
     */
    public boolean isUptodate() {
        return ballotManager.getTimestamp( localTime.today(), true ) <= timestamp;
    }

    /**
     * Unlike getMessage, this asks the ballot manager every time and does not touch the cache.
     */
    public int getBallotCount() {
        return ballotManager.getAllOpenBallotCount( localTime.today() );
    }

    public int getDelegationBallotCount() {
        return ballotManager.getOpenDelegationBallotCount( localTime.today() );
    }

    /**
     * Walks the open ballot ids in order and builds previews holding the id and a description cut
     * to 100 characters with a "..." ending, HTML-escaped and then encoded for the browser. A
     * ballot that throws WorkflowException or NumberFormatException is logged and skipped and does
     * not count toward max. The walk stops once the list reaches max: with max 3, the third added
     * preview gives size 3, which is not below 3, so the loop breaks; with max 0 or 1 at most one
     * preview is returned.
     */
    public List< BallotPreview > getOpenBallots( int max ) {

        List< BallotPreview > previews = new ArrayList< BallotPreview >();
        for( String ballotId : ballotManager.getOpenBallots() ) {
            BallotPreview preview = new BallotPreview();
            // The id is set before loading, but the preview is added to the list only if loading
            // and the description both succeed.
            preview.id = ballotId;

            try {
                Ballot ballot = ballotManager.getBallot( ballotId );

                BallotStatus ballotStatus =
                        new BallotStatus( application, directoryService, ballot, workflowContainer );

                preview.description = EncodingManager.getInstance().unicode2browser(
                        HtmlUtils.escapeHtml_Old(
                                StringUtils.cutToFit(
                                        ballotStatus.getWorkflowDescription(),
                                        100,
                                        StringUtils.CUT_END,
                                        "..." ) ) );

                previews.add( preview );
                if( previews.size() < max ) {
                    continue;
                }
            }
            catch( WorkflowException ex ) {
                BsmLogger.logger.fatal( "Error loading ballot", ex );
                continue;
            }
            catch( NumberFormatException ex ) {
                BsmLogger.logger.fatal( "Error loading ballot", ex );
                continue;
            }

            // Reached only right after a successful add that brought the list up to max.
            break;
        }

        return previews;
    }

    public void showVotingDialog( String command ) {
        application.show( getVotingDialog( command ) );
    }


    /**
     * Maps each open ballot of every user who has delegated to the current user today to a
     * workflow user for that delegator, then builds the confirm dialog for the given command from
     * that map. If two delegators list the same ballot id, the later one in iteration order wins
     * the map entry.
     */
    public View getVotingDialog( String command ) {

        ActionContext actionContext =
                application.getComponentOfType( ActionContext.class );

        Map< String, WorkflowUser > delegatedBallots =
                new HashMap< String, WorkflowUser >();

        DelegationManager delegationManager =
                application.getComponentOfType( DelegationManager.class );

        for( User delegator : delegationManager.getDelegators(
                application.getUser(), new PureDate(
                        application.getLocalTime().today() ) ) ) {

            List< String > ballots = ballotManager.getOpenBallots( delegator );
            if( ballots.size() > 0 ) {
                for( String id : ballots ) {
                    delegatedBallots.put(
                            id, new BsmWorkflowUser( delegator ) );
                }
            }
        }

        return BallotManagerView.getConfirmDialog( command, ballotManager,
                workflowContainer, delegatedBallots, application, actionContext,
                null );
    }

    /**
     * Returns the WorkflowMessage component registered with the application; no new instance is
     * created here.
     */
    public static WorkflowMessage getInstance( Application application ) {
        return application.getComponentOfType( WorkflowMessage.class );
    }

}
