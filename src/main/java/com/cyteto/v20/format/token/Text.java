/*
 * A plain text token with an optional name and a lineBreak flag. Every constructor chains through
 * the no-argument one.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Token;

/**
 * Text content.
 *
 */
public class Text extends Token implements NamedToken {

    protected String text;
    protected boolean lineBreak = false;

    public Text () {}

    public Text ( String text ) {
        this();
        setText( text );
    }

    public Text ( String name, String text ) {
        this( text );
        setTokenName( name );
    }

    public Text ( String text, boolean lineBreak ) {
        this( text );
        this.lineBreak = lineBreak;
    }

    /**
     * Factory that sets the lineBreak flag and leaves the name null.
     */
    public static Text line ( String text ) {
        return new Text( text, true );
    }

    /**
     * Null text reads as an empty string here and in getTokenString, while toString prints the raw
     * field and gives "Text (null)".
     */
    public String getText () {
        return (text == null) ? "" : text;
    }

    public void setText ( String text ) {
        this.text = text;
    }

    public boolean getLineBreak () {
        return lineBreak;
    }

    public void setLineBreak ( boolean lineBreak ) {
        this.lineBreak = lineBreak;
    }

    @Override
    public String toString () {
        return "Text (" + text + ")";
    }


    /**
     * Stays null unless the two-string constructor or setTokenName supplies a name.
     */
    private String name = null;

    @Override
    public String getTokenName() {
        return name;
    }

    @Override
    public void setTokenName(String name) {
        this.name = name;
    }


    @Override
    public String getTokenString () {
        return getText();
    }
}
