/*
 * Holds caption translations as language → category → caption → translation, plus a mirror
 * language "<language>.back" that maps each translation to its caption in the same category.
 * reload clears everything, parses the standard source and then the customized source from
 * CaptionsConfig, and finally expands ${...} placeholders inside translations. get resolves a
 * caption, with extra syntax for caption lists, phrases and ${category:caption}. getBack and
 * retranslate read the .back maps, and set writes both directions. The entry count is cached in
 * size and reset by reload and set.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Captions implements Reloadable, ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When true, get appends "_" and the untranslated caption to each looked-up result, so the
     * translation "Client" for "Customer" yields "Client_Customer".
     */
    public static boolean devmode = false;

    /**
     * Keyed by language names and by the same names with ".back" appended; iteration follows
     * first-insertion order.
     */
    public SortedLanguages sortedLanguages = new SortedLanguages();

    private static Logger logger = Logger.getLogger( "bsm.locale" );

    /**
     * Used by the two-argument get, and therefore by placeholders without a category such as
     * ${Save}.
     */
    private static String DEFAULT_CATEGORY = "Application"; 

    public static String NAMES_CATEGORY = "Document";

    public static String NAMES_PLURAL_CATEGORY = "Document.Plural";

    public static String PHRASES_CATEGORY = "Phrases";

    public static String PHRASES_PLURAL_CATEGORY = "Phrases.Plural";

    private static Captions instance;

    public final static String PROPERTIES_CATEGORY = "Properties";

    public final static String SYSTEM_CATEGORY = "System";

    public final static String MENU_CATEGORY = "Menu";

    public final static String ERROR_CATEGORY = "Error";

    public final static String ACCESS_CATEGORY = "Access";

    public final static String TOOLTIP_CATEGORY = "Tooltip";

    public static final String VERB_CATEGORY = "Verb";

    public static final String QUERY_CATEGORY = "Query";

    private CaptionsConfig config;


    /**
     * Loads at once, so the config must already supply its sources here.
     */
    public Captions( CaptionsConfig config ) {
        this.config = config;
        reload();

    }


    /**
     * Retrieves a translation of "caption".
     *
     * @param category the category used in Captions.txt. If the caption
     *        is not found as given, its upper case form is looked up.
     * @param caption the caption (untranslated)
     * @param languageName language which is key to one of the hash maps associated
     *         with the languages in the Captions.txt file.
     */
    public String get( String category, String caption, String languageName ) {
        // Null yields an empty string; a blank caption is returned as is without any lookup.
        if ( caption == null ) return "";
        if ( caption.trim().length() == 0 ) return caption;

        // check for a list of captions
        if ( caption.indexOf( "<<>>" ) != -1 ) {
            // A caption holding "<<>>" is a list. The first part is a phrase in the given
            // category. Each further part is a replacement, placed in NAMES_CATEGORY unless it has
            // its own prefix, as in "Title<<>>Menu:Save".
            LocalizedString localizedString = null;
            for ( String sub : caption.split( "<<>>" ) ) {
                if ( localizedString == null ) {
                    localizedString = new LocalizedString( category, sub );
                }
                else {
                    String subCategory = NAMES_CATEGORY;
                    if ( sub.indexOf( ':' ) != -1 ) {
                        subCategory = StringUtils.beforeFirst( sub, ':' );
                        sub = StringUtils.afterFirst( sub, ':' );
                    }
                    localizedString.addReplacement( new LocalizedString( subCategory, sub ) );
                }
            }
            return localizedString.toString( languageName );
        }

        // check for language dependent phrase
        if ( caption.indexOf( ":::" ) != -1 ) {
            // For "P:::A:::B", the phrase P is translated recursively. A and B become replacements
            // in the same category. The result is rendered through a SimpleTranslator bound to
            // this language.
            String[] elements = caption.split( ":::" );

            String phrase = get( category, elements[ 0 ], languageName );
            String[] replacements = Arrays.copyOfRange( elements, 1, elements.length );

            LocalizedString[] localizedReplacements = new LocalizedString[ replacements.length ];
            for ( int i = 0; i < replacements.length; i++ ) localizedReplacements[ i ] = new LocalizedString( category, replacements[ i ], languageName );

            return new LocalizedString( null, phrase, localizedReplacements ).toString( new SimpleTranslator( languageName, this, null ) );
        }

        // check for ${xxxx} pattern and extract category
        if ( caption.startsWith( "${" ) && caption.endsWith( "}" ) ) {

            // "${Menu:Save}" becomes category "Menu" and caption "Save". Without a colon only the
            // braces are stripped, and the passed category is kept.
            caption = J.after( caption, "${" );
            caption = J.beforeLast( caption, "}" );

            int sep = caption.indexOf( ':' );
            if ( sep != -1 ) {
                category = J.beforeFirst( caption, ":" );
                caption = J.afterFirst( caption, ":" );
            }

        }

        Map<String,Map<String,String>> categories = sortedLanguages.get(languageName);
        // An unknown language returns the caption untranslated, without the devmode suffix.
        if (categories == null) return caption;

        String translation = null;
        String captionTrimmed = caption.trim();
        Map<String,String> captions = categories.get(category);
        if ( captions != null ) {
            // The lookup uses the trimmed caption, trying the exact form first and then the
            // upper-case form. When both fail, the caption is returned as passed, untrimmed.
            translation = captions.get(captionTrimmed);
            if ( translation == null )
                translation = captions.get(captionTrimmed.toUpperCase());

        }
        if (translation == null) translation = caption;
        if (devmode) return translation + "_" + caption;
        else return translation;
    }



    /**
     * Looks up the untranslated caption for a translation in the given
     * category of the language's back translations. Returns the translation
     * itself if the language has no back translations, and null if the
     * category or the translation is unknown.
     */
     public String getBack( String category, String translation, String languageName ) {

         if (translation == null) return "";
         if (translation.trim().length() == 0) return translation;

         Map<String,Map<String,String>> categoriesBack = sortedLanguages.get(languageName + ".back");
         if (categoriesBack == null) return translation;

         String caption = null;
         // Unlike get, this lookup is exact: there is no trimming and no upper-case retry.
         Map<String,String> translations = categoriesBack.get(category);
         if (translations != null) caption = translations.get(translation);

         return caption;
     }



    /*
     * For a given word, this method returns a map of category names (keys)
     * and translations (values) for all categories of the language which
     * contain the word as a caption. Returns null if nothing is found.
     */
    public Map<String,String> translate(String language, String word) {
        if (word == null) return null;

        Map<String,String> result = null;
        Map<String,Map<String,String>> categories = sortedLanguages.get(language);
        if (categories == null) return null;
        Iterator<String> i = categories.keySet().iterator();
        while (i.hasNext()) {
            String category = i.next();
            Map<String,String> translations = categories.get(category);
            if (translations != null) {
                String caption = translations.get(word);
                if (caption != null) {
                    if (result == null) result = new HashMap<String,String>();
                    result.put(category,caption);
                }
            }
        }
        return result;
    }

    /**
     * Mirror of translate over "<language>.back". It maps each category holding the translated
     * word to the caption stored for it. Returns null when the word or the back language is
     * missing, or when no category matches.
     */
    public Map<String,String> retranslate(String language, String word) {

        if (word == null) return null;
        Map<String,String> result = null;
        Map<String,Map<String,String>> categoriesBack = sortedLanguages.get(language + ".back");
        if (categoriesBack == null) return null;
        Iterator<String> i = categoriesBack.keySet().iterator();
        while (i.hasNext()) {
            String category = i.next();
            Map<String,String> translations = categoriesBack.get(category);
            if (translations != null) {
                String caption = translations.get(word);
                if (caption != null) {
                    if (result == null) result = new HashMap<String,String>();
                    result.put(category,caption);
                }
            }
        }
        return result;
    }

    @Override
    public void reload() {

        // Clearing first drops any entries added through set. Reading the standard source before
        // the customized one lets customized lines overwrite standard entries for the same
        // caption. An IOException from one source is logged, and the other source is still read.
        sortedLanguages.clear();
        size = null;

        try ( Reader reader = config.getStandardSource() ) {
            if (reader != null) {
                reload( reader );
            }
        } catch ( IOException ex ) {
            logger.error( "Cannot load standard captions", ex );
        }
        try ( Reader reader = config.getCustomizedSource() ) {
            if ( reader != null ) {
                reload( reader );
            }
        } catch ( IOException ex ) {
            logger.error( "Cannot load standard captions", ex );
        }
        // Runs only after both sources are loaded, so a placeholder may refer to a caption from
        // either file.
        resolvePlaceholder();
    }


    /**
     * Parses three line kinds: "___Language=<name>", "___Category=<name>" and
     * ">>C=<caption><<>>T=<translation>". Entries go to the category chosen by the latest category
     * line. Lines before any language line, entry lines before any category line, and all other
     * lines are ignored.
     */
    private void reload( Reader reader ) throws IOException {

        Map<String,Map<String,String>> categories = null;
        Map<String,Map<String,String>> categoriesBack = null;

        Map<String,String> category = null;
        Map<String,String> categoryBack = null;

        String categoryName = null;

        BufferedReader in = new BufferedReader( reader );

        String line = in.readLine();

        while( line != null ) {

            try {
                if ( line.startsWith( "___Language=" ) ) {

                    // Both header prefixes are 12 characters long, so substring(12) leaves just
                    // the name.
                    String languageName = line.substring(12).trim();
                    categories = sortedLanguages.get(languageName);
                    // Existing maps are reused, so the customized file or a repeated header adds
                    // to earlier entries instead of replacing them.
                    if (categories == null) categories = new HashMap<String,Map<String,String>>();
                    categoriesBack = sortedLanguages.get(languageName + ".back");
                    if (categoriesBack == null) categoriesBack = new HashMap<String,Map<String,String>>();

                    sortedLanguages.put(languageName,categories);
                    sortedLanguages.put(languageName + ".back",categoriesBack);
                }

                if (categories != null) {

                    if (line.startsWith("___Category=")) {

                        categoryName = line.substring(12).trim();
                        category = categories.get(categoryName);
                        if (category == null) category = new HashMap<String,String>();
                        categoryBack = categoriesBack.get(categoryName);
                        if (categoryBack == null) categoryBack = new HashMap<String,String>();

                        categories.put(categoryName,category);
                        categoriesBack.put(categoryName,categoryBack);

                    }

                    if ( ( category != null ) && ( line.startsWith(">>C=") ) ) {

                        // For ">>C=Save<<>>T=Store", translationStart is 8. The caption is
                        // characters 4 to 8, "Save", and the translation starts at 14, "Store". A
                        // line without "<<>>T=" makes substring throw, and the catch below logs
                        // it.
                        String captionName = line.substring(4);
                        int translationStart = line.indexOf("<<>>T=");
                        captionName = captionName.substring( 0, translationStart - 4).trim();
                        String translation = line.substring( translationStart + 6).trim();

                        // The entry is skipped only when three things hold: the caption equals its
                        // translation, that text is already back-mapped, and it is back-mapped to
                        // a different caption. For example, "Open → Open" is skipped after "Opened
                        // → Open".
                        String translationStored = categoryBack.get( translation );
                        if (( translationStored == null ) ||
                            ( ! captionName.equals( translation ) ) ||
                              ( translation.equals( translationStored ) ) ) {

                            category.put(captionName,translation);

                            // A translation containing a complete ${...} gets no back entry here.
                            // resolvePlaceholder later adds one for the expanded text through set.
                            int varStart = translation.indexOf( "${" );
                            int varEnd = varStart == -1 ? -1 : translation.indexOf( "}", varStart );
                            if ( ( varStart == -1 ) || ( varEnd <= varStart ) )
                                categoryBack.put( translation, captionName );

                        } else {
                            logger.debug(
                                "please delete duplicate caption:\n\tcategory          =" +
                                    categoryName +
                                    "\n\tcaption           =" + captionName +
                                    "\n\ttranslation       =" + translation +
                                    "\n\ttranslated earlier=" + translationStored);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // A failing line is logged and parsing moves on. An IOException from readLine
                // still ends this method.
                logger.error("Error in line: " + line,ex);
            }
            line = in.readLine();
        }


    }


    /**
     * Expands placeholders in every entry of every key in sortedLanguages, the .back keys
     * included. It walks copies of the key lists and entry sets because set, called inside the
     * loop, adds to these maps and to the language list.
     */
    private void resolvePlaceholder() {

        for ( String language : new HashSet<>( sortedLanguages.keySet() ) ) {
            Map<String,Map<String,String>> languageCategories = sortedLanguages.get( language );
            for ( String languageCategoryName : new HashSet<>( languageCategories.keySet() ) ) {
                Map<String, String> categoryCaptions = languageCategories.get( languageCategoryName );

                for ( Map.Entry<String,String> entry : new HashSet<>( categoryCaptions.entrySet() ) ) {
                    String caption = entry.getKey();
                    String translation = entry.getValue();

                    boolean changed = false;
                    int varStart = translation.indexOf( "${" );
                    int varEnd = varStart == -1 ? -1 : translation.indexOf( "}", varStart );
                    // Each pass replaces the first complete placeholder and rescans from the
                    // start, so placeholders inside substituted values are expanded too. For
                    // example, "New ${Document:Order}" becomes "New " plus get("Document",
                    // "Order"), lower-cased, as in "New order". An unknown name resolves to the
                    // name itself, because get falls back to the caption.
                    while ( ( varStart != -1 ) && ( varEnd > varStart ) ) {
                        changed = true;
                        String result = translation.substring( 0, varStart );
                        String variable = translation.substring( varStart + 2, varEnd );
                        int sepIndex = variable.indexOf( ':' );
                        if ( sepIndex == -1 )
                            variable = get( variable, language );
                        else
                            variable = get( variable.substring( 0, sepIndex ), variable.substring( sepIndex + 1 ), language );
                        variable = variableToLowerCase( variable, language, varStart );
                        result += variable;
                        result += translation.substring( varEnd + 1 );
                        translation = result;

                        varStart = translation.indexOf( "${" );
                        varEnd = varStart == -1 ? -1 : translation.indexOf( "}", varStart );
                    }

                    // set also stores the expanded translation in the .back map.
                    if ( changed )
                        set( language, languageCategoryName, caption, translation );
                }

            }
        }

    }


    /**
     * Outside "German", a substituted value that does not start the translation gets its first
     * letter lower-cased. When varStart is 0, or in German, the value is kept as is.
     */
    private String variableToLowerCase( String variable, String language, int varStart ) {
        if ( ! language.equals( "German" ) )
            if ( !variable.isEmpty() )
                if ( varStart > 0 )
                    variable = variable.substring( 0, 1 ).toLowerCase() + variable.substring( 1 );
        return variable;
    }


    public void set( String language, String category, String caption, String translation ) {

        // Any null argument makes this a no-op.
        if (( language == null ) || ( category == null ) ||
            ( caption == null ) || ( translation == null )) return;

        Map<String,Map<String,String>> languageCategories = sortedLanguages.get( language );
        if ( languageCategories == null ) {
            languageCategories = new HashMap<>();
            sortedLanguages.put ( language, languageCategories );
        }

        Map<String,String> categoryCaptions = languageCategories.get( category );
        if ( categoryCaptions == null ) {
            categoryCaptions = new HashMap<>();
            languageCategories.put( category, categoryCaptions );
        }

        categoryCaptions.put( caption, translation );


        languageCategories = sortedLanguages.get( language + ".back" );
        if ( languageCategories == null ) {
            languageCategories = new HashMap<>();
            sortedLanguages.put ( language + ".back", languageCategories );
        }

        categoryCaptions = languageCategories.get( category );
        if ( categoryCaptions == null ) {
            categoryCaptions = new HashMap<>();
            languageCategories.put( category, categoryCaptions );
        }

        // The back entry maps translation to caption. An earlier caption with the same translation
        // in this category is overwritten.
        categoryCaptions.put( translation, caption );

        // The cached count is now stale.
        size = null;

    }


    public List<String> getAllCaptions( String category, String caption ) {
        return getAllCaptions( category, caption, true );
    }


    /**
     * Translates the caption into each non-.back language, in load order. Server.getServer() is
     * called even when onlyActiveLanguages is false, so a server must be available in both cases.
     */
    public List<String> getAllCaptions( String category, String caption, boolean onlyActiveLanguages ) {
        List<String> result = new ArrayList<>();
        Set<String> filter = Server.getServer().getAccessManager().getActiveLanguages();
        Iterator<String> i = sortedLanguages.keySet().iterator();
        while (i.hasNext()) {
            String language = i.next();
            if ( language.endsWith( ".back" ) ) continue;
            if ( ( onlyActiveLanguages ) && ( ! filter.contains( language ) ) ) continue;
            result.add(get(category,caption,language));
        }
        return result;
    }

    public String get(String name, String language) {
        return get(DEFAULT_CATEGORY,name,language);
    }


    public Collection<String> getLanguages() {
        // Returns the internal ordered list itself, .back names included.
        return this.sortedLanguages.keySet();
    }

    public boolean hasLanguage(String language) {
        return sortedLanguages.containsKey(language);
    }


    public static Captions getInstance() {
        // Returns the server's Captions object.
        return Server.getServerCaptions();
    }


    public Set<String> getCategories() {
        // Sorted union of the category names of all languages, the .back maps included.
        SortedSet<String> categories = new TreeSet<String>();
        for ( Map<String,Map<String,String>> language : sortedLanguages.values() )
            categories.addAll( language.keySet() );
        return categories;
    }


    public Set<String> getCaptionsForCategory(String category) {
        return getCaptionsForCategory( category, false );
    }


    /**
     * Sorted union of the caption keys for the category. With includeBacks, the .back maps add
     * their keys, which are translations.
     */
    public Set<String> getCaptionsForCategory(String category, boolean includeBacks) {
        SortedSet<String> captions = new TreeSet<String>();
        for ( String language : sortedLanguages.keySet() ) {
            if ( ! includeBacks && language.endsWith( ".back" ) ) continue;
            Map<String,Map<String,String>> languageCategories = sortedLanguages.get( language );
            Map<String,String> captionsForLanguage = languageCategories.get( category );
            if ( captionsForLanguage != null )
                captions.addAll( captionsForLanguage.keySet() );
        }
        return captions;
    }

    public Set<String> getLanguages( boolean includeBacks ) {
        // Sorted alphabetically, unlike getLanguages(), which keeps load order.
        SortedSet<String> result = new TreeSet<>();
        for ( String language : sortedLanguages.keySet() ) {
            if (!includeBacks && language.endsWith(".back")) continue;
            result.add( language );
        }
        return result;
    }


    /**
     * Pairs the language map with a list of names kept in first-insertion order. put appends only
     * new names, so replacing a language's maps keeps its position. clear empties both, and
     * nothing removes a single name.
     */
    private class SortedLanguages implements Serializable {

        private static final long serialVersionUID = 1L;

        private Map<String,Map<String,Map<String,String>>> languages = new HashMap<String,Map<String,Map<String,String>>>();

        private List<String> sorted = new ArrayList<String>();


        Map<String,Map<String,String>> get( String languageName ) {
            return languages.get( languageName );
        }


        Collection<Map<String,Map<String,String>>> values() {
            return languages.values();
        }


        boolean containsKey( String language ) {
            return languages.containsKey( language );
        }


        List<String> keySet() {
            return sorted;
        }


        void put( String languageName, Map<String,Map<String,String>> categories ) {
            if ( ! languages.containsKey( languageName ) )
                sorted.add( languageName );
            languages.put( languageName, categories );
        }


        void clear() {
            languages.clear();
            sorted.clear();
        }

    }


    /**
     * Null means the count must be recomputed.
     */
    private Integer size;

    /**
     * Sums the entries of every category in every language, .back maps included. One language with
     * 10 captions, each back-mapped, counts 20.
     */
    public int size() {
        if ( size == null ) {
            size = 0;
            for ( Map<String,Map<String,String>> language : sortedLanguages.values() ) {
                for ( Map<String,String> category : language.values() ) {
                    size += category.size();
                }
            }
        }
        return size;
    }

}
