/*
 * Thread-safe progress record for one unit of parallel work, either a template or a whole client,
 * shared by the queuing thread and all pool workers through synchronized methods. It counts
 * queued, finished and recalculated tasks, and once log() is called it writes progress lines to
 * the "usage" logger, optionally with profiler output.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.util.DateTime;

import org.apache.log4j.Logger;

public class RecalculationRequest {



   private long start;
   private String name;
   private String client;
   private FigureProfiler figureProfiler;

   private long total = 0;
   private long finished = 0;
   private long calculated = 0;
   /**
    * Stays false while tasks are still being queued, so finished briefly matching total mid-query
    * is not reported as the end.
    */
   private boolean log = false;



   public RecalculationRequest ( String name, String client, boolean logFigureInfo ) {
      this.start = System.currentTimeMillis ();
      this.name = name;
      this.client = client;
      if ( logFigureInfo ) {
         figureProfiler = new FigureProfiler ();
      }
   }



   public synchronized void countTasks () {
      total++;
   }



   public synchronized void calculated () {
      calculated++;
   }



   public synchronized void finishTask () {
      finished++;

      if ( log ) {
         // Without a profiler it logs every 1000th finish and the last, e.g. total 2500 logs at
         // 1000, 2000 and 2500; with a profiler it logs only the last, including profiler info.
         if ( figureProfiler == null && ( finished % 1000 == 0 || finished == total ) ) {
            Logger.getLogger ( "usage" ).info (
               getMessage ( false ) );
         }
         else if ( finished == total ) {
            Logger.getLogger ( "usage" ).info (
               getMessage ( true ) );
         }
      }
   }



   public synchronized void log () {
      this.log = true;
      // If every task finished before logging was enabled, no later finishTask will run, so the
      // end line is written here; total 0, as for a template with no documents, writes nothing.
      if ( total > 0 && finished == total ) {
         Logger.getLogger ( "usage" ).info (
            getMessage ( true ) );
      }
   }



   private String getMessage ( boolean figureInfo ) {
      long duration = ( System.currentTimeMillis () - start ) / 1000L;
      // Whole seconds split into minutes and seconds, e.g. 125 s becomes "2min 5s".
      String time = ( duration / 60L ) + "min " + ( duration % 60L ) + "s";
      String message =
         "(CLIENT: " + client + "; STARTED: " + new DateTime (start) +
         "; DURATION: " + time + ") figure recalculation " +
         name + " [finished / total / calculated]: " + finished + " / " + total + " / " +
            calculated;

      if ( figureInfo && figureProfiler != null ) {
         message += "\n" + figureProfiler.getFigureInfo () + "\n";
      }
      return message;
   }



   public FigureProfiler getFigureProfiler () {
      return figureProfiler;
   }



}
