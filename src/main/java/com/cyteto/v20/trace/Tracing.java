/*
 * Drives tracing through static state. While active is set, the start methods create numbered
 * trace objects, and the end methods compute durations, add their totals into the parent and write
 * a line through the shared writer. Levels nest as session, transaction, computation, datastore
 * and SQL, and each end call relies on the matching start having set the parent reference. The
 * computations in a transaction form a stack through lastComputation and currentComputation. start
 * opens a new trace file under ./logs/traces, and stop closes it and returns it.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.NiceIdGenerator;
import com.cyteto.v20.util.ThreadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

public class Tracing {

    private static File currentFile;
    /**
     * Written by log, replaced by setWriter and createFile, and closed and cleared by closeFile.
     */
    private static PrintWriter currentWriter;
    private static NiceIdGenerator fileId = new NiceIdGenerator();
    /**
     * Checked at the top of each trace start and end method; when false they return null or do
     * nothing.
     */
    public static boolean active = false;
    /**
     * Separate id counters for each level, starting at 1; getAndIncrement keeps ids distinct when
     * several threads start traces at once.
     */
    private static AtomicLong sessionIds = new AtomicLong( 1 );
    private static AtomicLong transactionIds = new AtomicLong( 1 );
    private static AtomicLong computationIds = new AtomicLong( 1 );
    private static AtomicLong datastoreTraceIds = new AtomicLong( 1 );
    private static AtomicLong sqlActionIds = new AtomicLong( 1 );
    private static boolean withStack;


    /**
     * log needs a writer already set by start or setWriter.
     */
    private static void log( Trace trace ) {
        currentWriter.println( trace.format() );
    }


    public static SessionTrace startSession( String clientId, int userId, long currentTime ) {
        if ( !active ) {
            return null;
        }
        SessionTrace session = new SessionTrace();
        session.id = sessionIds.getAndIncrement();
        session.clientId = clientId;
        session.userId = userId;
        session.start = currentTime;
        return session;
    }


    public static void endSession( SessionTrace session, long currentTime ) {
        if ( !active ) {
            return;
        }
        session.duration = currentTime - session.start;
        log( session );
    }


    public static TransactionTrace startTransaction( SessionTrace sessionTrace, String action, String detailInfo, long currentTime ) {
        if ( !active ) {
            return null;
        }
        TransactionTrace transaction = new TransactionTrace();
        transaction.id = transactionIds.getAndIncrement();
        transaction.setAction( action );
        transaction.setDetailInfo( detailInfo );
        transaction.sessionTrace = sessionTrace;
        transaction.start = currentTime;
        // Each transaction opens an "Unspecified" computation as the base of its computation
        // stack, so work outside any named computation is still counted.
        transaction.currentComputation = startComputation( transaction, "Unspecified", null, currentTime );
        return transaction;
    }


    public static void endTransaction( TransactionTrace transaction, long currentTime ) {
        if ( !active ) {
            return;
        }
        // This ends the transaction's current computation, which is the Unspecified one once all
        // nested computations have ended. Its totals reach the transaction before the
        // transaction's totals are copied to the session.
        endComputation( transaction.currentComputation, currentTime );

        transaction.duration = currentTime - transaction.start;

        // The session is optional; when present, each transaction's totals are added to it, and
        // the session's own line is written only by endSession.
        if ( transaction.sessionTrace != null ) {
            transaction.sessionTrace.sqlTime += transaction.sqlTime;
            transaction.sessionTrace.datastoreTime += transaction.datastoreTime;
            transaction.sessionTrace.computationTime += transaction.computationTime;
            transaction.sessionTrace.transactionTime += transaction.duration;
            transaction.sessionTrace.transactionCount++;
            transaction.sessionTrace.computationCount += transaction.computationCount;
            transaction.sessionTrace.datastoreCount += transaction.datastoreCount;
            transaction.sessionTrace.sqlCount += transaction.sqlCount;
        }

        log( transaction );
    }


    public static ComputationTrace startComputation( TransactionTrace transaction, String action, String detailInfo, long currentTime ) {
        if ( !active ) {
            return null;
        }

        ComputationTrace computation = new ComputationTrace();
        computation.id = computationIds.getAndIncrement();
        computation.setAction( action );
        computation.setDetailInfo( detailInfo );
        computation.transaction = transaction;
        computation.start = currentTime;

        if ( withStack ) {
            computation.stackTrace = ThreadUtils.dumpCurrentThread( true );
        }

        // Pauses the enclosing computation so its duration leaves out the time spent in this
        // nested one.
        computation.lastComputation = transaction.currentComputation;
        if ( computation.lastComputation != null ) {
            computation.lastComputation.pause( currentTime );
        }
        transaction.currentComputation = computation;

        return computation;
    }


    public static void endComputation( ComputationTrace computation, long currentTime ) {
        if ( !active ) {
            return;
        }

        // Adds the last running stretch to the earlier stretches saved in onHold, giving the time
        // that excludes nested computations.
        computation.duration = currentTime - computation.start + computation.onHold;
        computation.onHold = 0;

        computation.transaction.sqlTime += computation.sqlTime;
        computation.transaction.datastoreTime += computation.datastoreTime;
        // A transaction's computationTime sums these self times, so nested work is not counted
        // twice.
        computation.transaction.computationTime += computation.duration;
        computation.transaction.computationCount++;
        computation.transaction.datastoreCount += computation.datastoreCount;
        computation.transaction.sqlCount += computation.sqlCount;

        log( computation );

        // Pops the stack: the enclosing computation becomes current again and restarts its clock
        // at currentTime.
        computation.transaction.currentComputation = computation.lastComputation;
        if ( computation.lastComputation != null ) {
            computation.lastComputation.resume( currentTime );
        }
    }


    public static DatastoreTrace startDatastore( ComputationTrace computation, String action, String detailInfo, long currentTime ) {
        if ( !active ) {
            return null;
        }

        DatastoreTrace datastoreTrace = new DatastoreTrace();
        datastoreTrace.id = datastoreTraceIds.getAndIncrement();
        datastoreTrace.action = action;
        datastoreTrace.detailInfo = detailInfo;
        datastoreTrace.computation = computation;
        datastoreTrace.start = currentTime;

        if ( withStack ) {
            datastoreTrace.stackTrace = ThreadUtils.dumpCurrentThread( true );
        }

        return datastoreTrace;
    }


    public static void endDatastore( DatastoreTrace datastoreTrace, long currentTime ) {
        if ( !active ) {
            return;
        }

        datastoreTrace.duration = currentTime - datastoreTrace.start;

        datastoreTrace.computation.sqlTime += datastoreTrace.sqlTime;
        // A datastore call's full duration counts toward the computation's datastoreTime, while
        // its SQL time is added separately to sqlTime.
        datastoreTrace.computation.datastoreTime += datastoreTrace.duration;
        datastoreTrace.computation.datastoreCount++;
        datastoreTrace.computation.sqlCount += datastoreTrace.sqlCount;

        log( datastoreTrace );
    }


    public static SqlTrace startSql( DatastoreTrace datastoreTrace, String action, String detailInfo, long currentTime ) {
        if ( !active ) {
            return null;
        }

        SqlTrace sqlTrace = new SqlTrace();
        sqlTrace.id = sqlActionIds.getAndIncrement();
        sqlTrace.action = action;
        sqlTrace.detailInfo = detailInfo;
        sqlTrace.datastoreTrace = datastoreTrace;
        sqlTrace.start = currentTime;

        return sqlTrace;
    }


    public static void endSql( SqlTrace sqlTrace, long currentTime ) {
        if ( !active ) {
            return;
        }

        sqlTrace.duration = currentTime - sqlTrace.start;

        // The SQL duration and count go only to the datastore trace, which passes them up when it
        // ends.
        sqlTrace.datastoreTrace.sqlTime += sqlTrace.duration;
        sqlTrace.datastoreTrace.sqlCount++;

        log( sqlTrace );
    }


    public static File start( boolean withStack ) {
        // Closes any earlier file first, so each start writes to a new file.
        closeFile();
        active = true;
        Tracing.withStack = withStack;
        return createFile();
    }


    public static File stop() {
        active = false;
        // Returns the closed file, or null when none was open.
        return closeFile();
    }


    private static File closeFile() {
        if ( currentFile  != null ) {
            File file = currentFile;
            currentWriter.close();
            currentWriter = null;
            currentFile = null;
            return file;
        }
        return null;
    }


    private static File createFile() {
        new File( Fullname.fullname( "./logs/traces/" ) ).mkdirs();
        currentFile = new File( Fullname.fullname( "./logs/traces/trace-" + fileId.newId() + ".bsmtrace" ) );
        // The trace file is removed when the JVM exits, so it lasts only while the process runs.
        currentFile.deleteOnExit();
        try {
            currentWriter = new PrintWriter( currentFile );
        } catch ( FileNotFoundException ex ) {
            throw new RuntimeException( ex );
        }
        return currentFile;
    }


    /**
     * Replaces the writer that log uses; closeFile closes it only while a trace file is open,
     * since it checks currentFile.
     */
    public static void setWriter( PrintWriter out ) {
        currentWriter = out;
    }

}
