/*
 * Passes only when the named ballot has a result and that result is a win. It is the counterpart
 * of IsBallotLost, and a ballot with no result fails both.
 */
package com.cyteto.v20.workflow.osworkflow.conditions;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * OsWorkflow condition plugin to check if a ballot has been won
 *
 */
public class IsBallotWon implements Condition
{


    /**
     * @see com.opensymphony.workflow.Condition#passesCondition(Map, Map, PropertySet)
     */
    public boolean passesCondition( Map transientVars, Map args, PropertySet ps )
        throws WorkflowException
    {

        try
        {

            // The ballot is named by the "ballot" argument and looked up among the transient
            // variables.
            String ballotName = OsWorkflowUtils.getArg( this, args, "ballot" );
            Ballot ballot = OsWorkflowUtils.getBallot( transientVars, ballotName );

            // The short-circuit means isWon is consulted only after hasResult returns true.
            return ballot.hasResult() && ballot.isWon();

        }
        catch ( com.cyteto.v20.workflow.WorkflowException ex )
        {

            // Keeps the BSM exception as the cause while meeting the OSWorkflow exception type
            // declared here.
            throw new AdapterWorkflowException( ex );

        }

    }


}
