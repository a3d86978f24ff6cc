/*
 * Recalculates stored figures for every client when constructed: it reads tuning flags from system
 * properties, may lower the calling thread's priority, switches the Consolidator off, and walks
 * each client's datastores and their templates that have view figures. Documents are handled
 * either one by one on this thread, each in its own transaction, or queued as tasks on a shared
 * fixed-size executor, where each task borrows a per-client Application from a shared keyed pool.
 * RecalculationRequest objects track queued, finished and recalculated counts per template and per
 * client for progress logging. The executor and pool are static, built on first use and kept for
 * later runs.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.consolidator2.Consolidator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * All work happens inside the constructor; reload does nothing.
 */
public class RecalculateFiguresAction implements ServerComponent, InstantiatingComponent {



   /**
    * Built on first parallel use with that run's thread count; later runs reuse it even if the
    * configured count changes.
    */
   private static Executor executor;
   /**
    * Keyed by client id, so a task only ever borrows an Application created for its own document's
    * client.
    */
   private static GenericKeyedObjectPool<String, Application> pool;



   /**
    * With force false, the age limit comes from the configuration.
    */
   public RecalculateFiguresAction (
      ClientManager clientManager,
      FiguresConfig figuresConfig
   ) {
      this (false, clientManager, figuresConfig);
   }



   public RecalculateFiguresAction (
      boolean force,
      ClientManager clientManager,
      FiguresConfig figuresConfig
   ) {

      // Saved so the finally block can restore it; the min-priority property defaults to "1", so
      // the thread is lowered unless it is turned off.
      int priority = Thread.currentThread().getPriority ();

      if (
         Value.toBoolean ( System.getProperty (
               "bsm.loadManager.recalculateFiguresAction.minPrio.active",
               "1"
            )
         )
      ) {
         Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
      }

      // Age limit handed to Document.recalculateFigures for both the check and the recalculation.
      FigureAgeDefinition maxAge = new FigureAgeDefinition(
         figuresConfig.getRecalculateIfOlder ()
      );

      boolean recalculateReport = Value.toBoolean(
         System.getProperty ( "bsm.figures.recalculate.report", "0")
      );

      boolean sleep = Value.toBoolean (
         System.getProperty (
            "bsm.loadManager.recalculateFiguresAction.sleep.active",
            "1"
         )
      );

      boolean parallelCalculation = Value.toBoolean (
         System.getProperty (
            "bsm.figures.parallel.threads.active",
            "0"
         )
      );

      boolean logFigureInfo = Value.toBoolean (
         System.getProperty (
            "bsm.figures.parallel.threads.logFigureInfo",
            "0"
         )
      );

      // Property default "0" means one thread per available processor, e.g. 8 on an eight-core
      // machine; negative values fall back the same way.
      int threads = Value.toInt ( System.getProperty (
         "bsm.figures.parallel.threads.amount",
         "0"
      ) );
      if ( threads < 1 ) {
         threads = Runtime.getRuntime ().availableProcessors ();
      }
      // Guards against a processor count below one so the executor always gets at least one
      // thread.
      if ( threads < 1 ) {
         threads = 1;
      }

      // Forcing replaces the configured age with 0.0 for every document.
      if ( force ) {
         maxAge = new FigureAgeDefinition ( 0.0 );
      }

      // Locks the class monitor, the same one the static synchronized recalculate uses, so
      // concurrent constructions run one after another; the Consolidator stays off for the whole
      // run and is switched back on in finally even if recalculate throws.
      synchronized ( RecalculateFiguresAction.class ) {
         Consolidator.setActive ( false );

         try {

            recalculate (
               maxAge,
               clientManager,
               sleep,
               parallelCalculation,
               logFigureInfo,
               threads,
               recalculateReport
            );

         }
         finally {
            Thread.currentThread ().setPriority ( priority );
            Consolidator.setActive ( true );
         }
      }

   }



