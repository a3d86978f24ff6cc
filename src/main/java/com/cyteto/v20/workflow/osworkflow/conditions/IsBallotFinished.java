/*
 * OSWorkflow condition that passes once the named ballot has a result, whether won or lost. The
 * ballot name comes from the condition's "ballot" argument and is looked up among the transient
 * variables.
 */
package com.cyteto.v20.workflow.osworkflow.conditions;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class IsBallotFinished implements Condition {
    /**
     * @see com.opensymphony.workflow.Condition#passesCondition(Map, Map, PropertySet)
     */
    public boolean passesCondition( Map transientVars, Map args, PropertySet ps ) throws WorkflowException
    {

        try
        {

            String ballotName = OsWorkflowUtils.getArg( this, args, "ballot" );
            Ballot ballot = OsWorkflowUtils.getBallot( transientVars, ballotName );

            // Reports only that a result exists, not which way it went.
            return ballot.hasResult();

        }
        catch ( com.cyteto.v20.workflow.WorkflowException ex )
        {

            // BSM failures are rethrown as the OSWorkflow exception type that Condition declares,
            // and the BSM exception is kept as the cause.
            throw new AdapterWorkflowException( ex );

        }

    }
}
