/*
 * Holds the ordered levels of a hierarchic view and an optional display name. The order of add
 * calls fixes each level's index, so levels are added top-down, and get, getLevelCount and the
 * iterator all read the same list.
 */
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HierarchyConfig implements Iterable<HierarchyLevel> {


    private List<HierarchyLevel> levels = new ArrayList<HierarchyLevel>();

    private LocalizedString displayName;


    public LocalizedString getDisplayName() {
        return displayName;
    }


    public void setDisplayName( LocalizedString name ) {
        this.displayName = name;
    }


    public void add( HierarchyLevel level ) {
        levels.add( level );
        // The index is the new size minus one, so the first level added gets 0 and the third gets
        // 2.
        level.setIndex( levels.size() - 1 );
    }


    public HierarchyLevel get( int index ) {
        return levels.get( index );
    }


    public int getLevelCount() {
        return levels.size();
    }


    @Override
    public Iterator<HierarchyLevel> iterator() {
        return levels.iterator();
    }

}