   /**
    * Counters are Value objects so recalculateClient can update them across all clients of one
    * run.
    */
   private static synchronized void recalculate (
      final FigureAgeDefinition maxAge,
      final ClientManager clientManager,
      final boolean sleep,
      final boolean parallelCalculation,
      final boolean logFigureInfo,
      final int threads,
      final boolean recalculateReport
   ) {

      final Logger logger = Logger.getLogger ( "usage" );

      final Value recalculations = new Value ( 0 );
      final Value checks = new Value ( 0 );

      logger.info ( "starting figure recalculation" );
      boolean multiClientEnabled = clientManager.getMultiClientEnabled ();
      logger.info ( "multi client " + (
            multiClientEnabled ? "enabled" : "disabled"
         )
      );

      if ( multiClientEnabled ) {
         final Collection<Client> clients = clientManager.getClients ();
         logger.info ( "number of clients: " + clients.size() );
         for ( Client client : clients ) {
            // A null result means all figure datastores of the client are initialized; otherwise
            // the client is skipped and the missing names are logged joined with ", ".
            List<String> uninitializedDatastores = client.figureDatastoresInitialized ();
            if ( uninitializedDatastores == null ) {
               recalculateClient (
                  client.getId(),
                  client.getDescription(),
                  logger,
                  maxAge,
                  checks,
                  recalculations,
                  sleep,
                  parallelCalculation,
                  logFigureInfo,
                  threads,
                  recalculateReport
               );
            }
            else {
               StringList list = new StringList ( ", " );
               list.addAll ( uninitializedDatastores );
               logger.info (
                  "could not start figure recalculation for client: " +
                  client.getId() + " " + client.getDescription ()
               );
               logger.info ( "uninitialized datastores: " + list.toString() );
            }
         }
      }
      else {
         // Without multi-client support one pass runs under client id "0" described as "Default".
         recalculateClient (
            "0",
            "Default",
            logger,
            maxAge,
            checks,
            recalculations,
            sleep,
            parallelCalculation,
            logFigureInfo,
            threads,
            recalculateReport
         );
      }

      // The counters are only maintained in sequential mode
      if ( !parallelCalculation ) {
         logger.info ( "number of checked documents: " + checks );
         logger.info ( "number of recalculated documents: " + recalculations );
         logger.info ( "finished figure recalculation" );
      }

   }



