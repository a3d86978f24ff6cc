/*
 * Runs user tasks one at a time on a single daemon worker thread, in priority order. addTask wraps
 * a task in a QueueEntry, offers it to a priority queue and may wait on that entry's monitor for a
 * bounded time. The worker takes entries, runs each inside a transaction for the task's user, then
 * moves it from the running list into a per-session finished list and wakes any waiter. Each
 * change to these collections updates the captionDirty timestamp so callers can decide whether to
 * redraw the counter caption. getInstance creates the shared instance lazily, and the stop methods
 * replace it with a new thread that inherits the finished lists.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class Queue extends Thread implements ReloadHook {

    /**
     * Created by getInstance and replaced by stopCurrentTask and stopAllTasks.
     */
    private static Queue instance;

    /**
     * Gives each entry a rising number so that entries of equal priority run in the order they
     * were added.
     */
    private AtomicLong sequence = new AtomicLong();

    /**
     * When true, tasks run without a user lookup or transaction.
     */
    public static boolean testmode = false;

    /**
     * Entries currently running; every access locks the list itself.
     */
    private List<QueueEntry> working = new ArrayList<>();

    /**
     * Ordered by QueueEntry.compareTo: higher priority first, then lower sequence.
     */
    private PriorityBlockingQueue<QueueEntry> queue = new PriorityBlockingQueue<>();

    /**
     * Finished entries grouped by session id; changes lock the map itself, and a session's list is
     * dropped once removeFinishedTask empties it.
     */
    private Map<String,List<QueueEntry>> finishedTasks = new HashMap<>();

    /**
     * Time of the last change to waiting, running or finished entries;
     * BackgroundUtils.updateContextView compares it with the last request time.
     */
    private long captionDirty = System.currentTimeMillis();

    private LocalTime localTime;


    public Queue( LocalTime localTime ) {
        this.localTime = localTime;
        // As a daemon thread it does not keep the JVM running at exit.
        setDaemon( true );
        setPriority( Application.getBackgroundPriority() );
        // The worker starts in the constructor, so each new Queue begins taking entries at once.
        start();
    }


    @Override
    public void run() {
        while ( !Server.isShutDown() ) {
            QueueEntry entry = null;
            try {
                // Blocks until an entry is available; an interrupt leaves entry null and the loop
                // checks for shutdown again.
                entry = queue.take();
            } catch ( InterruptedException ex ) {
            }
            if ( entry != null ) {
                // The waiting count shown in the caption has just dropped.
                captionDirty = System.currentTimeMillis();
                performTask( entry );
            }
        }
    }


    /**
     * Runs one entry; whether it succeeds, fails or is skipped, the finally block records it as
     * finished and wakes any caller waiting in addTask.
     */
    private void performTask( QueueEntry entry ) {
        try {
            synchronized ( working ) {
                working.add( entry );
            }
            // Besides the lookup, this sets the worker thread to the entry's priority when the
            // user is found.
            UserApplication userApplication = getUserApplication( entry );
            entry.starting();

            // Outside test mode, an entry whose user is not found is not run, but it still lands
            // in the finished list with no result action.
            if ( testmode || userApplication != null ) {
                if ( userApplication != null ) {
                    userApplication.startTransaction( "Background Task " + entry.task.describe() );
                }
                long transactionTime = System.currentTimeMillis();
                if ( Server.hasStarted() && Server.getServer().debug() > 0 ) {
                    Server.getServer().log( 1, "Start transaction (background task): " + entry.task.describe() );
                }

                try {
                    // The task runs on its own single-thread executor while this worker waits; if
                    // it throws, no result action is stored and the error is logged below.
                    PresentResultAction presentResult = BackgroundUtils.execute( entry.task );
                    entry.setPresentResultAction( presentResult );
                } finally {
                    if ( userApplication != null ) {
                        userApplication.endTransaction();
                    }
                }
                if ( Server.hasStarted() && Server.getServer().debug() > 0 ) {
                    // For example, 90500 ms is logged as 90.5 s and 1.51 min.
                    long ttime = System.currentTimeMillis() - transactionTime;
                    Server.getServer().log( 1, "Transaction time (background task): " + entry.task.describe() + " "
                        + ttime + " ms = " + Value.round( ttime / 1000.0, 2 ) + " s = "
                        + Value.round( ttime / 60000.0, 2 ) + " min" );
                }
            }
        } catch ( Exception ex ) {
            BsmLogger.logger.fatal( "Error in background action", ex );
        } finally {
            entry.finished();
            // Undoes the per-entry priority set in getUserApplication before the next entry runs.
            Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
            synchronized ( working ) {
                working.remove( entry );
            }
            List<QueueEntry> entries = null;
            synchronized ( finishedTasks ) {
                entries = finishedTasks.get( entry.sessionId );
                if ( entries == null ) {
                    entries = new ArrayList<>();
                    finishedTasks.put( entry.sessionId, entries );
                }
                // The flag is set before the entry's monitor is notified, so addTask either sees
                // it already set or is woken by the notify.
                entry.finished = true;
                entries.add( entry );
                // Set whenever an entry is added, since the caption shows the count.
                captionDirty = System.currentTimeMillis();
            }
            synchronized ( entry ) {
                // Wakes a caller blocked in addTask on this entry; notifyAll needs the entry's
                // monitor, hence the lock.
                entry.notifyAll();
            }
            entry = null;
        }
    }


    /**
     * Returns a new UserApplication for the entry's client and user id, or null in test mode or
     * when the user is not found.
     */
    private UserApplication getUserApplication( QueueEntry entry ) {
        if ( testmode ) {
            return null;
        }
        AccessManager accessManager = AccessManager.getInstance();
        User user = accessManager.getUserById( entry.clientId, entry.userId );
        if ( user != null ) {
            Thread.currentThread().setPriority( entry.execution.priority.getJavaPriority() );
            return new UserApplication( user );
        } else {
            BsmLogger.logger.fatal( "User " + entry.clientId + ":" + entry.userId + " not found for background task" );
            return null;
        }
    }


    /**
     * Adds a task to the queue and waits for a given amount of time.
     * If the task does not finish before the time elapses, the call returns null.
     * However, the execution of the task is continued in background and the finished task 
     * action can be performed in a background state.
     * 
     * @param task
     * @param backgroundAfterMillis time the call will wait at most; if not positive, the call returns null at once
     * @return Finish Action or null if the task took more than backgroundAfterMillis to finish and is now in the background
     */
    public PresentResultAction addTask(
        BsmUserTask task,
        Execution execution,
        Integer userId, 
        String clientId,
        String sessionId, 
        long backgroundAfterMillis ) { 

        // The constructor stamps the scheduled time from localTime.
        QueueEntry entry = new QueueEntry( localTime );
        entry.task = task;
        entry.userId = userId;
        entry.clientId = clientId;
        entry.execution = execution;
        entry.sessionId = sessionId;
        entry.seqeuence = sequence.incrementAndGet();
        // The queue is unbounded, so offer adds the entry without blocking.
        queue.offer( entry );
        captionDirty = System.currentTimeMillis();
        // With no wait the caller always gets null and the result stays in the session's finished
        // list.
        if ( backgroundAfterMillis <= 0 ) {
        	return null;
        }
        try {
            // Checking the flag while holding the entry's monitor means a finish that happened
            // earlier is seen here, and one that comes later can only notify once wait has
            // released the monitor.
            synchronized ( entry ) {
                if ( !entry.finished ) {
                    // The wait can end by notify, by timeout or spuriously; the flag below decides
                    // which case applies.
                    entry.wait( backgroundAfterMillis );
                }
            }
        } catch ( InterruptedException ex ) {
            ex.printStackTrace();
        }
        if ( entry.finished ) {
            // The caller presents the result right away, so the entry must not also stay listed
            // for the session.
            removeFinishedTask( sessionId, task );
        }
        // Null when the wait ended before the task finished, or when it finished without a result
        // action.
        return entry.getPresentResultAction();
    }


    /**
     * Synchronized so that concurrent first calls create only one worker thread.
     */
    public static synchronized Queue getInstance() {
        if ( instance == null ) {
            instance = new Queue( Server.getServer().getLocalTime() );
        }

        return instance;
    }


    /**
     * Copies the session's entries under the lock so the caller can iterate without holding it.
     */
    public Iterable<QueueEntry> getFinishedTasks( String sessionId ) {
        List<QueueEntry> result = new ArrayList<>();
        synchronized ( finishedTasks ) {
            for ( QueueEntry entry : J.iterable( finishedTasks.get( sessionId ) ) ) {
                result.add( entry );
            }
        }
        return result;
    }


    /**
     * A snapshot in no particular order, since the iterator of PriorityBlockingQueue does not
     * follow priority order.
     */
    public Iterable<QueueEntry> getWaitingTasks() {
        List<QueueEntry> result = new ArrayList<>();
        synchronized ( queue ) {
            for ( QueueEntry entry : queue ) {
                result.add( entry );
            }
        }
        return result;
    }


    public Iterable<QueueEntry> getRunningTasks() {
        List<QueueEntry> result;
        synchronized ( working ) {
            result = new ArrayList<>( working );
        }
        return result;
    }


    /**
     * Matches by task identity and removes only the first match; the session key goes once its
     * list is empty, so hasFinishedTasks then reports false.
     */
    public void removeFinishedTask( String sessionId, BsmUserTask task ) {
        synchronized ( finishedTasks ) {
            List<QueueEntry> foundEntries = finishedTasks.get( sessionId );
            if ( foundEntries != null ) {
                for ( int i = 0; i < foundEntries.size(); i++ ) {
                    QueueEntry entry = foundEntries.get( i );
                    if ( entry.task == task ) {
                        foundEntries.remove( i );
                        if ( foundEntries.size() == 0 ) {
                            finishedTasks.remove( sessionId );
                        }
                        return;
                    }
                }
            }
        }
    }


    /**
     * Sums finished entries over all sessions.
     */
    public int countFinishedTasks() {
        int count = 0;
        for ( List<QueueEntry> entries : finishedTasks.values() ) {
            count += entries.size();
        }
        return count;
    }


    /**
     * Counts waiting entries only, not the one running.
     */
    public int countUnfinishedTasks() {
        return queue.size();
    }


    public void removeFinishedTasks( String sessionId ) {
        synchronized ( finishedTasks ) {
            finishedTasks.remove( sessionId );
            captionDirty = System.currentTimeMillis();
        }
    }


    public void removeAllFinishedTask() {
        synchronized ( finishedTasks ) {
            finishedTasks.clear();
            captionDirty = System.currentTimeMillis();
        }
    }


    public boolean hasFinishedTasks( String sessionId ) {
        return !J.isEmpty( finishedTasks.get( sessionId ) );
    }


    public static void resetPriority() {
        if ( instance != null ) {
            instance.setPriority( Application.getBackgroundPriority() );
        }
    }


    public long captionDirty() {
        return captionDirty;
    }


    /**
     * Waiting, running and this session's finished counts; for example 2 waiting, 1 running and 3
     * finished give "2/1/3".
     */
    public String getCounterCaption( String sessionId ) {
        List<QueueEntry> finished = finishedTasks.get( sessionId );

        return queue.size() + "/" + working.size() + "/" + ( finished == null ? 0 : finished.size() );
    }


    /**
     * Counts sessions that have finished entries, not the entries themselves.
     */
    public int getTotalFinishedTasks() {
        return finishedTasks.size();
    }


    /**
     * Stops the worker thread and starts a new Queue that receives the waiting entries and the
     * finished lists; the running list is not carried over.
     */
    public void stopCurrentTask() {
        PriorityBlockingQueue<QueueEntry> queue = instance.queue;
        Map<String,List<QueueEntry>> finishedTasks = instance.finishedTasks;

        try {
            instance.stop();
        } catch ( Exception ex ) {
            BsmLogger.logger.fatal( "Could not stop background worker", ex );
        }
        instance = new Queue( localTime );
        queue.drainTo( instance.queue );
        instance.finishedTasks.putAll( finishedTasks );
    }


    /**
     * As stopCurrentTask, but only the finished lists carry over, so waiting entries are dropped.
     */
    public void stopAllTasks() {
        Map<String,List<QueueEntry>> finishedTasks = instance.finishedTasks;

        try {
            instance.stop();
        } catch ( Exception ex ) {
        }
        instance = new Queue( localTime );
        instance.finishedTasks.putAll( finishedTasks );
    }


    @Override
    public void reload() {
    }


    @Override
    public String getUniqueId() {
        return getClass().getSimpleName();
    }


    @Override
    public int compareTo( ReloadHook o ) {
        return Integer.MAX_VALUE; // runs last
    }


}
