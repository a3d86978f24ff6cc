/*
 * Runs background tasks on one daemon worker thread that takes QueueEntry items from a priority
 * blocking queue, most urgent first and oldest first within a level. The worker runs each task
 * inside a user transaction. addTask enqueues a task and can block its caller for a bounded time
 * waiting for the result. While a task runs, its entry sits in working. Afterwards the entry moves
 * into finishedTasks under its session id, and waiters are woken through the entry's monitor.
 * captionDirty records the time of the last change, and the stop methods replace the static
 * instance with a fresh worker that takes over the entries.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.background.BackgroundUtils;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
   One background queue for everything.
  */
public class Queue extends Thread implements ReloadHook {
    

   /**
    * This field is created lazily by getInstance under the class lock and replaced by the stop
    * methods.
    */
   private static Queue instance;

   /**
    * Source of ids, where the first task gets 1. The ids break priority ties in arrival order and
    * are what changeTaskPriority looks up.
    */
   private AtomicLong sequence = new AtomicLong();

   /**
    * When true, tasks run without a user lookup or a transaction.
    */
   public static boolean testmode = false;

   /**
    * Locked on itself wherever the worker adds or removes entries and where getRunningTasks copies
    * it.
    */
   private List<QueueEntry> working = new ArrayList<QueueEntry>();
	 
   /**
    * Ordered by QueueEntry.compareTo. take blocks the worker until an entry arrives.
    */
   private PriorityBlockingQueue<QueueEntry> queue = new PriorityBlockingQueue<QueueEntry>();
	
   /**
    * Finished entries grouped by session id. Updates lock on this map.
    */
   private Map<String, List<QueueEntry>> finishedTasks = new HashMap<String, List<QueueEntry>>();

   /**
    * Millisecond time of the last change to the waiting, running or finished state. It is read
    * through captionDirty().
    */
   private long captionDirty = System.currentTimeMillis();

   private LocalTime localTime;
	
   /**
    * The constructor starts the thread, so building a Queue also launches its worker. Daemon
    * status keeps the worker from holding the JVM open.
    */
   public Queue( LocalTime localTime ) {
	   
      this.localTime = localTime;

      setDaemon( true );
      setPriority( Application.getBackgroundPriority() );
      start();
		
   }
	
   public void run() {
	   
      // An interrupt during take leaves entry null, and the loop goes back to checking for
      // shutdown.
      while( !Server.isShutDown() ) {
			
         QueueEntry entry = null;
	      try {
            entry = queue.take();
         } catch( InterruptedException e ) {
         }
			
         if( entry != null ) {
            captionDirty = System.currentTimeMillis();
            performTask( entry );
         }
			
      }
	
   }
	
   /**
    * The order of steps is: register as running, resolve the user (which may raise thread
    * priority), stamp the start time, and run the task. The finally block then stamps the finish
    * time, restores the background priority, moves the entry from working into finishedTasks and
    * wakes waiters. Because that block also runs after a failure, a failed task still ends up
    * finished, with no result action.
    */
   private void performTask( QueueEntry entry ) {
	   
      try {
			
         synchronized( working ) {
            working.add( entry );
         }
			
         UserApplication userApplication = getUserApplication( entry );
         entry.starting();
			
         // Outside test mode, an unknown user means the task is skipped, but it is still recorded
         // as finished.
         if( testmode || userApplication != null ) {
				
            if( userApplication != null ) {
               userApplication.startTransaction( "Background Task " + entry.task.describe() );
            }
				
            long transactionTime = System.currentTimeMillis();
            if( Server.hasStarted() && Server.getServer().debug() > 0 ) {
               Server.getServer().log( 1, "Start transaction (background task): " + entry.task.describe() );
            }
				
            // endTransaction sits in finally, so a throwing task still closes its transaction
            // before the outer catch logs the error.
            try {
               PresentResultAction presentResult = BackgroundUtils.execute( entry.task );
               entry.setPresentResultAction( presentResult );
            } finally {
               if( userApplication != null ) {
                  userApplication.endTransaction();
               }
            }
				
            if( Server.hasStarted() && Server.getServer().debug() > 0 ) {
               // For example, 90000 ms is logged as 90 s and 1.5 min.
               long ttime = System.currentTimeMillis() - transactionTime; 
               Server.getServer().log( 1, "Transaction time (background task): " + entry.task.describe() + " " + ttime + " ms = " + Value.round( ttime / 1000d, 2 ) + " s = " + Value.round( ttime / 60000d, 2 ) + " min" );
            }
				
         }
			
      } catch( Exception ex ) {
			
         BsmLogger.logger.fatal( "Error in background action", ex );
			
      } finally {
			
         entry.finished();
         // Undoes the per-task priority that getUserApplication set, before the next entry runs.
         Thread.currentThread().setPriority( Application.getBackgroundPriority() );
			
         synchronized( working ) {
            working.remove( entry );
         }
			
         List<QueueEntry> entries = null;
         synchronized( finishedTasks ) {

            entries = finishedTasks.get( entry.sessionId );
            // The first finished entry for a session creates that session's list.
            if( entries == null ) {

               entries = new ArrayList<QueueEntry>();
               finishedTasks.put( entry.sessionId, entries );
            }

            // Set before the notify below, so a caller woken in addTask sees true.
            entry.finished = true;
            entries.add( entry );
            captionDirty = System.currentTimeMillis();
         }
			
         // Wakes a caller blocked in addTask on this entry.
         synchronized( entry ) {
            entry.notifyAll();
         }
			
         entry = null;
			
      }
	
   }
	
