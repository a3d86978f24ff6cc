/*
 * Collects mail recipients, optional references, subject and text from transient variables named
 * by the arguments, then hands them to the shared SendMail.sendMail as an internal or external
 * notification. Recipients come first from the "recipients" variable, which may hold a collection
 * or a user group. Failing that, they come from a single user id in the "recipient" variable. With
 * neither, the function throws.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class SendMail implements FunctionProvider, WorkflowStandards
{

    /**
     * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map,
     *      java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps )
            throws WorkflowException
    {
        BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
        Collection recipients = null;
        String recipientsName = null;
        boolean externalMail = false;

        // The argument is turned into a String before Value.toBoolean, so both Boolean and String
        // arguments work; without the argument the mail stays internal.
        if (args.containsKey("external") )
        {
            externalMail = Value.toBoolean("" + args.get("external") );
        }

        if ( args.containsKey( "recipients" ) )
        {
            recipientsName = OsWorkflowUtils.getArg( this, args, "recipients" );
            Object recipientsObject = transientVars.get( recipientsName );

            // A variable that is missing or of any other type leaves recipients null, which falls
            // through to the single-recipient path below.
            if ( recipientsObject instanceof Collection )
            {
                recipients = (Collection) recipientsObject;
            }
            else if ( recipientsObject instanceof WorkflowUserGroup )
            {
                recipients = ( (WorkflowUserGroup) recipientsObject ).getUsers();
            }
        }

        if ( recipients == null )
        {
            // recipientsName is still null here when no "recipients" argument was given, and the
            // message then shows 'null'.
            if ( !args.containsKey( "recipient" ) )
            {
                throw new WorkflowException(
                        "No recipientsName found in transientVars for name '" + recipientsName + "'" );
            }
            else
            {
                String recipientVar = OsWorkflowUtils.getArg( this, args, "recipient" );
                // The recipient variable holds the user id as a string
                String recipientId = (String) transientVars.get( recipientVar );
                try
                {
                    // The user is looked up for the application's client id, with the stored id
                    // string converted by Value.toInt.
                    WorkflowUser recipient = context.getUserManager().getUser(
                            context.getApplication().getClientId(),
                            new UserAndGroupId( Value.toInt( recipientId ) ) );

                    // A single user is wrapped in a list, so sendMail always receives a
                    // collection.
                    recipients = new ArrayList();
                    recipients.add( recipient );
                }
                catch ( com.cyteto.v20.workflow.WorkflowException ex )
                {
                    // A failed user lookup is adapted to the OSWorkflow exception type.
                    throw new AdapterWorkflowException( ex );
                }
            }
        }

        Collection references = null;

        // References are optional and stay null without the argument.
        if ( args.containsKey( "references" ) )
        {
            String referencesName = OsWorkflowUtils.getArg( this, args, "references" );
            references = (Collection) transientVars.get( referencesName );
        }

        // These arguments name transient variables; their String contents become the subject and
        // the text.
        String subjectVar = OsWorkflowUtils.getArg( this, args, "subject" );
        String textVar = OsWorkflowUtils.getArg( this, args, "text" );

        com.cyteto.v20.workflow.functions.SendMail.sendMail(
                context.getApplication(),
                recipients, references,
                (String) transientVars.get( subjectVar ),
                (String) transientVars.get( textVar ),
                externalMail? NotificationType.EXTERNAL_MAIL : NotificationType.INTERNAL_MAIL );
    }
}
