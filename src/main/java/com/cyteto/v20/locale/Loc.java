package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;

public class Loc {

    
    /**
     * Create a new chain that has the given <tt>prefix</tt> followed by the
     * given <tt>text</tt>.
     * 
     * @param prefix    Prefix (may be anything that {@link #makeLocalizeable(Object)} accepts,
     *                  most notably a <tt>String</tt>, a {@link LocalizeableObject} or a
     *                  Daytum class)
     * @param text      A {@link LocalizeableObject}
     * 
     * @return          A {@link LocalizeableObject} that is a chain of 'prefix' followed by 'text'
     * 
     */
    public static LocalizeableObject prepend( Object prefix, LocalizeableObject text ) {
        
        // A chain passed as text is changed in place, because makeChain returns it as is.
        return makeChain( text ).prepend( makeLocalizeable(prefix) );
        
    }

    
    /**
     * Create a new chain that has the given <tt>text</tt> followed by the
     * given <tt>postfix</tt>.
     * 
     * @param text      A {@link LocalizeableObject}
     * @param postfix   Suffix (may be anything that {@link #makeLocalizeable(Object)} accepts,
     *                  most notably a <tt>String</tt>, a {@link LocalizeableObject} or a
     *                  Daytum class)
     * 
     * @return          A {@link LocalizeableObject} that is a chain of 'text' followed by 'postfix'
     * 
     */
    public static LocalizeableObject append( LocalizeableObject text, Object postfix ) {
        
        return makeChain( text ).append( makeLocalizeable(postfix) );
        
    }

    
    /**
     * Null becomes an untranslated empty string, and LocalizeableObjects pass through unchanged.
     */
    private static LocalizeableObject makeLocalizeable( Object text ) {
        
        return Loc.untranslated(text);
        
    }
    
    
    /**
     * Returns the same object when text is already a chain, so later append or prepend calls
     * change the caller's object. Anything else gets wrapped in a new SimpleLocalizeableChain.
     */
    public static LocalizeableChain makeChain( LocalizeableObject text ) {
        
        if (text instanceof LocalizeableChain) {
            return (LocalizeableChain) text;
        } else {
            return new SimpleLocalizeableChain( text );
        }
        
    }

    
    /**
     * Create a 'localizeable' string that wraps the passed string and returns
     * untranslated by {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param name  A <tt>String</tt> (a {@link LocalizeableObject} will be passed through)
     * 
     * @return      A {@link LocalizeableObject} that returns the wrapped text untranslated
     * 
     * @see         Loc#untranslated(String)
     * 
     */
    public static LocalizeableObject untranslated( Object name ) {
        
        // Null becomes an empty text, so callers never get a null back.
        if ( name==null ) return untranslated( "" );
        if ( name instanceof LocalizeableObject) {
            return (LocalizeableObject) name;
        }
        else return untranslated( name.toString() );
        
    }
    
    
    /**
     * Create a 'localizeable' string that wraps the passed string and returns
     * untranslated by {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param name  A <tt>String</tt> to return untranslated
     * 
     * @return      A {@link LocalizedString} that returns the wrapped text untranslated
     * 
     */
    public static LocalizedString untranslated( String name ) {
        
        // A null category marks the text as untranslated in LocalizedString.toStringThis.
        return new LocalizedString(null, name);
        
    }
    
    
    /**
     * Return a {@link LocalizedString} with a caption category <tt>category</tt> and wrapping a given String <tt>caption</tt>
     * 
     * @param category      The caption category
     * @param caption       The caption to wrap
     * 
     * @return              A {@link LocalizedString} with the given caption category and wrapping the given caption string
     * 
     * @see                 LocalizedString
     * 
     */
    public static LocalizedString local( String category, String caption ) {
        
        // The cast to Object[] passes null as the array itself, not as a one-element array holding
        // null, so replacements stays null.
        return local( category, caption, (Object[]) null);
        
    }
        
        
    /**
     * Return a {@link LocalizedString} with a caption category <tt>category</tt> and wrapping a given <tt>caption</tt>.
     * The caption string may access replacements via $0, $1, etc.
     * 
     * @param category          The caption category
     * @param caption           The caption to wrap
     * @param replacement       The object of any type to be used as replacement
     * 
     * @return              A {@link LocalizedString} with the given caption category and wrapping the given caption string
     * 
     * @see                 LocalizedString
     * 
     */
    public static LocalizedString local( String category, String caption, Object... replacement ) {
        
        return new LocalizedString(category, caption, replacement );     
    
    }
    
    
    /**
     * Return a {@link LocalizedString} with a {@link Captions#PHRASES_CATEGORY}, wrapping <tt>phrase</tt>.
     * 
     * @param phrase        The phrase caption to wrap
     * 
     * @return              A {@link LocalizedString} with {@link Captions#PHRASES_CATEGORY}, wrapping <tt>phrase</tt>
     * 
     * @see                 LocalizedString
     * @see                 Captions
     * 
     */
    public static LocalizedString phrase( String phrase, Object... replacement ) {

        return phrase( 1, phrase, replacement );     
        
    }

    
    /**
     * Return a {@link LocalizedString} with a {@link Captions#PHRASES_CATEGORY}
     * caption string when <tt>count</tt> is 1, and a {@link Captions#PHRASES_PLURAL_CATEGORY}
     * caption string otherwise.
     * 
     * @param count         The count
     * @param phrase        The phrase
     * 
     * @return              A {@link LocalizedString} with {@link Captions#PHRASES_CATEGORY} 
     *                      when <tt>count=1</tt> or {@link Captions#PHRASES_PLURAL_CATEGORY},
     *                      wrapping <tt>phrase</tt>
     * 
     * @see                 LocalizedString
     * @see                 Captions
     * 
     */
    public static LocalizedString phrase( int count, String phrase, Object... replacement ) {

        // Any count other than 1, including 0 and negative counts, selects the plural category.
        if ( count==1 ) return new LocalizedString( Captions.PHRASES_CATEGORY, phrase, replacement );     
        else return new LocalizedString( Captions.PHRASES_PLURAL_CATEGORY, phrase, replacement );     
        
    }

    
    /**
     * Return a {@link LocalizedString} with a {@link Captions#NAMES_CATEGORY} caption string, wrapping <tt>name</tt>.
     * 
     * @param name          The name
     * 
     * @return              A {@link LocalizedString} with {@link Captions#NAMES_CATEGORY} 
     * 
     * @see                 LocalizedString
     * 
     */
    public static LocalizedString name( String name ) {
        
        return name( 1, name );
        
    }

    
    /**
     * Return a {@link LocalizedString} with a {@link Captions#NAMES_CATEGORY}
     * if <tt>count=1</tt> or {@link Captions#NAMES_PLURAL_CATEGORY}, otherwise,
     * wrapping <tt>name</tt>.
     * 
     * @param count         The count
     * @param name          The name
     * 
     * @return              A {@link LocalizedString} with {@link Captions#NAMES_CATEGORY} 
     *                      when <tt>count=1</tt> or {@link Captions#NAMES_PLURAL_CATEGORY},
     *                      wrapping <tt>name</tt>
     * 
     * @see                 LocalizedString
     * 
     */
    public static LocalizedString name( int count, String name ) {
        
        // Any count other than 1, including 0, selects the plural category.
        if ( count==1 ) return new LocalizedString( Captions.NAMES_CATEGORY, name );
        else return new LocalizedString( Captions.NAMES_PLURAL_CATEGORY, name );
        
    }


