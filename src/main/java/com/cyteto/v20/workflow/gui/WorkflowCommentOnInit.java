/*
 * Asks the initiator for a comment to voters just before a workflow starts, then starts it. The
 * constructor builds a one-field input document prefilled from the "init_comment" entry of the
 * caller's argument map and keeps that map, the config and both callbacks for later. On OK the
 * comment is written back into the same map object, so the caller sees the change, and the
 * workflow is started without a dialog; on cancel the dialog closes and
 * AfterWorkflowStart.wasCancelled is called.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowStarting;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Dialog where the initiator of a workflow may create a comment for
 * all voters
 */
public class WorkflowCommentOnInit
    extends SimpleInputDialog
    implements WorkflowStandards {

    private ActionListenerHelper actionHelper =
            new ActionListenerHelper( this );

    private WorkflowConfig workflowConfig;

    private Map< String, Object > argsMap;

    private WorkflowStarting workflowStarting;

    private AfterWorkflowStart afterWorkflowStart;

    public WorkflowCommentOnInit(
            Application application,
            WorkflowConfig workflowConfig,
            Map< String, Object > argsMap,
            WorkflowStarting workflowStarting,
            AfterWorkflowStart afterWorkflowStart ) {

        // createData is static because its result is an argument to super(), so it runs before any
        // instance field of this dialog exists.
        super(
            application.getCaption( "Workflow",
                "You may send a comment to voters" ),
            createData( application, argsMap ),
            null );

        setActionListener( actionHelper );

        this.workflowConfig = workflowConfig;
        this.argsMap = argsMap;
        this.workflowStarting = workflowStarting;
        this.afterWorkflowStart = afterWorkflowStart;
    }

    private static Document createData(
            Application application,
            Map< String, Object > argsMap ) {
        Document document = new Document( application );
        String comment = "";
        // A missing or null "init_comment" entry leaves the comment empty; a value that is not a
        // String fails the cast with a ClassCastException.
        if( ( String ) argsMap.get( "init_comment" ) != null ) {
            comment = ( String ) argsMap.get( "init_comment" );
        }
        document.addValue( "Comment", new Value( comment ), false );
        // The comment field is shown as a text area 60 columns wide and 4 rows high.
        document.setProperty( "Comment", "TextColumns", new Value( 60 ) );
        document.setProperty( "Comment", "TextRows", new Value( 4 ) );
        return document;
    }

    public void oK( ActionEvent actionEvent, View source ) {

        final Application application = source.getApplication();

        String comment = getDocument().stringValue( "Comment" );
        // Since && binds tighter than ||, this reads "non-blank comment, or comment not required":
        // a blank comment passes when getCommentRequired() is false and goes to the error branch
        // when it is true.
        if( comment != null
                && comment.trim().length() != 0
                || ! workflowConfig.getCommentRequired() ) {

            // The same text is stored under both "init_comment" and "comments", and may be null or
            // blank when no comment is required.
            argsMap.put(
                "init_comment",
                getDocument().stringValue( "Comment" ) );
                argsMap.put(
                    "comments",
                    getDocument().stringValue( "Comment" ) );

            // The workflow is started before this dialog is closed, and the AfterWorkflowStart
            // callback is passed on to the start call.
            workflowStarting.startWorkflowNoDialog(
                    workflowConfig, argsMap, afterWorkflowStart );

            application.close( this );

            // The confirmation is shown on whatever view is current once this dialog has been
            // closed.
            if( workflowConfig.getShowStartingMessage() ) {
                Message.show(
                        application.getCurrentView(),
                        new Message(
                                Severity.Info,
                                Loc.name( "Workflow" )
                                        .append( ": ",
                                                Phrase.wasStarted( Loc.name(
                                                workflowConfig.getCaption( false ) ) ) ),
                                DisplayDuration.LONG ) );
            }
        }
        else {
            // The dialog is not closed here, so the user can enter a comment and press OK again.
            source.showError(
                    Phrase.mustNotBeEmpty( Loc.name( "Comment" )
                            .toString( application ) ).toString( application ) + "\n" );
        }
    }

    public void cancel( ActionEvent actionEvent, View source ) {
        Application application = source.getApplication();
        application.close( this );
        // The dialog is closed first, and only then is the caller told that the start was
        // cancelled.
        afterWorkflowStart.wasCancelled();
    }
}
