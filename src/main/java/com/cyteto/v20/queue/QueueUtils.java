/*
 * Runs a user task either at once or through the shared Queue, and pushes a fresh queue caption to
 * a gui5 client. performTask reads two system properties: the queue flag, default false, and a
 * millisecond threshold, default 5000, which is passed to Queue.addTask. updateContextView acts
 * only when the queue's dirty stamp is newer than the application's last request. It then updates
 * both the server-side field of the menu node's view and the values of the current transaction.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

/**
 * Helper methods and functionality for working with the
 * Queue. 
 */
public class QueueUtils implements QueueCaptions {


    /**
     * Run a task either directly, or put it into the queue, depending on the
     * value of the system property "bsm.openoffice.queue"
     * 
     * @see Queue.getInstance().addTask()
     */
    public static void performTask(
            WebBasedApplication application,
            BsmUserTask task,
            Execution execution )
            throws Exception {

        // A value that cannot be read as a number is handled by Value.toLong; with the property
        // unset the threshold is 5000.
        long threshold = Value.toLong(
            System.getProperty( "bsm.openoffice.queueAfterMillis", "5000" ) );

        if ( Value.toBoolean(
            System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {

            User user = application.getUser();
            PresentResultAction action = Queue.getInstance().addTask(
                    task,
                    execution,
                    user.getId(), user.getClientId(),
                    application.getSessionId(), threshold );

            // When addTask returns an action it is performed at once; on null the user only sees a
            // message that the background task, described by task.describe(), was started.
            if ( action != null ) {
                action.perform( application );
            }
            else {
                application.bubble( Phrase.wasStarted( Loc.name( "BackgroundTask" )
                    .append( ": ", task.describe() ) ) );
            }

        }
        else {
            // Without the queue the task runs on the calling thread and its result is presented
            // directly; an exception from call propagates to the caller.
            PresentResultAction action = task.call();
            action.perform( application );
        }

    }


    /**
     * Update the caption of the QueueTasksMenuPlugin if it is visible
     * too. If not, just forget about it.
     */
    public static void updateContextView( Gui5Application application ) {
        Queue queue = Queue.getInstance();
        // Uses the same stamp check as the menu plugin's gui5 mode, so the caption is rebuilt only
        // after the queue changed since the last request.
        if ( queue.captionDirty() > application.getLastRequest() ) {
            try {
                String counterCaption = queue.getCounterCaption( application.getSessionId() );
                String caption = Loc.name( "PrintTask" ).append( " ", counterCaption ).toString( application );
                Gui5Ref ref = application.getContextView().getNodeRef( "QueueTasksMenuPlugin" );
                // A null ref means the context view has no node of that name, and nothing is sent.
                if ( ref != null ) {
                    Gui5EnabledView view = application.getView( ref, false );
                    // Setting the server-side field keeps it in line with the value added to the
                    // current transaction below.
                    view.setFieldValue( "_caption", new Value( caption ) );

                    com.cyteto.v20.gui.gui5.protocol.Value v = new com.cyteto.v20.gui.gui5.protocol.Value();
                    v.name = "_caption";
                    v.value = caption;
                    application.getCurrentTransaction().getValues().addValue( ref, v );
                }
            }
            catch ( Exception ex ) {
                // Exceptions are logged and not rethrown, so one raised here does not reach the
                // caller.
                application.log( "could not update context view caption" );
            }
        }
    }

}
