/*
 * Holds the ordered levels of a work-queue view along with its display name, a default query and a
 * column configuration. The order of add calls fixes each level's index, and get, getLevelCount
 * and the iterator all read the same list. The remaining fields are plain settings that this class
 * only stores and returns.
 */
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkQueueConfig implements Iterable<WorkQueueLevel> {


    private List<WorkQueueLevel> levels = new ArrayList<WorkQueueLevel>();


    private LocalizeableObject displayName;


    /**
     * Stays null until it is set.
     */
    private DocumentFinder defaultQuery;


    private String columnConfig;


    public LocalizeableObject getDisplayName() {
        return displayName;
    }


    public void setDisplayName( LocalizeableObject name ) {
        this.displayName = name;
    }


    public void add( WorkQueueLevel level ) {
        levels.add( level );
        // The index is the new size minus one, so the second level added gets 1.
        level.setIndex( levels.size() - 1 );
    }


    public WorkQueueLevel get( int index ) {
        return levels.get( index );
    }


    public int getLevelCount() {
        return levels.size();
    }


    @Override
    public Iterator<WorkQueueLevel> iterator() {
        return levels.iterator();
    }


    public DocumentFinder getDefaultQuery() {
        return defaultQuery;
    }


    public void setDefaultQuery( DocumentFinder defaultQuery ) {
        this.defaultQuery = defaultQuery;
    }


    public String getColumnConfig() {
        return columnConfig;
    }


    public void setColumnConfig( String columnConfig ) {
        this.columnConfig = columnConfig;
    }

}
