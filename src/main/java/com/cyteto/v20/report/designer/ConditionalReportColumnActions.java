/*
 * Supplies each report designer column row with a single ValueBasedFormat action, whose icon shows
 * whether the column document linked from the row already has a value-based format. The linked
 * document is taken from the row if it is already loaded, and otherwise fetched through the
 * application.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConditionalReportColumnActions implements ConditionalRowActions {

    /**
     * Both actions share the same caption and the same actionEvent:ValueBasedFormat target and
     * differ only in id and icon, so either one raises the same event.
     */
    public static RowAction HAS_NO_FORMAT = new RowAction(
        "ValueBasedFormatFalse", "traffic_light_off_i1_16.gif", Loc.name("ValueBasedFormat"), "actionEvent:ValueBasedFormat", true, "Columns");
    public static RowAction HAS_FORMAT = new RowAction(
        "ValueBasedFormatTrue", "traffic_light_i1_16.gif", Loc.name("ValueBasedFormat"), "actionEvent:ValueBasedFormat", true, "Columns");


    @Override
    public Collection<RowAction> getConditionalRowActions(View parentView, Value row) {
        // checkDocument may return null; the document is then loaded through the application, and
        // a BsmException from that lookup is swallowed, leaving d null.
        Document d = row.documentLinkValue().checkDocument();
        if (d == null) {
            try {
                d = parentView.getApplication().getDocument(row.documentLinkValue());
            } catch (BsmException ignore) {
            }
        }

        List<RowAction> result = new ArrayList<>();
        // If no document can be resolved, an empty list is returned and the row gets no action.
        if (d != null) {
            if (d.getValue("ValueBasedFormat").isNull()) {
                result.add(HAS_NO_FORMAT);
            } else {
                result.add(HAS_FORMAT);
            }
        }
        return result;
    }

}
