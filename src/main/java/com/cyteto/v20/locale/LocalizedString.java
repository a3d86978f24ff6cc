/*
 * A caption entry identified by category and message. It is rendered either through a Translator
 * or through a language code, then filled with positional replacements $0, $1 and so on. Without a
 * category, or with no translator or language, the message itself is used before replacement.
 * Replacement values become text by type: strings as they are, links by their captions, documents
 * by display name, other localizable objects by their own translation, and anything else by string
 * concatenation. serialize and deserialize keep only category and message.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.NoTypeDocumentLink;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A component displaying its content as a caption in the user's language. The caption is looked up
 * by caption category and message.<br>
 * <br>
 * Replacements of $0, $1, etc. are supported by passing Daytum objects or Strings to the constructor.
 * <code>Document</code>s are displayed by their display name, <code>DocumentLink</code>s by their caption.
 * 
 * @see Captions
 * 
 */
public class LocalizedString extends SimpleLocalizeableChain {

    private static final long serialVersionUID = 1L;
    
    private String captionCategory;
    private String message;
    /**
     * Stays null when no replacements are given. Element i fills the marker $i.
     */
    private Object [] replacements = null;
    

    public LocalizedString( String captionCategory, String message ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        
    }


    /**
     * Each fixed-arity constructor allocates an array of exactly its argument count. A null
     * argument is stored and later rendered as the text 'null', because it matches none of the
     * type tests in replace.
     */
    public LocalizedString( String captionCategory, String message, Object replacement1 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 1 ];
        this.replacements[ 0 ] = replacement1;
        
    }


    public LocalizedString( String captionCategory, String message, Object replacement1, Object replacement2 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 2 ];
        this.replacements[ 0 ] = replacement1;
        this.replacements[ 1 ] = replacement2;
        
    }


    public LocalizedString( String captionCategory, String message, Object replacement1, Object replacement2, Object replacement3 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 3 ];
        this.replacements[ 0 ] = replacement1;
        this.replacements[ 1 ] = replacement2;
        this.replacements[ 2 ] = replacement3;
        
    }


    public LocalizedString( String captionCategory, String message, Object replacement1, Object replacement2, Object replacement3, Object replacement4 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 4 ];
        this.replacements[ 0 ] = replacement1;
        this.replacements[ 1 ] = replacement2;
        this.replacements[ 2 ] = replacement3;
        this.replacements[ 3 ] = replacement4;
        
    }


    public LocalizedString( String captionCategory, String message, Object replacement1, Object replacement2, Object replacement3, Object replacement4, Object replacement5 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 5 ];
        this.replacements[ 0 ] = replacement1;
        this.replacements[ 1 ] = replacement2;
        this.replacements[ 2 ] = replacement3;
        this.replacements[ 3 ] = replacement4;
        this.replacements[ 4 ] = replacement5;
        
    }


    public LocalizedString( String captionCategory, String message, Object replacement1, Object replacement2, Object replacement3, Object replacement4, Object replacement5, Object replacement6 ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = new Object[ 6 ];
        this.replacements[ 0 ] = replacement1;
        this.replacements[ 1 ] = replacement2;
        this.replacements[ 2 ] = replacement3;
        this.replacements[ 3 ] = replacement4;
        this.replacements[ 4 ] = replacement5;
        this.replacements[ 5 ] = replacement6;
        
    }


    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show up in
     * the output. Loc.local without replacements passes null here, leaving no replacements.
     */
    public LocalizedString( String captionCategory, String message, Object [] replacements ) {
        
        this.captionCategory = captionCategory;
        this.message = message;
        this.replacements = replacements;
        
    }


    /**
     * Clone constructor
     * 
     * @param original  Original object to be cloned
     * 
     */
    public LocalizedString( LocalizedString original ) {
        
        this.captionCategory = original.getCaptionCategory();
        this.message = original.getMessage();
        // The array is copied element by element, but the element objects are shared. Only this
        // class's three fields are taken from the original.
        if ( original.replacements!=null ) {
            this.replacements = new Object[original.replacements.length];
            for ( int i=0; i<original.replacements.length; i++ ) this.replacements[i] = original.replacements[i];
        }
        
    }


    /**
     * Example: category 'Error', message 'Missing $0' and replacement 'name', with a translator
     * that returns '$0 is missing' for that entry, give 'name is missing'.
     */
    @Override
    public String toStringThis( Translator translator ) {
        
        if ( captionCategory!=null && translator!=null ) {
            String translated = translator.getCaption( captionCategory, message );
            return replace( translator, translated );
        }
        else return replace( translator, message );
        
    }

    
    @Override
    public String toStringThis( String language ) {
        
        if ( captionCategory!=null && language!=null ) {
            // Looks the caption up through the Captions singleton by language code instead of
            // through a translator.
            String translated = Captions.getInstance().get( captionCategory, message, language );
            return replace( language, translated );
        }
        else return replace( language, message );
        
    }

    
    /**
     * With a null translator, links fall back to their toString, while documents always show their
     * display name. NoTypeDocumentLink is tested before DocumentLink, so an object of both types
     * takes the first branch and is captioned without its document type.
     */
    private String replace( Translator translator, String text ) {
            
        // Replacements are applied in index order. "$" + i is replaced only where no digit follows,
        // so "$1" does not match the start of "$10".
        for ( int i=0; replacements!=null && i<replacements.length; i++ ) {
            String replacement = null;
            if ( replacements[i] instanceof String ) {
                replacement = (String) replacements[i];
            }
            else if ( replacements[i] instanceof NoTypeDocumentLink ) {
                
                if ( translator==null ) replacement = "" + replacements[i];
                else replacement = translator.getCaption( (NoTypeDocumentLink) replacements[i], false );
                
            }
            else if ( replacements[i] instanceof DocumentLink ) {
                
                if ( translator==null ) replacement = "" + replacements[i];
                else replacement = translator.getCaption( (DocumentLink) replacements[i], true );
                
            }
            else if ( replacements[i] instanceof Document ) {
                replacement = ((Document) replacements[i]).getDisplayName();
            }
            else if ( replacements[i] instanceof LocalizeableObject ) {
                replacement = ((LocalizeableObject) replacements[i]).toString( translator );
            }
            else replacement = "" + replacements[i];
            // Pattern.quote and Matcher.quoteReplacement make '$' and backslashes literal on both
            // sides. Example: with replacements 'A' and 'B', '$0 of $1' becomes 'A of $1' in round
            // 0, then 'A of B'. Because rounds run in order, a replacement that itself contains
            // '$1' is substituted again in round 1. A null text stays null.
            text = text == null ? null : text.replaceAll( Pattern.quote( "$" + i ) + "(?!\\d)", Matcher.quoteReplacement( String.valueOf( replacement ) ) );
            
        }
        
        return text;
            
    }

    
    /**
     * Same conversion as the translator version, except that links render through their own
     * toString(language, flag) and localizable objects through toString(language).
     */
    private String replace( String language, String text ) {
            
        for ( int i=0; replacements!=null && i<replacements.length; i++ ) {
            String replacement = null;
            if ( replacements[i] instanceof String ) {
                replacement = (String) replacements[i];
            }
            else if ( replacements[i] instanceof NoTypeDocumentLink ) {
                
                if ( language==null ) replacement = "" + replacements[i];
                else replacement = ((NoTypeDocumentLink) replacements[i]).toString( language, false );
                
            }
            else if ( replacements[i] instanceof DocumentLink ) {
                
                if ( language==null ) replacement = "" + replacements[i];
                else replacement = ((DocumentLink) replacements[i]).toString( language, true );
                
            }
            else if ( replacements[i] instanceof Document ) {
                replacement = ((Document) replacements[i]).getDisplayName();
            }
            else if ( replacements[i] instanceof LocalizeableObject ) {
                replacement = ((LocalizeableObject) replacements[i]).toString( language );
            }
            else replacement = "" + replacements[i];
            text = text == null ? null : text.replaceAll( Pattern.quote( "$" + i ) + "(?!\\d)", Matcher.quoteReplacement( String.valueOf( replacement ) ) );
            
        }
        
        return text;
            
    }

    
    public String getCaptionCategory() {

        return captionCategory;
        
    }


    public void setCaptionCategory(String captionCategory) {
        
        this.captionCategory = captionCategory;
        
    }


    public String getMessage() {
        
        return message;
        
    }


    public void setMessage(String message) {
        
        this.message = message;
        
    }
    
    
    /**
     * Return a string which can be re-factored into a <code>LocalizedString</code> by calling
     * {@link LocalizedString#deserialize(String)}. All replacements are ignored!
     * 
     * @return  A String with a category if not <tt>null</tt>, separated by <tt>&lt;&lt;&gt;&gt;</tt>
     *          from the message.
     * 
     */
    public String serialize() {

        // Example: category 'Menu' and message 'Open' give 'Menu<<>>Open'. A null category gives
        // '<<>>Open', and a null message becomes the text 'null'.
        return (captionCategory==null?"":captionCategory) + "<<>>" + message;
        
    }
    
    
    /**
     * Constructs a <code>LocalizedString</code> from a String that was serialized by calling
     * {@link LocalizedString#serialize()}. The captionCategory is extracted. Every <code>String</code>
     * is assumed to be a captionable message.
     * 
     * @param serialized    A serialized version of a <code>LocalizedString</code>
     * 
     * @return              A <code>LocalizedString</code>
     * 
     */
    public static LocalizedString deserialize( String serialized ) {
        
        // Splits at the first '<<>>' only, so a message that itself contains the separator
        // survives. Text without the separator is all message. A blank category becomes null, so
        // '<<>>Open' and 'Open' both yield a null category with message 'Open'.
        int sepIndex = serialized.indexOf( "<<>>" );
        String captionCategory = null;
        String message = null;
        if ( sepIndex==-1 ) message = serialized;
        else {
            captionCategory = serialized.substring( 0, sepIndex );
            message = serialized.substring( sepIndex+4 );
        }
        if ( captionCategory!=null && captionCategory.trim().length()==0 ) captionCategory = null;
        return new LocalizedString( captionCategory, message );
            
    }

    
    /**
     * Return <tt>true</tt> when both message and category are equal.
     * 
     * @param o
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     * 
     */
    public boolean equals( Object o )
    {
        // Compares category and message only. Replacements are ignored. hashCode uses the same
        // fields.
        if ( !( o instanceof LocalizedString ) ) return false;
        LocalizedString other = (LocalizedString) o;
        return 
            StringUtils.equal( this.captionCategory, other.getCaptionCategory(), false, false, false ) && 
            StringUtils.equal( this.message, other.getMessage(), false, false, false );
    }


    @Override
    public int hashCode()
    {
        return Objects.hash( captionCategory, message );
    }


    /**
     * Appends at the next index, so with two replacements the new one fills $2. A new array is
     * built each time, so an array handed to the constructor is left unchanged.
     */
    public void addReplacement(Object replacement) {
        
        if (replacements == null) {
            
            replacements = new Object[1];
            replacements[0] = replacement;
            
        }
        else {
            
            List<Object> list = new ArrayList<>( Arrays.asList(replacements) );
            list.add(replacement);
            replacements = list.toArray();
            
        }
        
    }


    @Override
    public LocalizeableChain clone() {

        // Returns a plain LocalizedString even when called on a FixedLocalizedString, because it
        // uses this class's copy constructor.
        return new LocalizedString( this );
        
    }


    /**
     * Return this as a {@link FixedLocalizedString}.
     * 
     * @return      this made into a {@link FixedLocalizedString}
     * 
     */
    public FixedLocalizedString fixed() {
        
        // The fixed copy's prepend and append work on further copies, so chaining on it leaves it
        // as it is.
        return new FixedLocalizedString(this);
        
    }
    
    
}
