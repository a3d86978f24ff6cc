/*
 * Wraps a caption so that its translation comes out with the first letter upper-cased or, when the
 * lowercase flag is set, lower-cased. Both toString variants first translate through
 * Loc.untranslated(caption) and then pass the text through modify. capital() and uncapital()
 * return this when the flag already matches, and otherwise a new wrapper around the same caption
 * with the opposite flag.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.J;

import org.apache.velocity.util.StringUtils;

public class Capital implements LocalizeableObject {

    private Object caption;

    private boolean lowercase;


    public Capital( Object caption ) {
        this( caption, false );
    }


    public Capital( Object caption, boolean lowercase ) {
        this.caption = caption;
        this.lowercase = lowercase;
    }


    @Override
    public String toString( Translator translator ) {
        String translated = Loc.untranslated( caption ).toString( translator );
        return modify( translated );
    }


    @Override
    public String toString( String languageName ) {
        String translated = Loc.untranslated( caption ).toString( languageName );
        return modify( translated );
    }


    /**
     * A null translation is returned unchanged. In lowercase mode only the first character
     * changes, so "Order" becomes "order". A one-character text skips the substring step.
     * Otherwise Velocity's capitalizeFirstLetter handles the text.
     */
    private String modify( String translated ) {
        if ( J.notNull( translated ) ) {
            if ( lowercase ) {
                if ( translated.length() == 1 ) {
                    return "" + Character.toLowerCase( translated.charAt( 0 ) );
                } else {
                    return "" + Character.toLowerCase( translated.charAt( 0 ) ) +
                            translated.substring( 1 );
                }
            } else {
                return StringUtils.capitalizeFirstLetter(translated);
            }
        } else {
            return translated;
        }
    }


    @Override
    public LocalizeableObject capital() {
        if ( !lowercase ) {
            return this;
        } else {
            return new Capital( caption, false );
        }
    }


    @Override
    public LocalizeableObject uncapital() {
        if ( lowercase ) {
            return this;
        } else {
            return new Capital( caption, true );
        }
    }

}
