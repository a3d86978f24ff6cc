/*
 * Runs one background daemon thread that repeatedly writes memory status, a periodic cache report,
 * a thread dump and connection pool usage to separate loggers, then sleeps for a configurable
 * number of seconds until the server shuts down. Callers go through ensureStatusLoggerIsRunning,
 * which starts a new thread only when none exists or the previous one has ended. When enabled by a
 * system property, each pass also checks memory use against a percentage limit and, if it is
 * reached, clears the document pool and requests garbage collection.
 */
package com.cyteto.v20.application.management;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.LogWriter;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.lang.MemoryInfo;
import com.cyteto.v20.util.lang.MemorySize;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *
 *  Repeatedly logs memory status etc.
 *
 */
public class UsageLog {

    public final static Logger logger = BSM.getLogger( "usage" );


    /**
     *
     *  Used in order to test starting of the status logger thread.
     *
     */
    public static boolean THREAD_DISABLED = false;


    /**
     * Holds the most recently started thread, so a later call can tell whether it is still
     * running.
     */
    public static StatusLogger statusLogger;

    public static void ensureStatusLoggerIsRunning() {
        if ( !THREAD_DISABLED ) {
            // A Thread object cannot be started twice, so a thread that has finished its run (for
            // example after a shutdown) is replaced by a fresh instance rather than restarted.
            if ( statusLogger == null || !statusLogger.isAlive() ) {
                statusLogger = new StatusLogger();
                statusLogger.start();
            }
        }
    }


    /**
     *
     *  Logs memory usage periodically.
     *
     */
    static class StatusLogger extends Thread {
        

        /**
         * Two separate flags let the memory log and the connection log each get their own "System
         * started" marker once, on the first pass of each thread instance.
         */
        private boolean systemStarted = true;
        private boolean systemStartedForConnections = true;

        /**
         * Counts passes through logMemory; it is incremented after the try/catch, so a pass that
         * throws still counts.
         */
        private int counter = 0;


        StatusLogger() {
            // As a daemon thread it does not keep the JVM from exiting.
            setDaemon( true );
            setName( "bsm.threadlogger" );
        }





        @Override
        public void run() {

            // Shutdown is checked only between passes, so the thread can stay asleep for up to one
            // full interval after shutdown before it ends.
            while ( !Server.isShutDown() ) {
                logMemory();
                logConnections();
                sleep();
            }
        }


        private void logMemory() {
            try {

                Logger memoryLog = BSM.getLogger( "memory" );
                if ( systemStarted ) {
                    memoryLog.fatal( "---------- System started" );
                    systemStarted = false;
                }
                memoryLog.fatal( Server.getMemoryInfo().toString() );
                // The counter starts at 0, so the cache report is written on passes 0, 10, 20 and
                // so on; with the default 60-second interval that is about every ten minutes.
                if ( counter % 10 == 0 ) {
                    Server.getCacheInfo( new PrintWriter( new LogWriter( memoryLog ) ) );
                }

                StringWriter lout = new StringWriter();
                Logger threadLog = BSM.getLogger( "thread" );

                LogWriter logWriter = new LogWriter( threadLog );
                ThreadUtils.dumpstack( new PrintWriter( logWriter ), false, false, true );
                // Flushing here makes whatever the writer still holds reach the thread log before
                // the separator lines below.
                logWriter.flush();

                threadLog.fatal( "\n\n" );
                threadLog.fatal( "=======================================================================" );
                threadLog.fatal( "\n\n" );
                threadLog.fatal( lout.toString() );

                // The property is read on every pass, so memory checking can be switched on or off
                // while the server runs; it is off unless set to a true value.
                boolean checkMemoryLow = Value.toBoolean( System.getProperty( "bsm.status.gc.perform_if_low", "false" ) );
                if ( checkMemoryLow ) {
                    checkMemoryLow( memoryLog );
                }
            }
            catch ( Throwable ex ) {
                // Any Throwable is caught and logged, so one failing pass does not end the thread.
                BsmLogger.log( ex );
            }

            counter++;
        }


        private void logConnections() {
            try {
                Logger connectionLog = BSM.getLogger( "bsm.sql.connections" );
                if ( systemStartedForConnections ) {
                    connectionLog.fatal( "---------- System started" );
                    systemStartedForConnections = false;
                }
                connectionLog.fatal( "" );
                connectionLog.fatal( "-----------------------------------------------------------------------------------------------------" );
                ConnectionPools.getInstance().logUsage( new PrintWriter( new LogWriter( connectionLog ) ) );
            }
            catch ( Throwable ex ) {
                BsmLogger.log( ex );
            }
        }


        private void checkMemoryLow( Logger logger ) {

            // The limit is read on each check and defaults to 95 percent.
            int limitPercent = Value.toInt( System.getProperty( "bsm.status.gc.memory_full_limit_percent", "95" ) );
            MemoryInfo memoryInfo = Server.getMemoryInfo();
            // With the default limit, a reading of 96.3 percent triggers cleanup, and the message
            // below shows it truncated to 96.
            if ( memoryInfo.getPercentUsed() >= limitPercent ) {

                logger.fatal( "  Memory is low (" + (int) memoryInfo.getPercentUsed() + "% used)." );

                boolean clearDocumentPool = Value.toBoolean( System.getProperty( "bsm.status.gc.clear_document_pool", "true" ) );
                if ( clearDocumentPool ) {
                    logger.fatal( "    Will clear document pool." );
                    Server.getServer().getDocumentPool().clear();
                }

                // Defaults to three calls; a value of zero or less makes the loop run no calls.
                int numberOfGcCalls = Value.toInt( System.getProperty( "bsm.status.gc.calls", "3" ) );
                logger.fatal( "    Will perform Garbage Collection " + numberOfGcCalls + " times." );
                for ( int i=0; i<numberOfGcCalls; ++i ) {
                    System.gc();
                }
                MemorySize usedNew = new MemoryInfo( 0L ).getUsed();

                // Compares usage taken before the pool was cleared with usage measured after the
                // collections; for example 900 MB before and 600 MB after logs 300 MB freed, and
                // the result is negative if usage grew in between.
                long freedMemory = memoryInfo.getUsed().getBytes() - usedNew.getBytes();

                logger.fatal( "    Freed memory: " + new MemorySize( freedMemory ).toString() );
                logger.fatal( Server.getMemoryInfo().toString() );
            }
        }


        private void sleep() {

            int sleeptime = 60;
            try {
                // If parsing the property throws, the 60-second default set above stays in place.
                sleeptime = Value.toInt( System.getProperty( "bsm.status.log_every_seconds", "60" ) );
            }
            catch ( Exception ignore ) {}

            // Values below one second are raised to one, so a setting of 0 gives a pass every
            // second instead of a busy loop.
            if ( sleeptime < 1 ) {
                sleeptime = 1;
            }

            try {
                Thread.sleep( sleeptime * 1000 );
            }
            catch ( InterruptedException ex ) {
                // An interrupt is only logged; the loop in run carries on with the next pass.
                BsmLogger.log( ex );
            }
        }
    }


}
