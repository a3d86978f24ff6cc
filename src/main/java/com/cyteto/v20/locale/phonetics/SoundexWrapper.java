package com.cyteto.v20.locale.phonetics;

import com.cyteto.v20.application.BsmLogger;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.language.Soundex;

/** Adapter for apache commons soundex codec
 * supporting different languages:
 * German, English */
public class SoundexWrapper {


    /**
     * Constructor matches the given name exactly against these constants. Any other name,
     * including null, falls back to English.
     */
    public enum Language {
        English,
        German

    }

    /**
     * Index-aligned with GERMAN_REMAP_OUT, so both strings must keep the same length. ß becomes S.
     * The umlauts become a space, which is not in ALPHABET, so prepare drops them.
     */
    private static final String GERMAN_REMAP_IN = "ßÄÖÜ";
    private static final String GERMAN_REMAP_OUT = "S   ";
    /**
     * Positions here match the digit positions in the mapping built by createMapping, one per
     * letter A to Z.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";


    private org.apache.commons.codec.language.Soundex soundex;

    private Language language = Language.English;
    private String values;

    /** Create wrapper with specified language
     * @param lang Language name, see the Language enum */
    public SoundexWrapper(String lang) {
        try {
            // valueOf throws for unknown names and for null. Both cases end in English.
            language = Language.valueOf(lang);
        } catch ( Throwable ex ) {
            language = Language.English;
        }
        // createMapping also sets values, which prepare needs in German mode, so this must run
        // before any encoding.
        this.soundex = new org.apache.commons.codec.language.Soundex( createMapping() );
    }

    public String getSoundexCode( String s ) {

        // s must not be null, since prepare calls s.length().
        return soundex.encode( prepare( s ) );

    }


    /** Prepare the string for the commons soundex codec.
     * The codec only works on english alphabet, in order to support the
     * other languages strange characters have to be removed. */
    protected String prepare( String s ) {

        int size = s.length();

        // German drops adjacent letters that share a code before encoding. Example: "Müller" gives
        // M(5), Ü dropped, L(4), second L(4) skipped, E(0), R(6), so "MLER". Dropped characters do
        // not reset lastCode, so "L-L" becomes "L".
        if ( language == Language.German ) {
            StringBuffer buffer = new StringBuffer();

            int lastCode = -1;
            for ( int i=0; i<size; i++ ) {
                char c = Character.toUpperCase( s.charAt( i ) );
                // remap
                int n = GERMAN_REMAP_IN.indexOf( c );
                if ( n != -1 ) {
                    c = GERMAN_REMAP_OUT.charAt( n );
                }
                int code = 0;
                n = ALPHABET.indexOf( c );
                if ( n != -1 ) {
                    try {
                        code = Integer.parseInt( "" + values.charAt( n ) );
                    } catch ( Throwable ex ) {

                    }
                    if ( code != lastCode )
                        buffer.append( c );
                    lastCode = code;
                }
            }

            return buffer.toString();


        } else if ( language == Language.English ) {
            StringBuffer buffer = new StringBuffer();
            for ( int i=0; i<size; i++ ) {
                char c = Character.toUpperCase( s.charAt( i ) );
                int n = ALPHABET.indexOf( c );
                if ( n != -1 )
                    buffer.append( c );
            }
            return buffer.toString();
        } else {
            return  s;
        }



    }


    /**
     * One digit per letter A to Z, e.g. L=4, M=5, R=6. It goes to the codec and is also kept in
     * values for the duplicate check in prepare.
     */
    private char[] createMapping() {

        values =  "01230120022455012623010202";

        return values.toCharArray();
    }

    /** Get the difference between the two strings. */
    public int getSoundexDiff( String s1, String s2 ) {

            try {
                // The commons codec returns how many code characters match, from 0 to 4. An
                // encoder failure is logged and also yields 0, the same as no match.
                return soundex.difference( prepare( s1 ), prepare( s2 ) );
            } catch (EncoderException ex) {
                BsmLogger.logger.fatal( ex );
                return 0;
            }

    }
}
