/*
 * Exception that stores its root cause and a LocalizeableObject message in its own fields. The
 * message text passed to Exception is the object's toString, or null when there is no message
 * object. toString and getLocalizedMessage format through ExceptionUtils, with a null translator
 * for plain toString.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.exception.ExceptionUtils;

public class BsmException extends Exception implements BsmExceptions {

    private static final long serialVersionUID = -945254972229211645L;

    /**
     * Kept in its own field rather than passed to Exception, so getCause() stays null unless
     * initCause is called.
     */
    protected Throwable rootCause;
    protected LocalizeableObject localizedMessage;

    public BsmException() {
        this(null, null);
    }    

    public BsmException(LocalizeableObject localizedMessage) {
        this(null, localizedMessage);
    }    

    public BsmException(Throwable rootCause) {
        this(rootCause, null);
    }
    
    public BsmException( Throwable rootCause, LocalizeableObject localizedMessage) {
        // The cast picks Exception(String), so a null message object gives a null detail message.
        super( localizedMessage == null ? (String)null : localizedMessage.toString() );
        this.localizedMessage = localizedMessage;
        this.rootCause = rootCause;
    }
    
    public Throwable getRootCause() {
        return rootCause;
    }

     public Throwable getOriginalException() {
        return getRootCause();
    }

    public String getLocalizedMessage(Translator translator) {
        return ExceptionUtils.getLocalizedMessage(this, translator);
    }

    public LocalizeableObject getMessageObject() {
        return localizedMessage;
    }
    
    public String toString() {
        // Uses a null translator, so the text depends on how ExceptionUtils handles a missing
        // translator.
        return toString(null);
    }
    
    public String toString(Translator translator) {
        return getLocalizedMessage(translator);
    }
    
}
