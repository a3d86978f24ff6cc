/*
 * Select field model over a HierarchicCollection that shows each entry as a Value built from its
 * caption. Only the selected index is kept. There are no filters and no icons, and the list cannot
 * be added to or replaced.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.HierarchicCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Collections;
import java.util.List;

public class HierarchySelectfieldModel implements SelectfieldModel {

    private int currentIndex;

    private HierarchicCollection hierarchy;

    public HierarchySelectfieldModel( Application application, HierarchicCollection hierarchy ) {
        this.currentIndex = -1;
        this.hierarchy = hierarchy;
    }

    @Override
    public Value getSelected() {
        // Only -1 means no selection; any other index goes straight to hierarchy.getCaption.
        if ( currentIndex == -1 ) {
            return null;
        }
        return new Value( hierarchy.getCaption( currentIndex ) );
    }

    @Override
    public int getSelectedIndex() {
        return currentIndex;
    }

    @Override
    public Value get( int i ) {
        return new Value( hierarchy.getCaption( i ) );
    }

    @Override
    public int size() {
        return hierarchy.size();
    }

    @Override
    public int add( Object value ) {
        // Adding always fails, here with a NullPointerException that carries the message.
        throw new NullPointerException( "add is not supported in hierarchic selectfields" );
    }

    @Override
    public void setSelected( int index ) {
        currentIndex = index;
    }

    @Override
    public String getIcon( int index ) {
        return null;
    }

    @Override
    public List< SelectFilter > getFilters() {
        return Collections.emptyList();
    }

    @Override
    public boolean getShowFilters() {
        return false;
    }

    /**
     * Ignored, because the entries always come from the hierarchy.
     */
    @Override
    public void setSelection( ValueList collection ) {
    }

}
