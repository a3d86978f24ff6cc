package com.cyteto.v20.background;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.BsmTask;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Utilities for background tasks
 */
public class BackgroundUtils implements BackgroundCaptions {


    /**
     * Utility for using the background queue: Performs a task either in background queue
     * or directly depending on server configuration and parameterization.
     * If asynchronous execution is configured, the task is scheduled in a separate thread
     * and the user is supposed to wait for the task completion. If the task will need longer
     * than the user may wait, it is migrated to the background. In this case, the action
     * returns false. I asynchronous execution is not configured, the task is executed directly.
     *
     * @param application
     * @param task
     * @param execution
     * @return true = task is performed instantly, false= task still in background
     * @throws Exception
     */
    public static boolean performTask(
        WebBasedApplication application,
        BsmUserTask task,
        Execution execution ) throws Exception {

        // Read before the branch but only used when background tasks are supported; a value of
        // zero or less makes addTask return null at once, so the task always ends up in the
        // background.
        long backgroundAfterMillis = application.getBackgroundAfterMillis();
        if ( Application.getSupportBackgroundTasks() > 0 ) {
            User user = application.getUser();
            // Blocks for up to backgroundAfterMillis; a non-null result means the task finished
            // within that time and its finished entry was already removed from the session's list.
            PresentResultAction finished = Queue.getInstance()
                .addTask( task, execution, user.getId(), user.getClientId(), application.getSessionId(), backgroundAfterMillis );

            if ( finished != null ) {
                finished.perform( application );
                return true;
            }
            // The user is only told the task was started; its result stays in the queue's finished
            // list for this session until picked up.
            application.bubble( Phrase.wasStarted(
                Loc.name( "BackgroundTask" ).append( ": ", task.describe() ) ) );

            return false;

        } else {
            // Without background support the task runs in the calling thread, and any exception
            // from call propagates to the caller.
            PresentResultAction finished = task.call();
            finished.perform( application );
            return true;
        }
    }


    public static void updateContextView( Gui5Application application ) {
        Queue queue = Queue.getInstance();
        // Cheap timestamp check: the caption is rebuilt only if the queue changed since this
        // application's last request.
        if ( queue.captionDirty() > application.getLastRequest() ) {
            try {
                // Caption has the form waiting/running/finished, e.g. "3/1/2".
                String counterCaption = queue.getCounterCaption( application.getSessionId() );
                String caption = Loc.name( 2, "BackgroundTask" ).append( " ", counterCaption )
                    .toString( application );

                // Without the menu plugin in the context view nothing is updated and no error is
                // raised.
                Gui5Ref ref = application.getContextView().getNodeRef( "BackgroundTasksMenuPlugin" );
                if ( ref != null ) {
                    Gui5EnabledView view = application.getView( ref, false );
                    view.setFieldValue( "_caption", new Value( caption ) );

                    // The same caption is pushed to the client in the current transaction, since
                    // the server-side view value alone does not reach the browser.
                    com.cyteto.v20.gui.gui5.protocol.Value jsonValue = new com.cyteto.v20.gui.gui5.protocol.Value();
                    jsonValue.name = "_caption";
                    jsonValue.value = caption;
                    application.getCurrentTransaction().getValues().addValue( ref, jsonValue );
                }
            } catch ( Exception ex ) {
                // Caption failures are only logged, so a broken menu never fails the user's
                // request.
                application.log( "could not update context view caption" );
            }
        }
    }


    /**
     * Runs the task on a fresh single-thread executor and waits for it, so the caller blocks as if
     * it had called the task directly.
     */
    public static <T> T execute( BsmTask<T> task ) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit( task );
            return future.get();
        } catch ( Exception ex ) {
            // Unwraps the ExecutionException so callers see the task's own exception; a cause that
            // is an Error, not an Exception, is rethrown still wrapped.
            if ( ex instanceof ExecutionException ) {
                Throwable cause = ex.getCause();
                if ( cause != null && cause instanceof Exception ) {
                    throw (Exception) cause;
                }
            }
            throw ex;
        } finally {
            executor.shutdown();
        }
    }

}
