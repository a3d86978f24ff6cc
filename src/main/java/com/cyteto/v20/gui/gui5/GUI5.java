/*
 * Static helpers for the GUI5 protocol: icon and colour strings, dates to and from three fixed
 * text formats, dropdown and column-size changes passed on to the application or its global data
 * view, and pushing a changed grid into the current reply. updateGrid is the involved part. For
 * ordinary grids it sends one JSON value for the whole grid under the parent's ref. For grids
 * whose rows are NewDocumentLinks it builds a row view for each row, registers that view in the
 * commit buffer, sends the row's field values under the row's own ref, and recomputes the row's
 * conditional actions.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Actions;
import com.cyteto.v20.gui.gui5.protocol.ActionsValue;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.protocol.ValuesForRef;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class GUI5 {


    /**
     * SimpleDateFormat is not thread-safe, so each shared instance is used only inside a block
     * synchronized on that instance.
     */
    private static SimpleDateFormat GUI5_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat GUI5_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static SimpleDateFormat GUI5_TIME_FORMAT = new SimpleDateFormat("HH:mm");


    /**
     * Example: iconUrl("save", true) gives bsm-resources/gui5/images/save.png; with resources
     * false, the file name comes from ImageUtils and is placed under images/.
     */
    public static String iconUrl(String icon, boolean resources) {

        if (resources) {
            return "bsm-resources/gui5/images/" + icon + ".png";
        }
        else {
            return "images/" + ImageUtils.imageFromIcon(icon);
        }

    }


    public static String htmlColor(Color color) {
        return color == null ? null : HtmlUtils.format(color);
    }


    /**
     * Without a date, HH:mm is used whatever withTime says; with date and time the pattern is
     * yyyy-MM-dd'T'HH:mm:ss, otherwise yyyy-MM-dd. So withDate false and withTime true parses text
     * like 14:30, and unparsable text throws ParseException.
     */
    public static Date parseDate(String value, boolean withDate, boolean withTime) throws ParseException {

        if (J.isNull(value)) return null;

        SimpleDateFormat format = GUI5_DATE_FORMAT;
        if (!withDate) {
            format = GUI5_TIME_FORMAT;
        }
        else if (withTime) {
            format = GUI5_DATETIME_FORMAT;
        }

        synchronized (format) {
            return format.parse(value);
        }

    }


    /**
     * Picks the format the same way as parseDate; where parseDate returns null, this returns an
     * empty string.
     */
    public static String formatDate(Date date, boolean withDate, boolean withTime) {

        if (J.isNull(date)) return "";

        SimpleDateFormat format = GUI5_DATE_FORMAT;
        if (!withDate) {
            format = GUI5_TIME_FORMAT;
        }
        else if (withTime) {
            format = GUI5_DATETIME_FORMAT;
        }

        synchronized (format) {
            return format.format(date);
        }

    }


    /**
     * Does nothing when the view's application is not a Gui5Application.
     */
    public static void updateDropdown(Gui5EnabledView view, String fieldName) {
        Application application = view.getApplication();
        if (application instanceof Gui5Application) {
            ((Gui5Application) application).updateDropdown(view, fieldName);
        }
    }


    public static void updateGrid(
        Gui5Application application,
        View parentView,
        String gridFieldName,
        ValueList listBefore,
        ValueList listAfter,
        boolean reloadDropDowns
    ) {

        Reply reply = application.getCurrentTransaction();

        Values values = reply.getValues();
        Gui5Ref parentRef = parentView.getRef();

        // The first element of listBefore, or of listAfter when listBefore is empty, chooses the
        // path; only a document link that is a NewDocumentLink takes the per-row path, so two
        // empty lists take the whole-grid path.
        Value referenceValue = listBefore.size() > 0 ? listBefore.get(0) :
            (listAfter.size() > 0 ? listAfter.get(0) : null);
        DocumentLink reference = null;
        if (referenceValue != null) {
            reference = referenceValue.getType() == Value.DOCUMENT_LINK ? referenceValue.documentLinkValue() : null;
        }

        boolean gridWithNewDocumentLink = reference != null && reference instanceof NewDocumentLink;

        if (!gridWithNewDocumentLink) {

            // Whole-grid path: a single value built from the parent's grid columns and grid data
            // is added under the parent ref.
            com.cyteto.v20.gui.gui5.protocol.Value valueJSON = JSONMaker.createJSON(
                parentView,
                gridFieldName,
                reply,
                parentRef,
                parentView.getGridColumns(gridFieldName),
                parentView.getGridData(gridFieldName)
            );
            values.addValue(parentRef, valueJSON);

        }

        else {

            CommitBuffer commitBuffer = application.getCommitBuffer();

            // Clean up commit buffer and values cache
            for (Value value : listBefore) {
                if (!listAfter.contains(value)) {
                    Gui5Ref ref = new Gui5Ref(value.documentLinkValue());
                    commitBuffer.remove(ref);
                    values.remove(ref);
                }
            }

            List<String> rowFieldNames = null;
            Actions dynamicActions = null;
            // Conditional actions are looked up once for the whole new list; when they exist, each
            // row's actions are also appended to the reply's dynamic actions.
            ConditionalRowActions conditionalRowActions = DocumentUtils.getConditionalRowActions(listAfter, application);
            if (conditionalRowActions != null) {
                dynamicActions = reply.getActions();       // Append row actions to dynamic actions!
            }


            // Each new row gets a fresh edit row view built from its NewDocumentLink, and that
            // view is put into the commit buffer.
            for (Value value : listAfter) {

                // Value ref
                Gui5Ref ref = new Gui5Ref(value.documentLinkValue());

                // Create the row view
                Gui5EnabledView singleRowView = parentView.createEditRowView((NewDocumentLink) value.documentLinkValue(), false);

                // Put into commit buffer
                commitBuffer.put(singleRowView);

                // Create values list
                if (rowFieldNames == null) {
                    // Field names come from the first row view only and are reused for every later
                    // row, so a later row's extra fields are not sent.
                    rowFieldNames = new ArrayList<>();
                    J.addAll(rowFieldNames, singleRowView.getFieldNames());
                }
                for (String fieldName : rowFieldNames) {
                    com.cyteto.v20.gui.gui5.protocol.Value valueJSON = JSONMaker.createJSON(
                        singleRowView,
                        fieldName,
                        reply,
                        parentView.getRef(),
                        null,
                        null
                    );
                    // When dropdowns must reload, a value whose hasOptions is the string true is
                    // sent as update instead; all other values keep their setting.
                    if (reloadDropDowns && ((valueJSON.hasOptions != null) && valueJSON.hasOptions.equals("true"))) {
                        valueJSON.hasOptions = "update";
                    }
                    values.addValue(ref, valueJSON);
                }

                // Recalculate conditional row actions and add them to dynamic reply actions
                if (conditionalRowActions != null) {

                    // Each conditional action goes both to the row's own action value, requested
                    // with getActions(true), and to the reply-wide dynamic actions.
                    ValuesForRef valuesForRef = values.get(ref);
                    ActionsValue actionsValue = valuesForRef.getActions(true);
                    Collection<RowAction> conditionalrowActionsForRow = conditionalRowActions.getConditionalRowActions(
                        parentView,
                        value
                    );
                    for (RowAction rowAction : conditionalrowActionsForRow) {
                        Action action = JSONMaker.createActionFromRowAction(
                            rowAction,
                            parentRef,
                            rowAction.getFieldName(),
                            application
                        );
                        actionsValue.addAction(action);
                        dynamicActions.add(action);
                    }
                }

            }



        }

    }


    /**
     * The column size mode is kept in the application's GlobalDataView instance and read and
     * written only through these two methods.
     */
    public static ColumnSizeMode getColumnSizeMode(Gui5Application application) {
        return GlobalDataView.getInstance(application).getColumnSizeMode();
    }


    public static void setColumnSizeMode(Gui5Application application, ColumnSizeMode mode) {
        GlobalDataView.getInstance(application).setColumnSizeMode(mode);
    }


    /**
     * Parses the value's string with the date-only yyyy-MM-dd format; a null value or unparsable
     * text yields null instead of an exception.
     */
    public static DateTime dateValue(Value value) {

        if (value != null) {
            try {
                return new DateTime( GUI5.parseDate(value.stringValue(), true, false) );
            } catch (ParseException e) {
                return null;
            }
        }
        else return null;

    }

}
