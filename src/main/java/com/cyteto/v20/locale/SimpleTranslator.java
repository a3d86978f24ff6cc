/*
 * Answers caption lookups from a Captions object for the language it holds, and returns the locale
 * it was given. The document-link caption methods and the currency formatting methods throw
 * UnsupportedOperationException. setLanguage changes the language used by every later lookup.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This is a simple, stateful and AppFree version of a Translator.
 */
public class SimpleTranslator 
implements AppFreeTranslator, Serializable {

    
    private static final long serialVersionUID = 1L;

    private String language;
    /**
     * Transient, so it is null after deserialization, and also when null is passed in; getCaptions
     * then falls back to Captions.getInstance().
     */
    private transient Captions captions;
    private Locale locale;
    

    
    public SimpleTranslator(
        String language, Captions captions, Locale locale ) {
        
        this.language = language;
        this.captions = captions;
        this.locale = locale;
        
    }

    
    
    public SimpleTranslator ( 
        Application application ) {
        
        // Reads language, captions and locale from the application once, so a later change of
        // language there is not seen here.
        this (
            application.getLanguage (),
            application.getCaptions (),
            application.getLocale () );
        
    }

    
    
    @Override
    public String getCaption ( String category, String name ) {
        // Goes through getCaptions() rather than the field so the fallback after deserialization
        // applies; the other lookups do the same.
        return getCaptions ().get ( category, name, language );
    }

    
    
    @Override
    public String getCaption ( DocumentLink link ) {
        throw new UnsupportedOperationException ();
    }

    
    
    @Override
    public Captions getCaptions() {
        if ( captions == null ) {
            captions = Captions.getInstance ();
        }
        return captions;
    }

    
    
    @Override
    public String getCaption ( String name ) {
        return getCaptions ().get ( name, language );
    }

    
    
    @Override
    public String getCaptionBack ( String category, String name ) {
        return getCaptions ().getBack ( category, name, language );
    }

    
    
    @Override
    public String getLanguage () {
        return language;
    }

    
    
    @Override
    public void setLanguage ( String language ) {
        this.language = language;
    }

    
    
    @Override
    public String getCaption ( DocumentLink link, boolean showDocumentType ) {
        throw new UnsupportedOperationException ();
    }

    
    
    @Override
    public String getCaption ( 
        String linkClient, DocumentLink link, boolean showDocumentType ) {
        throw new UnsupportedOperationException ();
    }

    
    
    @Override
    public String formatInDefaultCurrency ( double value ) {
        throw new UnsupportedOperationException ();
    }

    
    
    @Override
    public String formatInDefaultCurrency ( 
        double value, NumberFormat userNumberFormat ) {
        throw new UnsupportedOperationException ();
    }

    
    
    @Override
    public Locale getLocale () {
        return locale;
    }

}
