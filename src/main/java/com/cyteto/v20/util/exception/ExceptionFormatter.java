/*
 * Prints a throwable and its chain of causes as one error block. Each line goes to the given
 * Application's log, or to standard error when the application is null. Every handle and
 * catchException overload ends in the three-argument catchException, which wraps
 * catchExceptionImpl between begin and end banners that carry BsmVersion's name.
 * catchExceptionImpl recurses through causes and chained SQL exceptions.
 */
package com.cyteto.v20.util.exception;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.ThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.picocontainer.defaults.UnsatisfiableDependenciesException;

public class ExceptionFormatter {

    /**
     * Forwards to the two-argument catchException overload, which adds an empty extra message;
     * with no application the output goes to standard error.
     */
    public static void handle( Throwable ex ) {
        catchException( null, ex );
    }

    public static void handle( Application application, Throwable ex ) {
        catchException( application,  ex, "" );
    }

    public static void handle( Throwable ex, String message ) {
        catchException( null, ex, message );
    }

    public static void handle( Application application, Throwable ex,
        String message ) {
        catchException( application, ex, message );
    }

    public static void catchException( Throwable ex ) {
        catchException( null, ex, "" );
    }

    public static void catchException( Application application, Throwable ex ) {
        catchException( application, ex, "" );
    }

    public static void catchException( Throwable ex, String extraMessage ) {
        catchException( null, ex, extraMessage );
    }

    public static void catchException( Application application, Throwable ex,
        String extraMessage ) {

        log( application, "\n\n----begin-of-error-message---- [core " +
            BsmVersion.getName() + "]\n" );

        catchExceptionImpl( application, ex, extraMessage );

        log( application, "\n" +
            "------end-of-error-message--------------------------\n\n" );
    }

    private static void catchExceptionImpl( Application application,
        Throwable ex, String extraMessage ) {

        // The extra message is passed into every recursive call, so it is repeated above each
        // cause and each chained SQL exception.
        if ( J.notNull( extraMessage ) ) {
            log( application, extraMessage );
        }

        Throwable next = null;

        log( application, ex.toString() );

        if ( ex instanceof BsmException ) {
            BsmException bex = (BsmException) ex;
            log( application, bex.getLocalizedMessage( application ) );
        }

        if ( ex instanceof SQLException ) {
            SQLException sex = (SQLException) ex;
            log( application, "SQLState: " + sex.getSQLState() );
            log( application, "ErrorCode: " + sex.getErrorCode() );
            // The next SQL exception is only stored here. It is printed after the whole cause
            // chain below has been walked.
            next = sex.getNextException();
        }

        // The single-step getCause is used here instead of findRootCause, so every wrapper level
        // is printed, and only the innermost exception gets a stack trace. For example, an
        // SQLException that wraps an IOException prints its own line, its state and code, then
        // "Caused by:", then the IOException's line and its trace.
        Throwable cause = ExceptionUtils.getCause( ex );
        if ( cause != null ) {
            log( application, "Caused by:" );
            catchExceptionImpl( application, cause, extraMessage );
        }
        else {
            ThreadUtils.niceTrace( ex );
        }

        if ( next != null ) {
            catchExceptionImpl( application, next, extraMessage );
        }
    }

    /**
     * Separate layout that can print several bracketed blocks for one exception, because it
     * recurses through catchException rather than catchExceptionImpl.
     */
    public static void catchExceptionOld( Application application,
        Throwable ex, String extraMessage ) {

        // use nested exception
        if ( ex instanceof InvocationTargetException ) {
            // The target is printed as its own full block, then execution carries on and the
            // wrapper is formatted as well.
            InvocationTargetException iex = (InvocationTargetException) ex;
            catchException( application, iex.getTargetException(), extraMessage );
        }

        // An exception whose text starts with this prefix is printed as one plain line with the
        // extra message, without banners, and the method stops there.
        if ( ex.toString().startsWith( 
            "java.lang.NullPointerException: No translation" ) ) {
            log( application, ex + "\n" + extraMessage + "\n" );
            return;
        }

        // A root cause is first printed as its own block, with this exception's text put before
        // the extra message; a null extra message adds nothing.
        if ( ex instanceof DatastoreException ) {
            if ( ( (DatastoreException) ex ).getRootCause() != null ) {
                catchException( application, 
                    ( (DatastoreException) ex ).getRootCause(), ex.toString()
                    + ( extraMessage == null ? "" : extraMessage ) );
            }
        }

        log( application, "\n\n----begin-of-error-message---- [core " +
            BsmVersion.getName() + "]\n" );

        if ( ex instanceof SQLException ) {
            SQLException sqlEx = (SQLException) ex;
            log( application, "#######################" +
                sqlEx.getSQLState() + " " + sqlEx.getErrorCode() + " " +
                sqlEx.getMessage() + "\n" + extraMessage + "\n" );
            ThreadUtils.niceTrace( sqlEx );
        }
        else if ( ex instanceof BsmException ) {
            BsmException baseException = (BsmException) ex;
            if ( extraMessage != null ) {
                log( application, extraMessage );
            }
            log( application, baseException.getLocalizedMessage( application ) );
            ThreadUtils.niceTrace( baseException );
            Throwable rootCause = baseException.getRootCause();
            if ( rootCause != null ) {
                ThreadUtils.niceTrace( rootCause );
            }
        }
        else {
            // When unwrapping reaches a different exception, only that root is printed, as a
            // nested full block, and the extra message is dropped. Otherwise the extra message,
            // "Reason:", the exception and its trace are printed.
            Throwable rootCause = ExceptionUtils.findRootCause( ex );
            if ( rootCause != ex ) {
                log( application, "Root cause: " );
                catchException( application, rootCause );
            }
            else {
                log( application, extraMessage + "\n\nReason:\n" );
                log( application, ex + "\n" );
                ThreadUtils.niceTrace( ex );
            }

            if ( ex instanceof UnsatisfiableDependenciesException ) {
                PicoUtils.debug( application,
                    (UnsatisfiableDependenciesException) ex );
            }
        }

        log( application, "\n" +
            "------end-of-error-message--------------------------\n\n" );
    }

    /**
     * Sends the line to the application log when an application is given, and otherwise to
     * standard error.
     */
    private static void log( Application application, String line ) {
        if ( application != null ) {
            application.log( line );
        }
        else {
            System.err.println( line );
        }
    }

}
