package com.cyteto.v20.locale;

/**
 * An Object capable of supporting oneself to be translated. The translation changes
 * depending on the translator given with {@link #toString(Translator)}.<br>
 * <br>
 * When created without a caption category, the <code>String</code> representation will not be affected
 * by the translator given to the {@link #toString(Translator)} method. So a {@link LocalizedString}
 * can wrap a normal String as its <i>message</i>.
 * 
 * @see Loc
 * @see LocalizedString
 * 
 */
public interface LocalizeableObject {

    
    /**
     * Text without any translation. LocalizedString gives the untranslated message.
     */
    public String toString();
    
    
    /**
     * Get the captioned version of the text according to the locale of
     * the passed translator.
     * 
     * @param translator    A {@link Translator} or <code>null</code> in which case the text is returned
     *                      with the applying program language
     * 
     * @return              A translated String
     * 
     */
    public String toString( Translator translator );
    
    
    /**
     * Translates by language code instead of a Translator. A null language gives the untranslated
     * message.
     */
    public String toString( String language );
    
    
    public LocalizeableObject capital();
    
    
    public LocalizeableObject uncapital();
    
    
}
