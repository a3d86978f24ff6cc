/*
 * A translator that translates nothing. Caption lookups return the given name or caption, links
 * render through toString, currency is printed with two decimals, and the locale is the JVM
 * default. The language field only holds what setLanguage stores, and getCaptions returns null.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class NullTranslator implements AppFreeTranslator {

    /**
     * One shared instance, so a language set on it is seen by every user of this constant.
     */
    public static final Translator NO_TRANSLATION = new NullTranslator();
    private String language;
    
    
    @Override
    public String getCaption( String category, String name ) {

        return name;
        
    }


    @Override
    public String getCaption( DocumentLink link ) {

        return link.toString();
        
    }


    @Override
    public String getCaptionBack( String category, String name ) {

        return name;
        
    }


    @Override
    public String getCaption( String caption ) {

        return caption;
        
    }


    @Override
    public String getLanguage() {

        return language;
        
    }


    @Override
    public void setLanguage( String language ) {

        this.language = language;
        
    }


    @Override
    public Captions getCaptions() {

        return null;
        
    }


    @Override
    public String getCaption( DocumentLink link, boolean showDocumentType ) {

        // A null link gives null here, while the other link overloads call toString on the link
        // directly.
        return link==null ? null : link.toString();
        
    }


    @Override
    public String getCaption( String linkClient, DocumentLink link, boolean showDocumentType ) {

        return link.toString();
        
    }


    @Override
    public String formatInDefaultCurrency( double value ) {

        // Prints the value with two decimal places and adds no currency symbol of its own.
        return StringUtils.printPrecision( value, 2 );
        
    }


    @Override
    public String formatInDefaultCurrency( double value, NumberFormat userNumberFormat ) {

        return StringUtils.printPrecision( value, 2, null, userNumberFormat );
        
    }


    @Override
    public Locale getLocale() {

        return Locale.getDefault();
        
    }

    
}
