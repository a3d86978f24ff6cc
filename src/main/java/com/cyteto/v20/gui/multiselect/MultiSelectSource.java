/*
 * Supplies a selection pane's entries: reload refreshes them, getCollection returns the current
 * list, and the filter methods narrow or restore it. needReloadOnChange decides whether a given
 * datastore change should trigger a reload.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public interface MultiSelectSource {

    void reload( );


    ValueList getCollection( );


    LocalizeableObject getTitle( );


    boolean needReloadOnChange( Document document );


    void applyFilter( FilterExecution fe );


    void removeFilter( );


    boolean isFiltered( );

}