   /**
    * Uses one fresh ComponentApplication for the client; on shutdown it returns early, skipping
    * the total log and the final endTransaction.
    */
   private static void recalculateClient (
      String clientId,
      String clientDescription,
      Logger logger,
      FigureAgeDefinition maxAge,
      Value checks,
      Value recalculations,
      boolean sleep,
      boolean parallelCalculation,
      boolean logFigureInfo,
      int threads,
      boolean recalculateReport
   ) {

      logger.info( "starting client " + clientId + " " + clientDescription );

      Application application = new ComponentApplication ( clientId );

      // This first transaction is ended by the first document in sequential mode, or by the
      // endTransaction at the bottom otherwise.
      application.startTransaction ( "Recalculate Figures Daemon" );

      RecalculationRequest totalRequest = new RecalculationRequest (
         "total", clientId, logFigureInfo
      );

      // Opens every configured datastore first: a new application holds only those already used.
      for ( String name : DatastoreConfigs.getNames () ) {
         application.getDatastore ( name );
      }
      // Copied into a list so the total count is known for the "n/count" progress text.
      List<Datastore> datastores = new ArrayList<Datastore> ( application.getDatastores().getAll() );
      int datastoreCount = datastores.size ();
      int datastoreIndex = 0;
      for ( Datastore datastore : datastores ) {

         // Built for every datastore but logged only in sequential mode, just before its first
         // recalculated document, and then set to null so it appears once.
         String datastoreMessage = "figure recalculation for datastore '" +
            ( datastoreIndex + 1 ) + "/" + datastoreCount +
            " " + datastore.getName() + "'";
         datastoreIndex++;

         if ( Server.isShutDown () ) {
            logger.info ( "server is shutting down" );
            return;
         }

         int templateCount =
            datastore.getTemplateContainer ().size ( application );

         int templateIndex = 0;
         for ( DocumentTemplate template :
               Templates.getTemplates ( application, datastore.getName() )
         ) {

            if ( Server.isShutDown () ) {
               logger.info ( "server is shutting down" );
               return;
            }

            String templateMessage = "figure recalculation for template '" +
               ( templateIndex + 1 ) + "/" + templateCount +
               " " + template.getType () + "'";
            templateIndex++;

            // Templates without view figures are skipped entirely, including their progress index
            // text.
            if ( template.hasViewFigures () ) {

               if ( parallelCalculation ) {

                  // Per-template progress never gets a profiler; only the client total carries
                  // one, which tasks put into their transactions.
                  RecalculationRequest templateRequest =
                     new RecalculationRequest (
                        template.getType (), clientId, false
                   );

                  // The iterator only queues tasks, so this call returns once every document is
                  // queued while the tasks may still be running.
                  Query query = Query.create ( false, template.getType () );
                  datastore.query (
                     query,
                     new DocumentIterator (
                        threads,
                        maxAge,
                        recalculateReport,
                        templateRequest,
                        totalRequest
                     )
                  );

                  // Turns on logging only after all tasks are queued; tasks that finish earlier
                  // are counted but not logged, and log() writes the end line if all are done.
                  templateRequest.log ();

               }
               else {

                  Query query = Query.create ( false, template.getType () );
                  // Sequential mode loads the whole result collection through the client's
                  // application.
                  CollectionDocument coll = application.perform ( query, datastore );

                  int documentCount = coll.getDocumentCount ();
                  int documentIndex = 0;
                  for ( Document document : coll ) {

                     // Ending and restarting before each document gives every document its own
                     // transaction; on the first pass this closes the daemon transaction started
                     // above.
                     application.endTransaction();
                     application.startTransaction();

                     try {

                        boolean recalculate = false;

                        // Counted before the shutdown check, so a document reached during shutdown
                        // still counts as checked.
                        checks.setValue (checks.intValue () + 1);

                        if ( Server.isShutDown() ) {
                           logger.info( "server is shutting down" );
                           return;
                        }

                        // Waits 5 ms per load percent, e.g. average load 0.4 gives i = 40 and a
                        // 200 ms pause; a negative product means no pause.
                        if ( sleep ) {
                           int i = (int)(
                               100.0f * LoadManager.instance.getAverageLoad()
                            );
                           Thread.sleep ( i < 0 ? 0 : i * 5 );
                        }

                        // A false result from this checking call (last flag false) marks the
                        // document for recalculation with the last flag true below.
                        if ( !document.recalculateFigures ( maxAge, false, false ) ) {
                           recalculate = true;
                        }

                        if ( recalculate ) {

                           if ( datastoreMessage != null ) {
                              logger.info( datastoreMessage );
                              datastoreMessage = null;
                           }

                           if ( templateMessage != null ) {
                              logger.info( templateMessage );
                              templateMessage = null;
                           }

                           if ( Server.isShutDown() ) {
                              logger.info( "server is shutting down" );
                              return;
                           }

                           if ( sleep ) {
                              int i = (int)(
                                 100.0f * LoadManager.instance.getAverageLoad()
                              );
                              Thread.sleep( i < 0 ? 0 : i * 5 );
                           }

                           // Load is re-checked and a second pause taken right before the actual
                           // recalculation.
                           document.recalculateFigures ( maxAge, false, true );

                           logger.info ( "figure recalculation for document " +
                              ( documentIndex + 1 ) + "/" + documentCount +
                              " '" + document + "'"
                           );

                           recalculations.setValue (
                              recalculations.intValue () + 1
                           );

                        }

                        // Not reached when an exception is thrown, so a failed document does not
                        // advance the displayed position.
                        documentIndex++;

                     }
                     catch (Throwable ex) {

                        // Catching Throwable, including an InterruptedException from sleep, logs
                        // the document and carries on with the next one.
                        BsmLogger.logger.fatal(
                           "Error while recalculating figures for document '" +
                           document + "'", ex
                        );

                     }

                  }

               }

            }

         }

      }

      // In parallel mode this enables the client total's logging, writing the end line now if all
      // tasks already finished; in sequential mode no tasks were counted, so nothing is logged.
      totalRequest.log ();

      // Closes the transaction of the last document, or the daemon transaction if none was
      // processed.
      application.endTransaction();

      if ( !parallelCalculation ) {
         logger.info( "finished client " + clientId + " " + clientDescription );
      }

   }



