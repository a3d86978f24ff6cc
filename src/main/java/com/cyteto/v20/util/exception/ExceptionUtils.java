/*
 * Unwraps exception chains and turns exceptions into user-facing text. findRootCause follows
 * accessors specific to each wrapper type down to the innermost exception. getCause takes a single
 * step, and getRootCause repeats that step. describe and getLocalizedMessage build messages from
 * the unwrapped exception, and translateParseException swaps parser phrases for translator
 * captions.
 */
package com.cyteto.v20.util.exception;

import bsh.TargetError;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.WorkflowException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.velocity.exception.MethodInvocationException;
import org.mozilla.javascript.WrappedException;

public class ExceptionUtils {

    public static LocalizedString describe( Throwable ex ) {

        // The description starts empty; whichever branch below matches the root exception appends
        // its text.
        LocalizedString description = new LocalizedString( null, "" );

        ex = findRootCause( ex );

        if ( ( ex instanceof BsmExceptions )
            && ( ( (BsmExceptions) ex ).getMessageObject() != null ) ) {
            description.append( ( (BsmExceptions) ex ).getMessageObject() );
        }
        else if ( ex.getMessage() != null ) {
            // The class text has the form "class java.io.IOException", so a message "disk full"
            // gives that text tagged ExceptionType followed by ": disk full".
            String className = ex.getClass().toString();
            description.append( new LocalizedString( "ExceptionType", className ) );
            description.append( new LocalizedString( null, ": " + ex.getMessage() ) );
        }
        else if ( ( ex.getCause() != null ) && ( ex.getCause() != ex ) ) {
            description.append( describe( ex.getCause() ) );
        }
        else {
            description.append( new LocalizedString( null, ex.toString() ) );
        }

        return description;
    }

    /**
     * The phrases are replaced in this order so that "Was expecting one of" is translated whole
     * before the shorter "Was expecting" can replace its start.
     */
    public static String translateParseException( String message,
        Translator translator ) {

        message = replaceJavaccCaption( message, "Encountered", translator );
        message = replaceJavaccCaption( message, "at line", translator );
        message = replaceJavaccCaption( message, "column", translator );
        message = replaceJavaccCaption( message, "Was expecting one of",
            translator );
        message = replaceJavaccCaption( message, "Was expecting", translator );
        message = replaceJavaccCaption( message, "after", translator );
        message = replaceJavaccCaption( message, "Lexical error", translator );

        return message;

    }

    /**
     * Replaces the phrase with the translator's caption for it in the Javacc group.
     */
    private static String replaceJavaccCaption( String message, String phrase,
        Translator translator ) {
        return StringUtils.replace( message, phrase, translator.getCaption(
            "Javacc", phrase ) );
    }

    /**
     * Recurses through the accessor that fits each wrapper type. The Velocity, Rhino and
     * OpenSymphony wrappers are matched by exact class name, so their subclasses fall through to
     * plain getCause. For example, an InvocationTargetException around an SQLException that has no
     * cause returns the SQLException.
     */
    public static Throwable findRootCause( Throwable ex ) {

        Throwable rootCause = null;

        if ( ex instanceof BsmExceptions ) {
            rootCause = ( (BsmExceptions) ex ).getRootCause();
        }
        else if ( ex instanceof InvocationTargetException ) {
            rootCause = ( (InvocationTargetException) ex ).getCause();
        }
        else if ( ex.getClass().getName().equals( 
            "org.apache.velocity.exception.MethodInvocationException" ) ) {
            rootCause = ( (MethodInvocationException) ex ).getWrappedThrowable();
        }
        else if ( ex.getClass().getName().equals( 
            "org.mozilla.javascript.WrappedException" ) ) {
            rootCause = ( (WrappedException) ex ).getWrappedException();
        }
        else if ( ex instanceof WorkflowException ) {
            rootCause = ( (WorkflowException) ex ).getCause();
        }
        else if ( ex.getClass().getName().equals( 
            "com.opensymphony.workflow.WorkflowException" ) ) {
            rootCause = ( (com.opensymphony.workflow.WorkflowException) ex ).getCause();
        }
        else if ( ex instanceof TargetError ) {
            rootCause = ( (TargetError) ex ).getTarget();
        }
        else {
            rootCause = ex.getCause();
        }

        // Stopping when the cause is the exception itself prevents endless recursion on exceptions
        // that name themselves as their cause.
        if ( ( rootCause != null ) && ( ex != rootCause ) ) {
            return findRootCause( rootCause );
        }
        return ex;
    }

