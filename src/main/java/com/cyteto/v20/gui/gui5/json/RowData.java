/*
 * Describes one grid row: a value that identifies the row, and for each field its value, caption
 * and colours.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;

public interface RowData {

    /**
     * Identifies the row as a whole rather than any one field.
     */
    Value getRowValue();

    Value getValue(String fieldName);

    String getCaption(String fieldName);

    String getBackgroundColor(String fieldName,Application app,ColumnConfig columnConfig);

    String getForegroundColor(String fieldName,Application app);

}