   @Override
   public void reload() {
   }



   /**
    * Core and maximum size are both threads and the deque is unbounded, so at most that many
    * workers run and extra tasks wait in the queue; core threads are not timed out, so the
    * keep-alive value has no effect here.
    */
   private static Executor getExecutor( final int threads ) {

      if ( executor == null ) {

         int corePoolSize = threads;
         int maximumPoolSize = threads;
         long keepAliveTime = 60;
         TimeUnit unit = TimeUnit.SECONDS;
         BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
         executor = new ThreadPoolExecutor ( corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue );

      }
      return executor;

   }



   /**
    * Uses the pool's default limits; the factory creates a ComponentApplication for the client
    * key, its other lifecycle hooks do nothing and validation always succeeds.
    */
   private static GenericKeyedObjectPool<String, Application> getApplicationPool() {

      if ( pool == null ) {

         KeyedPoolableObjectFactory<String, Application> factory =
               new KeyedPoolableObjectFactory<String, Application>() {
            @Override
            public void activateObject( String key, Application obj ) throws Exception {
            }

            @Override
            public void destroyObject( String key, Application obj ) throws Exception {
            }

            @Override
            public Application makeObject( String key ) throws Exception {
               return new ComponentApplication ( key );
            }

            @Override
            public void passivateObject( String key, Application obj ) throws Exception {
            }

            @Override
            public boolean validateObject( String key, Application obj ) {
               return true;
            }
         };

         pool = new GenericKeyedObjectPool<String, Application> ( factory );

      }

      return pool;

   }



   /**
    * Turns each document returned by the query into a RecalculateFiguresTask on the shared
    * executor.
    */
   private static class DocumentIterator implements QueryIterator {

      private int threads;
      private FigureAgeDefinition maxAge;
      private boolean recalculateReport;
      private RecalculationRequest templateRequest;
      private RecalculationRequest totalRequest;

      public DocumentIterator(
         int threads,
         FigureAgeDefinition maxAge,
         boolean recalculateReport,
         RecalculationRequest templateRequest,
         RecalculationRequest totalRequest
      ) {
         this.threads = threads;
         this.maxAge = maxAge;
         this.recalculateReport = recalculateReport;
         this.templateRequest = templateRequest;
         this.totalRequest = totalRequest;
      }

      @Override
      public boolean iterate (
         Document document,
         boolean useAccessControl
      ) {

         // Counted before submission so a task can never finish before it is counted; since
         // finished may still catch up with total mid-query, logging stays off until the query is
         // done.
         templateRequest.countTasks ();
         totalRequest.countTasks ();

         // Tasks get a link rather than the document and load it again in their own pooled
         // application.
         DocumentLink link = document.createDocumentLink ().unlink ();

         RecalculateFiguresTask task = new RecalculateFiguresTask (
            getApplicationPool(),
            document.getClientId(),
            link,
            maxAge,
            recalculateReport,
            templateRequest,
            totalRequest
         );
         getExecutor ( threads ).execute(task);
         return true;
      }

   }

}
