/*
 * Totals row of an edit list: it reuses the row construction with a fresh baseline map and no
 * AfterViewCreation action, and its isSumView() override keeps only sum columns, disables them and
 * blocks saving.
 */
package com.cyteto.v20.gui.editlist;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.ListColumns;

import java.awt.Color;
import java.util.HashMap;

public class EditListSumView extends EditListDocumentView {

    public EditListSumView(
        Document document,
        Geometry geometry,
        ListConfig listConfig,
        ListColumns listColumns,
        EditListView listView,
        Color bgColor
    ) throws ApplicationException {
        super(document, geometry, listConfig, listColumns, listView, bgColor, false, new HashMap<>());
    }

    @Override
    protected boolean isSumView() {
        return true;
    }


}
