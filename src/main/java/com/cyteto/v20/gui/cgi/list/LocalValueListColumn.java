/*
 * Defines a list column of type ColumnType.LOCALVALUE, forwarding its arguments to ListColumn with
 * null in two slots the caller cannot set.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

public class LocalValueListColumn extends ListColumn {

    public LocalValueListColumn(String field, LocalizedString caption, ValueFormat valueFormat,
                                SortOrder sortOrder,
                                boolean showSum, EditorType editorType, ListLoader listLoader) {
        // ListColumn takes sortOrder before valueFormat, the reverse of this constructor's
        // parameter order.
        super(field, caption, sortOrder, valueFormat, null, ColumnType.LOCALVALUE, null, showSum, editorType, listLoader);
    }

}
