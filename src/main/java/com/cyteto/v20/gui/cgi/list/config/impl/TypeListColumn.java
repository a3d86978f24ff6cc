/*
 * Defines the fixed "Type" list column. The caller supplies the sort order, the text format and
 * the value-based formats, and the column type is always TYPE. Width, group, index and view stay
 * unset, and word wrap is off.
 */
package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

public class TypeListColumn extends ListColumn {

    /**
     * Both formats are passed straight to ListColumn, so either may be null if the caller gives
     * null.
     */
    public TypeListColumn( SortOrder sortOrder, ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {
        super(
                null,                  // idx
                new LocalizedString( "System", "Type" ), // name
                sortOrder,             // sortOrder
                valueFormat,           // valueformat
                valueBasedFormats,     // vbf
                ColumnType.TYPE,       // columnType
                null,                  // width
                false,                 // wordWrap
                null,                  // group
                null );                // newView

    }

}
