/*
 * Defines the fixed "Description" list column, which passes only the caller's sort order and the
 * DESCRIPTION column type to ListColumn and leaves every format, width, group and view setting
 * unset.
 */
package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

public class DescriptionListColumn extends ListColumn {

    /**
     * Only the sort order varies between instances. The caption is always the localized
     * "Description" text from the "System" group, and word wrap is always off.
     */
    public DescriptionListColumn( SortOrder sortOrder ) {
        super(
                null,                  // idx
                new LocalizedString( "System", "Description" ), // name
                sortOrder,             // sortOrder
                null,                  // valueformat
                null,                  // vbf
                ColumnType.DESCRIPTION, // columnType
                null,                  // width
                false,                 // wordWrap
                null,                  // group
                null );                // newView

    }

}
