/*
 * Adds row selection, stored as a set of row indexes separate from how entries are held, and
 * leaves the rest of the list model abstract.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;

import java.util.HashSet;
import java.util.Set;

/**
 * Methods that are independent from data representation
 */
public abstract class AbstractListModelWithSelection extends AbstractListModel {

    /**
     * selected indexes
     */
    private Set<Integer> selectedIndexes = new HashSet<>();

    /**
     * Passes every argument unchanged to AbstractListModel. The selection starts empty.
     */
    public AbstractListModelWithSelection(
            Application application,
            ListConfig config,
            FieldProperties fieldProperties,
            ColumnConfig columnConfig,
            Document document,
            int fieldIndex,
            boolean dropDown,
            ValueFormat valueFormat,
            String stateId,
            MultiSelectPane multiSelect,
            NewDocumentCreator newDocumentCreator,
            ListStyle listStyle ) {
        super(
                application,
                config,
                fieldProperties,
                columnConfig,
                document,
                fieldIndex,
                dropDown,
                valueFormat,
                stateId,
                multiSelect,
                newDocumentCreator,
                listStyle );
    }

    @Override
    public boolean getSelected( int index ) {
        // An index counts as selected only while it is in the set. Nothing here shifts stored
        // indexes when rows are removed or reordered.
        return selectedIndexes.contains( index );
    }

    @Override
    public void setSelected( int index, boolean selected ) {
        if( selected ) {
            // Adding an index that is already selected changes nothing, because the set ignores
            // duplicates.
            selectedIndexes.add( index );
        } else {
            // Set has only remove(Object), so the int is boxed and removed as a value, not as a
            // position. Removing an unselected index does nothing.
            selectedIndexes.remove( index );
        }
    }

}
