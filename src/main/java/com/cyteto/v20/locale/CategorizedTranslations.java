package com.cyteto.v20.locale;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

import java.util.Hashtable;

/**
 *
 * This class provides static methods for the translation of
 * document field contents using a set of categorized translations
 */
public class CategorizedTranslations {



    /**
     * Creates a new set of translations by searching all
     * fields in data that are multi-value fields whose
     * name starts with the value Translation_.
     * The return value is a hashtable with the entries
     * in and out.  in is a hashtable keyed by categories,
     * each entry of which is also a Hashtable keyed by
     * strings, mapping to translated strings for each particular
     * category.  out does the same, but with the opposite mappings
     * (e.g. value to key).
     */
    public static Hashtable createTranslations( Document data ) {

        // Returns the two direction tables "in" and "out", each keyed by the field name without
        // its "Translation_" prefix.
        Hashtable translations = new Hashtable();

        Hashtable in = new Hashtable();
        Hashtable out = new Hashtable();

        translations.put("in",in);
        translations.put("out",out);

        for ( int i = 0; i < data.size(); i++ )  {

            String fieldName = data.getName(i);
            if ( fieldName.startsWith( "Translation_" ) ) {

                // Removes the 12 characters of "Translation_" to get the category name.
                fieldName = fieldName.substring( 12 );
                Hashtable localIn = new Hashtable();
                Hashtable localOut = new Hashtable();

                in.put(fieldName,localIn);
                out.put(fieldName,localOut);

                ValueList translationCollection = data.collectionValue(i);

                if (translationCollection != null) {

                    for ( int j = 0; j < translationCollection.size(); j++ ) {

                        String translation = translationCollection.get(j).stringValue();

                        // Searching from index 1 lets a key start with "=", so "==x" gives key "="
                        // and value "x"; entries with no later "=" are ignored.
                        int index = translation.indexOf( "=", 1 );
                        if (index != -1) {
                            String key = translation.substring(0,index);
                            String value = translation.substring(index + 1);
                            localIn.put(key,value);
                            // A value repeated under two keys keeps only the last key in the
                            // reverse table.
                            localOut.put(value,key);
                        }
                    }
                }
            }
        }
        return translations;
    }



    /**
     * If in is true, the value is translated from the system to the
     * local notation, which requires a lookup in the hashtable
     * in (using type as a key).  If in is false, it is the other
     * way around.
     */
    public static String translate(Hashtable translations,
                                   String  type,
                                   String  value,
                                   boolean in) {

        // A missing table, type or value leaves the value as it is.
        if ((translations == null) ||
            (type == null) || (value == null)) return value;

        Hashtable direction = null;

        if (in) direction = (Hashtable)translations.get("in");
        else    direction = (Hashtable)translations.get("out");

        // Assumes the table came from createTranslations; a table without the direction entry
        // would throw here.
        Hashtable sub = (Hashtable)direction.get(type);

        if (sub == null) return value;

        String newValue = (String)sub.get(value);

        if (newValue == null) return value;

        return newValue;

    }


/**
 * Runs through the translations table to check whether or
 * not any given translation is present for a given value.
 */
    public static boolean hasTranslation(Hashtable translations,
                                         String  type,
                                         String  value,
                                         boolean in) {

        if ((translations == null) ||
            (type == null) || (value == null)) return false;

        Hashtable direction = null;

        if (in) direction = (Hashtable)translations.get("in");
        else    direction = (Hashtable)translations.get("out");

        Hashtable sub = (Hashtable)direction.get(type);

        if (sub == null) return false;
        if (sub.get(value) == null) return false;

        return true;

    }

}
