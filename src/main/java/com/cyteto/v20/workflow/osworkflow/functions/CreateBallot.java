/*
 * Builds a Ballot for the current workflow entry and stores it through the context's
 * BallotManager. Fixed settings come straight from the function arguments (name, pro and contra
 * mode names, optional post-vote action id, minimum counts). The description and voter set are
 * read from transient variables whose names the arguments give. The context and entry come from
 * the fixed keys "context" and "entry". Errors from the project's own WorkflowException type are
 * rewrapped as AdapterWorkflowException so the OSWorkflow engine receives its own exception type.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Creates a {@link Ballot} instance with the data provided by values of the
 * map transientVars.
 *
 */

public class CreateBallot implements FunctionProvider,
                                     WorkflowStandards
{
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps )
        throws WorkflowException
    {
        try
        {
            /* Get ballot data from transientVars */
            String name = OsWorkflowUtils.getArg(this, args, "name" );
            // The "description" argument names a transient variable, and that variable's String
            // becomes the description.
            String description = (String) transientVars.get(
                                 OsWorkflowUtils.getArg(this, args, "description" ) );
            String proModeName = OsWorkflowUtils.getArg(this, args, "proMode" );
            String contraModeName = OsWorkflowUtils.getArg(this, args, "contraMode" );
            WorkflowAction postVoteAction = null;
            try
            {
                // Any exception while reading or parsing the action id leaves postVoteAction null;
                // for example, "abc" fails in Integer.parseInt and the ballot gets no post-vote
                // action.
                String postVoteActionName = OsWorkflowUtils.getArg(this, args, "post_vote_action");
                postVoteAction = new SimpleWorkflowAction( Integer.parseInt( postVoteActionName ),
                                                           "noname" );
            }
            catch ( Exception ex )
            {
                // optional, so we can ignore
            }
            // Both objects must be present under these fixed keys, because the next lines call
            // methods on them.
            BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
            WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
            BallotManager ballotManager = context.getBallotManager();
            WorkflowUser initiator = context.getCallingUser();

            String votersName = OsWorkflowUtils.getArg( this, args, "voters" );
            BallotMode proMode = null;
            BallotMode contraMode = null;

            /* Check for valid ballot mode */
            try
            {
                // BallotMode.forName signals an unknown name with ClassNotFoundException, which is
                // turned into a WorkflowException naming the bad mode.
                proMode = BallotMode.forName( proModeName );
                contraMode = null;
            }
            catch( ClassNotFoundException ex )
            {
                throw new WorkflowException( "Invalid ballot pro mode '" +
                                             proModeName + "'",
                                             ex );
            }
            try
            {
                contraMode = BallotMode.forName( contraModeName );
            }
            catch( ClassNotFoundException ex )
            {
                throw new WorkflowException( "Invalid ballot contra mode '" +
                                             contraModeName + "'",
                                             ex );
            }

            // The "voters" argument names the transient variable that holds the voter set.
            Set<Voter> voters = (Set<Voter>) transientVars.get( votersName );

            if ( voters == null )
            {
                throw new WorkflowException(
                "No voters found in transientVars for name '" + votersName + "'" );
            }

            Ballot ballot = null;
            // The creation time comes from the application's local clock, not the system clock.
            Date now = context.getApplication().getLocalTime().now().getTime();

            // Only the SOME pro mode reads the minimum agree and disagree counts. Both arguments
            // must then be numeric, because a NumberFormatException is not caught by the handler
            // below and leaves the method unwrapped.
            if ( proMode == BallotMode.SOME )
            {
                int minAgree = 0;
                int minDisagree = 0;

                minAgree = Integer.parseInt( OsWorkflowUtils.getArg( this, args, "minAgree") );
                minDisagree = Integer.parseInt( OsWorkflowUtils.getArg( this, args, "minDisagree" ) );

                ballot = new Ballot(  ballotManager,
                                      "" + entry.getId(),
                                      name,
                                      description,
                                      voters,
                                      proMode,
                                      contraMode,
                                      initiator,
                                      postVoteAction,
                                      minAgree,
                                      minDisagree,
                                      now,
                                      true,
                                      false );
            }
            else
            {
                ballot = new Ballot(  ballotManager,
                    "" + entry.getId(),
                    name,
                    description,
                    voters,
                    proMode,
                    contraMode,
                    initiator,
                    postVoteAction,
                    now,
                    true,
                    false );
            }

            // Nothing is stored if any earlier step throws.
            ballotManager.store( ballot );
        }
        catch ( com.cyteto.v20.workflow.WorkflowException ex )
        {
            // Only the project's WorkflowException is adapted here; runtime exceptions pass
            // through unchanged.
            throw new AdapterWorkflowException( ex );
        }
    }
}
