/*
 * Builds an ordered list of toolbar entries: separator and filler markers as the strings "-" and
 * "->", nested menus, actions and fields, in the order they were added. Menus are created here and
 * returned, so callers fill them after adding.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends Value {


    /**
     * Shares the key "v" with the inherited value field, but the merge and diff in Value never
     * touch it because it is private to this subclass.
     */
    @FieldName( "v" )
    private List<Object> entries = new ArrayList<Object>();



    public Toolbar() {
        name = "_toolbar";
    }


    public void addSeparator() {
        entries.add( "-" );
    }


    public void addFiller() {
        entries.add( "->" );
    }


    public Menu addMenu() {
        Menu menu = new Menu();
        entries.add( menu );
        return menu;
    }


    public void addAction( Action action ) {
        // Null actions and fields are silently dropped, so no null entry reaches the list.
        if ( action != null ) entries.add( action );
    }


    public void addField( Field field ) {
        if ( field != null ) entries.add( field );
    }


}
