/*
 * Holds the formatting attributes every token can carry, as plain fields with getters and setters.
 * There is no validation and no lookup of enclosing tokens here. A new token starts with Java's
 * field defaults, which are exactly the "not set" values.
 */
package com.cyteto.v20.format;

import java.awt.Color;
import java.io.Serializable;

/**
 * A formating token.
 *
 * Zero, false and null mean "not set": writers then look at the enclosing tokens.
 */
public abstract class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 means no font set; the other codes are stored as given.
     */
    private byte font;
    /**
     * 0 means no size set, so an explicit size of zero cannot be expressed.
     */
    private float fontSize;
    /**
     * False is indistinguishable from not set, which also holds for italic and underline.
     */
    private boolean bold;
    private boolean italic;
    private boolean underline;
    /**
     * Null colours are not set.
     */
    private Color foregroundColor;
    private Color backgroundColor;
    /**
     * 1 left, 2 center, 3 right, 4 justify.
     */
    private byte align;

    public byte getFont () {
        return font;
    }


    public void setFont ( byte font ) {
        this.font = font;
    }


    public float getFontSize () {
        return fontSize;
    }


    public void setFontSize ( float fontSize ) {
        this.fontSize = fontSize;
    }


    public boolean getBold () {
        return bold;
    }


    public void setBold ( boolean bold ) {
        this.bold = bold;
    }


    public boolean getItalic () {
        return italic;
    }


    public void setItalic ( boolean italic ) {
        this.italic = italic;
    }


    public boolean getUnderline () {
        return underline;
    }


    public void setUnderline ( boolean underline ) {
        this.underline = underline;
    }


    public Color getForegroundColor () {
        return foregroundColor;
    }


    public void setForegroundColor ( Color foregroundColor ) {
        this.foregroundColor = foregroundColor;
    }


    public Color getBackgroundColor () {
        return backgroundColor;
    }


    public void setBackgroundColor ( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }


    public byte getAlign () {
        return align;
    }


    public void setAlign ( byte align ) {
        // Any byte is stored as given, with no range check.
        this.align = align;
    }

}
