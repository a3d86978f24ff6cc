/*
 * Runs one document's recalculation on a pool thread: it borrows the client's Application, opens a
 * transaction, loads the document from its link, checks its figures and recalculates them if the
 * check fails, counting the result on both the template and the client-total requests. The finally
 * block always records the task as finished, then ends the transaction and returns the application
 * to the pool, or invalidates it when ending the transaction failed.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.figures.FigureAgeDefinition;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class RecalculateFiguresTask implements Runnable {



   private GenericKeyedObjectPool<String, Application> pool;
   private DocumentLink link;
   private FigureAgeDefinition maxAge;
   private boolean recalculateReport;
   private RecalculationRequest templateRequest;
   private RecalculationRequest totalRequest;
   private String client;



   public RecalculateFiguresTask (
      GenericKeyedObjectPool<String, Application> pool,
      String client,
      DocumentLink link,
      FigureAgeDefinition maxAge,
      boolean recalculateReport,
      RecalculationRequest templateRequest,
      RecalculationRequest totalRequest
   ) {
      this.pool = pool;
      this.client = client;
      this.link = link;
      this.maxAge = maxAge;
      this.recalculateReport = recalculateReport;
      this.templateRequest = templateRequest;
      this.totalRequest = totalRequest;
   }



   @Override
   public void run () {


      Application application = null;

      try {

         application = pool.borrowObject ( client );
         application.startTransaction ();

         // Only the client-total request can carry a profiler; it is placed in the transaction
         // under "bsm.FigureProfiler" for the recalculation to use.
         if ( totalRequest.getFigureProfiler () != null ) {
            application.currentTransaction ().put (
               "bsm.FigureProfiler",
               totalRequest.getFigureProfiler ()
            );
         }

         boolean recalculate = false;
         Document document = application.load ( link );

         // Returning here still runs the finally block, so the task counts as finished.
         if ( Server.isShutDown () ) return;

         // Same check-then-recalculate pattern as sequential mode, but passing the
         // recalculateReport flag as well.
         if (
            !document.recalculateFigures ( maxAge, false, false,
                                           recalculateReport )
         ) {
            recalculate = true;
         }

         if ( recalculate ) {

            if ( Server.isShutDown () ) return;
            document.recalculateFigures ( maxAge, false, true,
                                          recalculateReport );

            // Counted only when a recalculation actually ran.
            templateRequest.calculated ();
            totalRequest.calculated ();

         }

      }
      catch ( Exception ex ) {
         BsmLogger.log ( "Error while recalculating figures for '" + link + "'", ex );
      }
      finally {
         // Counted before the transaction ends so progress stays correct even if borrowing
         // failed or endTransaction throws.
         try {
            templateRequest.finishTask ();
            totalRequest.finishTask ();
         }
         catch (Exception ex ) {
            BsmLogger.log ( ex );
         }

         // If borrowing failed there is nothing to return.
         if ( application != null ) {

            // The application is discarded only when endTransaction itself failed; if returning it
            // fails after a clean end, the error is just logged.
            boolean ended = false;
            try {
               application.endTransaction ();
               ended = true;
               pool.returnObject ( client, application );
            }
            catch (Exception ex ) {
               BsmLogger.log ( ex );
               if ( !ended ) {
                  try {
                     pool.invalidateObject ( client, application );
                  }
                  catch (Exception e ) {
                     BsmLogger.log ( e );
                  }
               }
            }

         }
      }

   }



}
