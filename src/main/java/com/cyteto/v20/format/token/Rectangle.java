/*
 * Base class for nested tokens laid out as boxes, such as Table. It holds vertical alignment,
 * border width and colour, and width and height, each as both an absolute size and a percentage.
 * The setters store values without checks.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

import java.awt.Color;

/**
 * Contains attributes of a rectangle.
 *
 */
public abstract class Rectangle extends NestedToken {

    /**
     * Values for vAlign. setVAlign accepts any byte, so callers must keep to these three.
     */
    public static final byte TOP = 1;
    public static final byte MIDDLE = 2;
    public static final byte BOTTOM = 3;

    /**
     * Top alignment unless set; border starts at 0 and borderColor at null.
     */
    private byte vAlign = TOP;
    private int border;
    /**
     * The absolute and percent forms both start at 0 and are stored separately, so setting one
     * does not clear the other.
     */
    private int widthAbsolute = 0;
    private float widthPercent = 0;
    private int heightAbsolute = 0;
    private float heightPercent = 0;
    private Color borderColor;

    public Color getBorderColor () {
        return borderColor;
    }


    public void setBorderColor ( Color borderColor ) {
        this.borderColor = borderColor;
    }


    public int getWidthAbsolute () {
        return widthAbsolute;
    }


    public void setWidthAbsolute ( int widthAbsolute ) {
        this.widthAbsolute = widthAbsolute;
    }


    public float getWidthPercent () {
        return widthPercent;
    }


    public void setWidthPercent ( float widthPercent ) {
        this.widthPercent = widthPercent;
    }


    public int getHeightAbsolute () {
        return heightAbsolute;
    }


    public void setHeightAbsolute ( int heightAbsolute ) {
        this.heightAbsolute = heightAbsolute;
    }


    public float getHeightPercent () {
        return heightPercent;
    }


    public void setHeightPercent ( float heightPercent ) {
        this.heightPercent = heightPercent;
    }


    public int getBorder () {
        return border;
    }


    public void setBorder ( int border ) {
        this.border = border;
    }


    public byte getVAlign () {
        return vAlign;
    }


    public void setVAlign ( byte vAlign ) {
        this.vAlign = vAlign;
    }

}
