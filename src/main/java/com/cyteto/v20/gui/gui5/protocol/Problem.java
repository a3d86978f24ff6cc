/*
 * Carries one problem reported to the frontend: a message, an optional detail text, a severity,
 * the ref of the view it belongs to, and an optional name and captions. The main constructor
 * builds an HTML message from the given text and a translated description of the exception,
 * turning each newline into "<br>", and keeps the stack traces in detailMessage. Constructors that
 * take an exception delegate to it with Error severity, unless a log entry supplies the level.
 * Constructors without an exception store the message as given, with no "<br>" conversion.
 * createMessage turns the problem into a dialog Message.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;

public class Problem {
    
    
    public Gui5Ref ref;
    public String message;
    public String detailMessage;
    public Severity severity;
    
    
    /**
     * Appended to the text by createMessage as ": " plus the name.
     */
    public String name;
    public String problemFieldCaption;
    public String problemViewCaption;
    
    
    public Problem() {
    }

    
    public Problem( String message, Severity severity ) {
        setSeverity( severity );
        this.message = message;
    }
    
    
    public Problem( String message, Gui5Ref ref, Severity severity ) {
        setSeverity( severity );
        this.message = message;
        this.ref = ref;
    }

    
    public Problem( String message, Throwable ex, Translator translator ) {
        this( message, ex, null, translator, Severity.Error );
    }

    
    public Problem( String message, Throwable ex, Gui5Ref ref, Translator translator ) {
        this( message, ex, ref, translator, Severity.Error );
    }

    
    public Problem( Throwable ex, Translator translator ) {
        this( null, ex, null, translator, Severity.Error );
    }

    
    public Problem( Throwable ex, Gui5Ref ref, Translator translator ) {
        this( null, ex, ref, translator, Severity.Error );
    }

    
    public Problem( String message, Throwable ex, Gui5Ref ref, Translator translator, Severity severity ) {
        
        this.ref = ref;
        
        setSeverity( severity );
        
        // The parts are joined with "<br>": a message "Save failed" plus an exception gives "Save
        // failed<br>" followed by the exception's description.
        StringList messageList = new StringList( "<br>" );
        
        if ( message != null ) {
            messageList.add( StringUtils.replace( message, "\n", "<br>" ) );
        }
        
        if ( ex != null ) {
            messageList.add( StringUtils.replace( ExceptionUtils.describe( ex ).toString( translator ), "\n", "<br>" ) );
            Throwable rootCause = ExceptionUtils.findRootCause( ex );
            // Unlike message, detailMessage keeps plain "\n" line breaks from the stack traces.
            detailMessage = ExceptionUtils.getStackTrace( ex );
            // When the root cause is a different throwable, its stack trace comes first and is
            // separated from the outer trace by a blank line.
            if ( rootCause != null && rootCause != ex ) {
                detailMessage = ExceptionUtils.getStackTrace( rootCause ) + "\n\n" + detailMessage;
            }
        }
        
        this.message = messageList.toString();

        
    }


    public Problem( LogMessage entry, Application application, Gui5Ref ref ) {
        // A log entry without a message gives an empty text, the application serves as the
        // translator, and the log level decides the severity.
        this(
                entry.getMessage() == null ? "" : entry.getMessage().toString( application ),
                entry.getException(),
                ref,
                application,
                Severity.forLogLevel( entry.getLevel() )
        );
    }


    public void setSeverity( byte severity ) {
        setSeverity( Severity.fromByte( severity ) );
    }
    
    
    public void setSeverity( Severity severity ) {
        if ( severity == null ) {
            this.severity = null;
        } else {
            this.severity = severity;
        }
    }


    public String toString() {
        return Pojos.createJson( this ).toString();
    }


    public Message createMessage() {
        // With name "Amount", the message "Value required" becomes "Value required: Amount"; the
        // result is shown with a long display duration.
        String result = message;
        if ( name != null ) {
            result +=  ": " + name;
        }
        return new Message(
            severity,
            result,
            DisplayDuration.LONG
        );
    }


    public String getProblemFieldCaption() {
        return problemFieldCaption;
    }


    public void setProblemFieldCaption( String problemFieldCaption ) {
        this.problemFieldCaption = problemFieldCaption;
    }


    public String getProblemViewCaption() {
        return problemViewCaption;
    }


    public void setProblemViewCaption( String problemViewCaption ) {
        this.problemViewCaption = problemViewCaption;
    }
    
    
}