   /**
    * Returns null in test mode or when the client and user pair is unknown, which is logged. For a
    * known user the worker's priority is switched to the entry's level, so HIGH gives 7.
    */
   private UserApplication getUserApplication( QueueEntry entry ) {
	   
      if( testmode ) {
         return( null );
      }
		
      AccessManager accessManager = AccessManager.getInstance();
      User user = accessManager.getUserById( entry.clientId, entry.userId );
		
      if( user != null ) {
			
         Thread.currentThread().setPriority( entry.execution.priority.getJavaPriority() );
         return( new UserApplication( user ) );

      } else {
         BsmLogger.logger.fatal( "User " + entry.clientId + ":" + entry.userId + " not found for background task" );
      }
		
      return( null );
      
   }
	
   /**
    * With backgroundAfterMillis of zero or less, the method returns null at once. Otherwise it
    * blocks for up to that many milliseconds. If the task finished in time, it is removed from the
    * session's finished list and its result action is returned. If not, the result action set by
    * then is returned, and the task stays queued or running.
    */
   public PresentResultAction addTask( BsmUserTask task, Execution execution, Integer userId, String clientId, String sessionId, long backgroundAfterMillis ) {
	   
      QueueEntry entry = new QueueEntry( localTime );
      entry.task = task;
      entry.userId = userId;
      entry.clientId = clientId;
      entry.execution = execution;
      entry.sessionId = sessionId;
      // The increment is atomic, so concurrent callers get distinct ids.
      entry.seqeuence = sequence.incrementAndGet();
		
      task.unlink();
		
      queue.offer( entry );
		
      captionDirty = System.currentTimeMillis();
		
      if( backgroundAfterMillis <= 0 ) {
         return( null );
      }
		
      try {
         synchronized( entry ) {
            // A task that finished before this point is not waited for; finished is checked
            // afterwards as well.
            if( !entry.finished ) {
               entry.wait( backgroundAfterMillis );
            }
         }
      } catch( InterruptedException ex ) {
         ex.printStackTrace();
      }
		
      if( entry.finished ) {
         // The finished entry is found by task identity within the session's list.
         removeFinishedTask( sessionId, task );
      }
		
      return( entry.getPresentResultAction() );
   }
	
   /**
    * Lazy creation under the class lock, so concurrent first calls share one worker thread.
    */
   public static synchronized Queue getInstance() {
	   
      if( instance == null ) {
         instance = new Queue( Server.getServer().getLocalTime() );
      }
		
      return( instance );
   }
	
   /**
    * Returns a copy taken under the lock, so callers can iterate it while the worker adds entries.
    */
   public Iterable<QueueEntry> getFinishedTasks( String sessionId ) {
	   
      List<QueueEntry> result = new ArrayList<QueueEntry>();
		
      synchronized( finishedTasks ) {
         for( QueueEntry entry : J.iterable( finishedTasks.get( sessionId ) ) ) {
            result.add( entry );
         }
      }
		
      return( result );
   }
	
   public Iterable<QueueEntry> getWaitingTasks() {
	   
      List<QueueEntry> result = new ArrayList<QueueEntry>();
      // The copy follows the queue iterator's order, which is not priority order. Holding the
      // queue lock keeps changeTaskPriority from re-inserting an entry meanwhile.
      synchronized( queue ) {
         for( QueueEntry entry : queue ) {
            result.add( entry );
         }
      }
		
      return( result );
   }
	
   public Iterable<QueueEntry> getRunningTasks() {
	   
      List<QueueEntry> result;
      synchronized( working ) {
         // Copied under the lock the worker uses for add and remove.
         result = new ArrayList<QueueEntry>( working );
      }
      return( result );
   }
	
   /**
    * Removes only the first entry whose task is the same object. The session key is dropped once
    * its list is empty, which keeps getTotalFinishedTasks counting only sessions that hold
    * results.
    */
   public void removeFinishedTask( String sessionId, BsmUserTask task ) {
	   
      synchronized( finishedTasks ) {

         List<QueueEntry> foundEntries = finishedTasks.get( sessionId );
         if( foundEntries == null ) {
            return;
         }
		
         for( int i = 0; i < foundEntries.size(); i++ ) {
            QueueEntry entry = foundEntries.get( i );
            if( entry.task == task ) {
				
               foundEntries.remove( i );
				
               if( foundEntries.size() == 0 ) {
                  finishedTasks.remove( sessionId );
               }
				
               break;
            }
         }
      }
   }
	
    public int countFinishedTasks() {
	    
        int count = 0;
        // Sums entries over all sessions, so lists of 2 and 3 give 5.
        for( List<QueueEntry> entries : finishedTasks.values() ) {
            count += entries.size();
        }
		
        return( count );
    }
	
