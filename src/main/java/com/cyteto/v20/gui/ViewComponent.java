/*
 * Contract for a component placed in a view. It covers the component's name and placement, given
 * as a Geometry, four ints or a string; width and height as strings; background and foreground
 * colours given as Color, Value or int; opacity, visibility, the table the component belongs to
 * and list mode. It also covers horizontal and vertical alignment, tooltip, type, columns, rows
 * and a debug string.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Value;

import java.awt.Color;

public interface ViewComponent extends Views {
    void setName( String name );
    void setGeometry( com.cyteto.v20.gui.Geometry g );
    void setGeometry( int i, int j, int k, int l );
    void setGeometry( String string );
    void setWidth( String w );
    void setHeight( String h );
    void setBackgroundColor( Color color );
    void setBackgroundColor( Value color );
    void setBackgroundColor( int color );
    void setForegroundColor( Color color );
    void setForegroundColor( Value color );
    void setForegroundColor( int color );
    void setOpaque( boolean opaque );
    void setVisible( boolean visible );
    void setTable( String table );
    void setListMode( boolean list );
    String getName();
    int getX();
    int getY();
    com.cyteto.v20.gui.Geometry getGeometry();
    String getWidth();
    String getHeight();

    int getType();

    int getColumns();

    int getRows();

    Color getBackgroundColor();

    Color getForegroundColor();

    boolean getOpaque();

    boolean getVisible();

    String getTable();

    boolean getListMode();

    String debug();

    HAlign getHAlign();
    void setHAlign( HAlign align );

    VAlign getVAlign();
    void setVAlign( VAlign align );

    String getToolTip();
    void setToolTip( String toolTip );
}