    /**
     * Unwraps one level only. Unlike findRootCause it has no BsmExceptions or TargetError case, so
     * those two types use plain getCause.
     */
    public static Throwable getCause( Throwable ex ) {

        Throwable cause = null;

        if ( ex instanceof InvocationTargetException ) {
            cause = ( (InvocationTargetException) ex ).getCause();
        }
        else if ( ex.getClass().getName().equals( 
            "org.apache.velocity.exception.MethodInvocationException" ) ) {
            cause = ( (MethodInvocationException) ex ).getWrappedThrowable();
        }
        else if ( ex.getClass().getName().equals( 
            "org.mozilla.javascript.WrappedException" ) ) {
            cause = ( (WrappedException) ex ).getWrappedException();
        }
        else if ( ex instanceof WorkflowException ) {
            cause = ( (WorkflowException) ex ).getCause();
        }
        else if ( ex.getClass().getName().equals( 
            "com.opensymphony.workflow.WorkflowException" ) ) {
            cause = ( (com.opensymphony.workflow.WorkflowException) ex ).getCause();
        }
        else {
            cause = ex.getCause();
        }
        return cause;
    }

    /**
     * Throws an exception for test purposes if system property
     * "ForceException" is set to "1". Afterwards, the property is set to "0"
     * again, i.e. test is done once per property setting.
     */
    public static void testException() {
        if ( ( System.getProperty( "ForceException" ) != null )
            && System.getProperty( "ForceException" ).equals( "1" ) ) {
            System.setProperty( "ForceException", "0" );
            throw new RuntimeException( "Debugging exception" );
        }
    }

    /**
     * Returns the full printed stack trace, cause sections included, as one string.
     */
    public static String getStackTrace( Throwable ex ) {
        StringWriter s = new StringWriter();
        ex.printStackTrace( new PrintWriter( s ) );
        return s.toString();
    }

    /**
     * With no root cause, returns the text of the message object, or "Unspecified error",
     * translated when a translator exists. Otherwise the result starts with the message text and a
     * translated "The root cause was: ".
     */
    public static String getLocalizedMessage( BsmExceptions ex,
        Translator translator ) {

        Throwable rootCause = ex.getRootCause();
        LocalizeableObject localizedMessage = ex.getMessageObject();

        if ( rootCause == null ) {
            if ( localizedMessage != null ) {
                return localizedMessage.toString( translator );
            }
            else {
                if ( translator != null ) {
                    return translator.getCaption( "Error", "Unspecified error" );
                }
                return "Unspecified error";
            }
        }

        String message = null;

        message = "The root cause was";

        if ( translator != null ) {
            message = translator.getCaption( "System", message );
        }

        if ( localizedMessage != null ) {
            message = localizedMessage.toString( translator ) + "\n" +
                message + ": ";
        }
        else {
            message = message + ": ";
        }

        // Unwraps nested InvocationTargetExceptions. The loop runs while maxDepth goes from 10
        // down to 0, so at most 11 levels are removed.
        int maxDepth = 10;
        while ( ( rootCause instanceof InvocationTargetException ) &&
            ( maxDepth >= 0 ) &&
            ( ( (InvocationTargetException) rootCause ).getTargetException() != null ) ) {
            rootCause = ( (InvocationTargetException) rootCause ).getTargetException();
            maxDepth--;
        }

        // Adding an empty string turns a null canonical name, as for anonymous classes, into the
        // text "null", so endsWith cannot fail.
        String rootCauseClassName = "" + rootCause.getClass().getCanonicalName();

        if ( rootCause instanceof BsmExceptions ) {
            return message +
                ( (BsmExceptions) rootCause ).getLocalizedMessage( translator );
        }
        else if ( rootCauseClassName.endsWith( ".ParseException" ) ||
            rootCauseClassName.endsWith( ".TokenMgrError" ) ) {
            return translator == null ? rootCause.getMessage()
                : translateParseException( rootCause.getMessage(), translator );
        }
        else if ( ( "" + rootCause ).endsWith( "Parser$LookaheadSuccess" ) ) {
            return translator == null ? "" + rootCause
                : translator.getCaption( "Javacc", "" + rootCause );
        }

        // Any other cause is described by describe, which unwraps further; its result is joined to
        // the prefix as text.
        return message + describe( rootCause );

    }

    /**
     * Calls getCause repeatedly until it returns null, then returns the last exception reached.
     */
    public static Throwable getRootCause( Throwable ex ) {
        Throwable cause = getCause( ex );
        if ( cause == null ) {
            return ex;
        }
        return getRootCause( cause );
    }
}
