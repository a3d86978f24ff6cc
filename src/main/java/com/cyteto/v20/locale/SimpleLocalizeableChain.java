/*
 * Holds a sequence of localizable pieces as linked nodes. Each node keeps its own element plus an
 * optional prefix chain and suffix chain, each with the separator that joins it to this node.
 * append and prepend pass a new piece down to the end of the suffix or the front of the prefix, so
 * one node serves as the handle for the whole list. Rendering walks the same links, building
 * prefix, separator, own element, separator and suffix, with either a Translator or a language
 * name. An empty chain fills its own element from the first piece added.
 */
package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * <p>A class representing concatenated (chained) Localizeable
 * objects.</p>
 */
public class SimpleLocalizeableChain
implements LocalizeableChain, Serializable {
    

    private static final long serialVersionUID = 1L;



    public static LocalizeableChain empty () {
        // The only path that sets empty to true; the first append or prepend on such a chain fills
        // the node's own element and drops that call's separator.
        return new SimpleLocalizeableChain ( true );
    }
    

    
    /**
     * Leaves empty false with no element, so the chain renders as an empty string while isEmpty
     * still reports false.
     */
    protected SimpleLocalizeableChain () {
    }

    
    
    private SimpleLocalizeableChain ( boolean isEmpty ) {
        
        this.empty = isEmpty;
        
    }
    
    
    
    public SimpleLocalizeableChain (LocalizeableObject thisLocalizeable) {

        this.thisLocalizeable = thisLocalizeable;
        
    }
    
  
    
    /**
     * Used by clone; it takes the other node's prefix and suffix objects as they are.
     */
    private SimpleLocalizeableChain (
        boolean empty,
        LocalizeableObject thisLocalizeable, 
        LocalizeableChain prefix, Object prefixSeparator, 
        LocalizeableChain suffix, Object suffixSeperator) {

        this.empty = empty;
        this.thisLocalizeable = thisLocalizeable;
        this.prefix = prefix;
        this.prefixSeparator = prefixSeparator;
        this.suffix = suffix;
        this.suffixSeparator = suffixSeperator;

    }
  
    
    
    /**
     * The node's own element; null renders as an empty string.
     */
    private LocalizeableObject thisLocalizeable;
    /**
     * The next node towards the end; suffixSeparator is placed between this node's element and it.
     */
    private LocalizeableChain suffix;
    /**
     * The node towards the front; prefixSeparator is placed after its rendering and before this
     * node's element.
     */
    private LocalizeableChain prefix;
    private Object prefixSeparator;
    private Object suffixSeparator;
    private boolean empty = false;
    
    

    @Override
    public LocalizeableChain prepend (Object separator, Object appendix) {
        
        LocalizeableObject newPrefix = Loc.untranslated ( appendix );
        
        if ( empty ) {
            
            thisLocalizeable = newPrefix;
            empty = false;
            
        } else {
        
            if ( prefix == null ) {

                prefixSeparator = separator;
                prefix = new SimpleLocalizeableChain ( newPrefix );

            } else {

                // Recursing into prefix puts the new piece at the very front. Starting from 'A s1
                // X', prepend(s2, B) renders 'B s2 A s1 X', with each separator following the
                // newly added piece.
                prefix.prepend ( separator, newPrefix );

            }
            
        }

        return this;

    }


    
    
    @Override
    public LocalizeableChain append ( Object separator, Object appendix ) {

        LocalizeableObject newSuffix = Loc.untranslated ( appendix );
        
        if ( empty ) {
            
            thisLocalizeable = newSuffix;
            empty = false;
            
        } else {

            if ( suffix == null ) {
                
                suffixSeparator = separator;
                suffix = new SimpleLocalizeableChain ( newSuffix );
                
            } else {
                
                // Recursion walks to the last node, so one append takes time in proportion to the
                // chain's length. Starting from X, appending s1 A and then s2 B renders 'X s1 A s2
                // B'.
                suffix.append ( separator, newSuffix );
                
            }
            
        }

        return this;
        
    }


    
    
    @Override
    public LocalizeableChain prepend (Object newPrefix) {

        // Defaults the separator to a single space, as the one-argument append does.
        return prepend ( " ", newPrefix );
        
    }


    
    
    @Override
    public LocalizeableChain append (Object newSuffix) {

        return append ( " ", newSuffix );
        
    }


    
    
    @Override
    public String toString () {
        
        // Passes a null language. Only this node's own element falls back to its plain toString;
        // nested chains and separators receive the null unchanged.
        return toString ( (String) null );

    }


    
    
    @Override
    public String toString (Translator translator) {

        StringBuffer result = new StringBuffer ();
        result.append ( toStringPrefix ( translator ) );
        result.append ( toStringThis ( translator ) );
        result.append ( toStringSuffix ( translator ) );
        return result.toString ();
        
    }
    
    


    @Override
    public String toString ( String language ) {

        StringBuffer result = new StringBuffer ();
        result.append ( toStringPrefix ( language ) );
        result.append ( toStringThis ( language ) );
        result.append ( toStringSuffix ( language ) );
        return result.toString ();

    }



   private String toStringPrefix ( Translator translator ) {

        if ( prefix != null ) {

            return prefix.toString ( translator ) + translate ( prefixSeparator, translator );

        }

        return "";

    }

    
    
   
   private String toStringSuffix ( Translator translator ) {
        
        if ( suffix != null ) {
         
            return translate ( suffixSeparator, translator ) + suffix.toString ( translator );
            
        }
        
        return "";
        
    }
    
    
    
    private String toStringPrefix ( String language ) {

        if ( prefix != null ) {

            return prefix.toString ( language ) + translate ( prefixSeparator, language );

        }

        return "";

    }

    
    
   
   private String toStringSuffix ( String language ) {
        
        if ( suffix != null ) {
         
            return translate ( suffixSeparator, language ) + suffix.toString ( language );
            
        }
        
        return "";
        
    }

    
    
    
    /**
     * A null separator renders as nothing, a LocalizeableObject is localized, and anything else,
     * such as the ', ' string from Phrase.or, is used unchanged.
     */
    private static String translate ( Object separator, Translator translator ) {
        
        if ( separator == null ) {
            
            return "";
            
        } else if ( separator instanceof LocalizeableObject ) {
            
            return ( (LocalizeableObject) separator ).toString ( translator );
            
        } else {
            
            return separator.toString ();
            
        }
        
    }



    private static String translate ( Object separator, String language ) {

        if ( separator == null ) {

            return "";

        } else if ( separator instanceof LocalizeableObject ) {

            return ( (LocalizeableObject) separator ).toString ( language );

        } else {

            return separator.toString ();

        }

    }
    





    protected String toStringThis (Translator translator) {

        
        if ( thisLocalizeable == null ) {
            
            return "";
            
        } else {
        
            // A null translator falls back to the element's plain toString instead of passing null
            // on.
            if ( translator == null ) {

                return thisLocalizeable.toString ();

            } else {

                return thisLocalizeable.toString ( translator );

            }
            
        }
        
    }


    
    
    protected String toStringThis (String language) {
        
        if ( thisLocalizeable == null ) {
            
            return "";
            
        } else {
        
            if ( language == null ) {

                return thisLocalizeable.toString ();

            } else {

                return thisLocalizeable.toString ( language );

            }
            
        }
        
    }

    

    @Override
    public boolean isEmpty () {
        
        // Reports only the flag, not whether the chain renders any text; see the protected
        // constructor.
        return empty;
        
    }
    
    
    
    
    /**
     * Adds prefix and suffix. Objects that are not
     * LocalizeableObjects are added untranslated.
     * @param prefix Prefix to add.
     * @param suffix Suffix to add.
     */
    public void wrap ( Object prefix, Object suffix ) {
     
        // Uses the one-argument prepend and append, so both separators are single spaces:
        // wrap("(", ")") on X renders '( X )'.
        if ( prefix != null ) {
            prepend ( prefix instanceof LocalizeableObject 
                ? (LocalizeableObject) prefix
                : Loc.untranslated ( prefix.toString () ) );
        }
        if ( suffix != null ) {
            append ( suffix instanceof LocalizeableObject 
                ? (LocalizeableObject) suffix
                : Loc.untranslated ( suffix.toString () ) );
        }
        
    }

    

    @Override
    public LocalizeableChain clone() {
        // Copies references only, so the clone shares its prefix and suffix nodes with this chain.
        // Appending to either one when a suffix already exists changes what both render; appends
        // on a node with no suffix stay separate.
        return new SimpleLocalizeableChain ( 
            empty,
            thisLocalizeable, 
            prefix, prefixSeparator, 
            suffix, suffixSeparator );
    }



    @Override
    public LocalizeableObject capital() {
        return Loc.capital ( this );
    }


    
    
    @Override
    public LocalizeableObject uncapital() {
        return Loc.uncapital ( this );
    }


    
    
}