    public int countUnfinishedTasks() {
       // Counts waiting entries only, since a running entry has already been taken off the queue.
       return( queue.size() );
    }
	
    public void removeFinishedTasks( String sessionId ) {
	    
       synchronized( finishedTasks ) {

          finishedTasks.remove( sessionId );

          captionDirty = System.currentTimeMillis();
       }
    }
	
    public void removeAllFinishedTask() {
	    
       synchronized( finishedTasks ) {

          finishedTasks.clear();

          captionDirty = System.currentTimeMillis();
       }
    }
	
    public boolean hasFinishedTasks( String sessionId ) {
       return( !J.isEmpty( finishedTasks.get( sessionId ) ) );
    }

    public static void resetPriority() {
	    
       if( instance != null ) {
          // Applies the current background priority to the worker, if one exists.
          instance.setPriority( Application.getBackgroundPriority() );
       }
    }

    public long captionDirty() {
       return( captionDirty );
    }

    public String getCounterCaption( String sessionId ) {
	    
       List<QueueEntry> finished = finishedTasks.get( sessionId );
       // The caption is waiting/finished for the session. For example, three waiting tasks and
       // none finished give "3/0".
       return( queue.size() + "/" + ( finished == null ? 0 : finished.size() ) );
    }

    public int getTotalFinishedTasks() {
       // Counts sessions that have a list, not entries.
       return( finishedTasks.size() );
    }

    /**
     * Finds the waiting entry whose sequence equals id and moves the named level one step: up goes
     * toward VERY_HIGH, a lower ordinal. For example, "LOW" with up gives 3-1=2, which is
     * STANDARD. The method returns false when no waiting entry has the id or the step leaves the
     * range, as with "VERY_HIGH" and up, which gives -1.
     */
    public boolean changeTaskPriority( long id, String priority, boolean up ) {

       synchronized( queue ) {

          Iterator<QueueEntry> iterator = queue.iterator();
          while( iterator.hasNext() ) {

             QueueEntry entry = iterator.next();
             if( entry.seqeuence != id ) {
                continue;
             }

             // The starting level comes from the argument, not from the entry. valueOf throws
             // IllegalArgumentException for a name that is not a constant.
             int prio = Priority.valueOf( priority ).ordinal();
             if( up ) {
                prio--;
             } else {
                prio++;
             }

             if( prio < Priority.VERY_HIGH.ordinal() || prio > Priority.VERY_LOW.ordinal() ) {
                return( false );
             }

             if( prio == Priority.VERY_HIGH.ordinal() ) {
                entry.execution.priority = Priority.VERY_HIGH;
             } else if( prio == Priority.HIGH.ordinal() ) {
                entry.execution.priority = Priority.HIGH;
             } else if( prio == Priority.STANDARD.ordinal() ) {
                entry.execution.priority = Priority.STANDARD;
             } else if( prio == Priority.LOW.ordinal() ) {
                entry.execution.priority = Priority.LOW;
             } else if( prio == Priority.VERY_LOW.ordinal() ) {
                entry.execution.priority = Priority.VERY_LOW;
             }

             // re-insert so the queue sorts the entry by its new priority
             if( queue.remove( entry ) ) {
                queue.offer( entry );
             }
             return( true );
          }

          return( false );
       }
    }

    /**
       Stops the worker thread and starts a new one, keeping waiting and finished tasks.
      */
    public void stopCurrentTask() {

       // The old instance's collections are captured before the instance is replaced.
       PriorityBlockingQueue<QueueEntry> queue = instance.queue;
       Map<String, List<QueueEntry>> finishedTasks = instance.finishedTasks;
       try {
          // A failure to stop is logged, and the replacement goes ahead anyway.
          instance.stop();
       } catch( Exception e ) {
          BsmLogger.logger.fatal( "Could not stop background worker", e );
       }

       // The new Queue starts its own worker at once, which blocks on its empty queue until the
       // drain fills it.
       instance = new Queue( localTime );
       // Drained, so a worker that could not be stopped does not run the entries as well.
       queue.drainTo( instance.queue );
       // putAll copies the map entries, so each session's list object is shared with the old map.
       instance.finishedTasks.putAll( finishedTasks );
    }

    /**
       Stops the worker thread and starts a new one, keeping only finished tasks.
      */
    public void stopAllTasks() {

       // Only finished entries move over. Waiting entries stay in the old queue, and any failure
       // to stop is ignored.
       Map<String, List<QueueEntry>> finishedTasks = instance.finishedTasks;
       try {
          instance.stop();
       } catch( Exception e ) {
       }

       instance = new Queue( localTime );
       instance.finishedTasks.putAll( finishedTasks );
    }

    @Override
    public void reload() {
    }

    @Override
    public String getUniqueId() {
       // The simple class name, which is "Queue" for this class itself.
       return( getClass().getSimpleName() );
    }

    @Override
    public int compareTo( ReloadHook o ) {
       // Positive for any argument.
       return( Integer.MAX_VALUE );
    }
}
