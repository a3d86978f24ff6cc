package com.cyteto.v20.locale;

import com.cyteto.v20.document.DocumentLink;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Interface for all translators.
 */
public interface Translator {

    /**
     * Returns the caption with name <code>name</code> from the
     * category <code>category</code>.
     *
     * @param category     Category name.
     * @param name         Caption name.
     * @return Caption text.
     */
    public String getCaption ( String category, String name );



    /**
     * Returns the caption with name <code>name</code>.
     *
     * @param name         Caption name.
     * @return Caption text.
     */
    public String getCaption ( String name );



    /**
     * Returns the caption for the given document link.
     *
     * @param link         Link to the document.
     * @return Caption text.
     */
    public String getCaption ( DocumentLink link );



    /**
     * Returns the caption with name and type name from the
     * document link.
     *
     * @param link
     * @param showDocumentType  Whether the document type is shown.
     */
    public String getCaption ( DocumentLink link, boolean showDocumentType );



    /**
     * Returns the caption with name and type name from the
     * document link, using a fallback for the document type.
     *
     * @param fallbackFromExternalDocumentType  Will be used if the caption
     *  for the document type is not found.
     */
    public String getCaption (
        String fallbackFromExternalDocumentType,
        DocumentLink link,
        boolean showDocumentType );



    /**
     * Returns the captions object used by the translator.
     */
    public Captions getCaptions ();



    /**
     * Returns the reverse caption with name <code>name</code> from the
     * category <code>category</code>.
     *
     * @param category     Category name.
     * @param name         Caption name.
     * @return Caption text.
     */
    public String getCaptionBack ( String category, String name );



    /**
     * Returns the current language.
     */
    public String getLanguage ();



    /**
     * Sets the current language.
     */
    public void setLanguage ( String language );



    /**
     * Formats the numeric value in the default currency.
     *
     * @param amount Number to be formatted.
     */
    public String formatInDefaultCurrency ( double amount );



    /**
     * Formats the numeric value in the default currency using the
     * user number format.
     *
     * @param amount Number to be formatted.
     * @param userNumberFormat  The format in which the string is returned.
     */
    public String formatInDefaultCurrency ( double amount, NumberFormat userNumberFormat );



    /**
     * Returns the locale used for formatting. It is kept separately from the caption language.
     */
    public Locale getLocale ();

}