    /**
     * Create a new chain where <tt>text</tt> is 'wrapped' in <tt>prefix</tt>
     * and <tt>postfix</tt>.
     * 
     * @param prefix    Prefix (may be anything that {@link #makeLocalizeable(Object)} accepts,
     *                  most notably a <tt>String</tt>, a {@link LocalizeableObject} or a
     *                  Daytum class)
     * @param text      The 'inner' text
     * @param postfix   Postfix (may be anything that {@link #makeLocalizeable(Object)} accepts,
     *                  most notably a <tt>String</tt>, a {@link LocalizeableObject} or a
     *                  Daytum class)
     * 
     * @return          A {@link LocalizeableObject} that is a chain of 'prefix' 'text' and
     *                  'postfix'
     * 
     */
    public static LocalizeableObject wrap( Object prefix, LocalizeableObject text, Object postfix ) {
        
        SimpleLocalizeableChain wrapped = new SimpleLocalizeableChain( text );
        wrapped.wrap( prefix, postfix );
        return wrapped;
        
    }

    
    /**
     * Add two <tt>String</tt>s or {@link LocalizeableObject}s. Careful! This routine involves
     * three calls, {@link #makeLocalizeable(Object)} (twice) and {@link #makeChain(LocalizeableObject)},
     * so better use {@link #append(LocalizeableObject, Object)} or {@link #prepend(Object, LocalizeableObject)}
     * when the parameters to be combined are already the correct object types.
     * 
     * @param text1     The first text (accepts type parameters of {@link #makeLocalizeable(Object)})
     * @param text2     The second text (accepts type parameters of {@link #makeLocalizeable(Object)})
     * 
     * @return          A {@link LocalizeableChain}.
     * 
     * @see             #append(LocalizeableObject, Object)
     * @see             #prepend(Object, LocalizeableObject)
     */
    public static LocalizeableObject add( Object text1, Object text2 ) {
        
        // The first argument is wrapped into a chain, and the second is appended to that chain.
        return makeChain( makeLocalizeable( text1 ) ).append( makeLocalizeable(text2) );

    }
    
    
    /**
     * Create the 'serialized' version of a {@link LocalizeableObject}, containing
     * category and phrase if given. Only {@link LocalizedString} is supported; for other
     * objects a warning is logged and their plain string representation is returned.
     * 
     * @param local             A {@link LocalizeableObject}
     *                          
     * @return                  A string that contains the category of the caption (which could be missing)
     *                          and the phrase, like "Description<<>>Product description"                        
     * 
     * @see                     LocalizedString#serialize()
     * 
     */
    public static String format( LocalizeableObject local ) {
        
        if ( local instanceof LocalizedString ) return ((LocalizedString) local).serialize();
        else {
            String errorMsg = "Creating serialized format is only supported for class LocalizedString";
            BsmLogger.logger.warn( errorMsg, new RuntimeException( errorMsg ));
            // Fallback for types other than LocalizedString. A null local throws a
            // NullPointerException here.
            return local.toString();
        }
        
    }
    
    
    /**
     * Parses a text formatted by {@link Loc#format(LocalizeableObject)}
     * 
     * @param encoded           A <tt>String</tt> formatted by {@link #format(LocalizeableObject)}
     * @param defaultCategory   If the <tt>String</tt> is found not to contain a category,
     *                          <tt>defaultCategory</tt> is used.
     * 
     * @return                  A {@link LocalizeableObject}
     * 
     * @see #format(LocalizeableObject)
     * @see LocalizedString#serialize()
     * 
     */
    public static LocalizeableObject parse( String encoded, String defaultCategory ) {
        
        LocalizedString parsed = LocalizedString.deserialize( encoded );
        // Serialized strings with a blank category give a null category, which is replaced here by
        // defaultCategory.
        if ( J.isEmpty(parsed.getCaptionCategory())) {
            parsed.setCaptionCategory(defaultCategory);
        }
        return parsed;
        
    }
    
    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString property( String propertyName ) {
       
        return new LocalizedString( "Properties", propertyName );
        
    }
    
    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString system( String message, Object... replacements ) {
       
        return new LocalizedString( "System", message, replacements );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString system( String message ) {
       
        return new LocalizedString( "System", message );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString menu( String message, Object... replacements ) {

        return new LocalizedString( "Menu", message, replacements );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString toolip( String tooltip, Object... replacements ) {

        // Same as tooltip, kept under this spelling.
        return tooltip( tooltip, replacements );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString tooltip( String tooltip, Object... replacements ) {

        return new LocalizedString( "Tooltip", tooltip, replacements );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString error( String messsage, Object... replacements ) {
       
        return new LocalizedString( "Error", messsage, replacements );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString access( String messsage, Object... replacements ) {
       
        return new LocalizedString( "Access", messsage, replacements );
        
    }
    
    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString verb( String verb ) {
       
        return new LocalizedString( "Verb", verb );
        
    }

    
    /**
     * @see Loc#local(String, String, Object...)
     * 
     */
    public static LocalizedString query( String queryName) {
        
        return new LocalizedString( "Query", queryName );
        
    }

    
    /**
     * Create a {@link LocalizeableObject} where the first letter is capitalized.
     * 
     * @param caption       The caption
     * 
     * @return              A {@link LocalizeableObject} with first character capitalized.
     * 
     * @see #uncapital(Object)
     * 
     */
    public static LocalizeableObject capital( Object caption ) {
        
        return new Capital( caption );
        
    }

    
    /**
     * Create a {@link LocalizeableObject} where the first letter is uncapitalized.
     * 
     * @param caption       The caption
     * 
     * @return              A {@link LocalizeableObject} with first character uncapitalized.
     * 
     * @see #capital(Object)
     * 
     */
    public static LocalizeableObject uncapital( Object caption ) {
        
        return new Capital( caption, true );
        
    }

    
    /**
     * Always uses count 2, so the plural names category is selected.
     */
    public static LocalizedString plural( String name ) {
        
        //TODO develop
        return name( 2, name );
        
    }

    
}
