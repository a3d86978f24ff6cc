/*
 * Defines the "State" list column. Unlike the other fixed columns, it gives ListColumn no formats
 * and instead looks them up per row in a shared ValueFormatContainer. Each lookup uses the row's
 * document: its application and template for the visual formats, and its template for the text
 * format. Clones share the same container.
 */
package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

public class StateListColumn extends ListColumn implements Cloneable {

    private ValueFormatContainer valueFormatContainer;

    /**
     * The container is kept only in this subclass, so the two format getters below must be
     * overridden to use it.
     */
    public StateListColumn( SortOrder sortOrder, ValueFormatContainer valueFormatContainer ) {
        super(
                null,                  // idx
                new LocalizedString( "System", "State" ), // name
                sortOrder,             // sortOrder
                null, // vf
                null, // vbf
                ColumnType.STATE, // columnType
                null,                  // width
                false,                 // wordWrap
                null,                  // group
                null );                // newView

        this.valueFormatContainer = valueFormatContainer;

    }

    /**
     * Requires the entry to have a document. The visual formats come from the container, keyed by
     * that document's application, template and the field name.
     */
    @Override
    public ValueBasedFormats getValueBasedFormats( ListEntry entry, String field ) {
        return valueFormatContainer.getVisualFormat(
                entry.getDocument().getApplication(),

                entry.getDocument().getTemplate(),

                field );
    }

    /**
     * Unlike the visual lookup, the text format is keyed only by the document's template and the
     * field, without the application.
     */
    @Override
    public ValueFormat getValueFormat( ListEntry entry, String field ) {
        return valueFormatContainer.getTextFormat(
                entry.getDocument().getTemplate(),

                field );
    }

    /**
     * The clone keeps the current sort order and the same container reference, so both columns
     * resolve formats from one source.
     */
    @Override
    public ListColumn cloneColumn() {
        return new StateListColumn( getSortOrder(), valueFormatContainer );
    }
}
