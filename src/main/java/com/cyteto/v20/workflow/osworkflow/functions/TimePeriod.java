/*
 * Works out the start and end of a named period around a reference time and puts them into
 * transientVars under the fixed keys "start" and "end". The period name is taken from the "period"
 * argument or read indirectly from a variable. The reference time is the application's local time
 * unless a "date" argument overrides it. DateUtils.createPeriod does the calculation.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

/**
 * Sets the "start" and "end" value of a period.
 *
 */

public class TimePeriod implements FunctionProvider,
                                   WorkflowStandards
{
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps )
        throws WorkflowException
    {
        BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
        Application application = context.getApplication();

        String periodName = "";
        // A literal "period" argument wins; otherwise "periodVar" names the transient variable
        // that holds the period name.
        if ( args.containsKey( "period" ) )
        {
            periodName = OsWorkflowUtils.getArg(this, args, "period" );
        }
        else {
            String temp = (String)args.get("periodVar");
            periodName = (String)transientVars.get(temp);
        }

        DateTime now = application.getLocalTime().now();
        // The "date" argument must be a Date object, because it is cast directly; it lets a period
        // be computed for a fixed day instead of now.
        if ( args.containsKey( "date" ) )
        {
            now = new DateTime( (Date)args.get( "date" ) );
        }

        com.cyteto.v20.util.TimePeriod period = 
            DateUtils.createPeriod( periodName, now );
        
        // Results always go to "start" and "end", overwriting earlier values under these keys; the
        // stored values are the getTime() results of the period bounds.
        transientVars.put( "start", period.getStart().getTime() );
        transientVars.put( "end", period.getEnd().getTime() );
    }
}
