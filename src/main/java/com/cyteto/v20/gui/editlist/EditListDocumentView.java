/*
 * Builds one row of an edit list as a view over a single document. The constructor runs the
 * document's BeforeViewCreation action, adds one list-mode field for each list column whose value
 * the document holds, and records each field's starting value in the caller's originalValues map.
 * It then optionally runs AfterViewCreation. Finally it installs itself as its own action
 * listener, forwarding every event first to the listener found earlier and then to the owning
 * EditListView. needSave() compares current field values against originalValues to decide whether
 * the row must be saved, and a subclass returning true from isSumView() turns the row into a
 * totals row that never saves.
 */
package com.cyteto.v20.gui.editlist;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.util.ViewUtils;
import com.cyteto.v20.gui.view.FieldComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EditListDocumentView extends View implements EditLists, ExtendedActionListener {

    /**
     * The listener in place before the constructor swapped this view in; each event is forwarded
     * to it first.
     */
    private ExtendedActionListener originalActionListener;
    private EditListView listView;

    /**
     * The names of all list columns. needSave() compares the current
     * values of these fields with their original values.
     */
    private Set<String> fieldsSet = new HashSet<>();

    /**
     * Maps a field name to its starting value; the map comes from the caller and is filled here
     * only for names not already present, so a map reused for a rebuilt row keeps the first values
     * seen.
     */
    private Map<String, Value> originalValues;

    protected EditListDocumentView(
        Document document,
        Geometry geometry,
        ListConfig listConfig,
        ListColumns listColumns,
        EditListView listView,
        Color bgColor,
        boolean afterViewCreation,
        Map<String, Value> originalValues
    ) throws ApplicationException {

        super(document.getApplication());

        setDocument(document);
        this.listView = listView;
        this.originalValues = originalValues;

        setName(document.getType());

        setTransient(true);
        setReuseParentTable(true);

        // Looked up before the BeforeViewCreation action runs, and again at the end right before
        // the swap, so the listener saved is the one current after both actions.
        findActionListener();

        if (document.getProperty("BeforeViewCreation") != null) {
            String action = document.getProperty("BeforeViewCreation").stringValue();
            // ApplicationException passes through unchanged; any other exception is logged and
            // wrapped, so this action only ever surfaces as ApplicationException.
            try {
                application.performViewAction(this, action);
            }
            catch (ApplicationException ex) {
                throw ex;
            }
            catch (Exception ex) {
                application.log(ex);
                throw new ApplicationException(ex);
            }
        }

        getTabs();

        // Every column name goes into fieldsSet even when no field is added for it; needSave()
        // later skips names the document has no value for.
        for (ListColumn column : listColumns) {
            String name = column.getName();
            fieldsSet.add(name);
            Geometry currentGeometry = new Geometry(geometry, column.getGeometry());

            boolean showSum = isSumView() && column.getShowSum();
            // A field is added only when the document has a value for the column, and in a sum
            // view only when the column also shows a sum; for example, a sum-view column whose
            // getShowSum() is false gets no field.
            if (document.hasValue(name) && (!isSumView() || showSum)) {

                FieldComponent c = addField(currentGeometry, name);
                c.setListMode(true);
                c.setEnabled(column.isEnabled());
                c.setBackgroundColor(bgColor);
                // Sum fields are additionally disabled through the document's Enabled property, on
                // top of the column's own enabled flag set above.
                if (isSumView()) document.setProperty(name, "Enabled", new Value(false));

                // Store current field value
                if (!originalValues.containsKey(name)) {
                    originalValues.put(name, new Value(document.getValue(name)));
                }

                // Keep text areas in edit rows short
                int textRows = c.getTextRows();
                // With no row count from the component, one is derived from the document's Size
                // property; the result is then capped at 2, so a derived 5 becomes 2, while 0
                // leaves the component's setting untouched.
                if (textRows == 0) {
                    Value sizeProp = document.getProperty(name, "Size");
                    if (sizeProp != null) {
                        int size = sizeProp.intValue();
                        textRows = Textarea.defaultTextRows(size);
                    }
                }
                if (textRows > 2) textRows = 2;
                if (textRows > 0)
                    c.setTextRows(textRows);

                // Set field properties by list columns
                Map<String, Value> properties = column.getFieldProperties();
                // Each configured property is applied to the component; a name that ViewUtils
                // rejects is reported through BSM.fatal, with the name in the message.
                if (properties != null) {
                    for (Map.Entry<String, Value> entry : properties.entrySet()) {
                        String propertyName = entry.getKey();
                        Value propertyValue = entry.getValue();
                        if (!ViewUtils.setProperty(application, c, propertyName, propertyValue))
                            BSM.fatal("Invalid property name: '" + propertyName + "'");
                    }
                }
            }
        }

        // AfterViewCreation runs only when the caller asks for it; EditListSumView passes false,
        // so totals rows never run it.
        if (afterViewCreation && document.getProperty("AfterViewCreation") != null) {
            String action = document.getProperty("AfterViewCreation").stringValue();
            try {
                application.performViewAction(this, action);
            }
            catch (ApplicationException ex) {
                throw ex;
            }
            catch (Exception ex) {
                application.log(ex);
                throw new ApplicationException(ex);
            }
        }

        findActionListener();
        // From here on, every action for this view passes through actionPerformed below, which
        // also notifies the list view.
        originalActionListener = this.actionListener;
        this.actionListener = this;
    }

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        // The previous listener may be absent; the list view is told in every case, and always
        // after the previous listener.
        if (originalActionListener != null)
            originalActionListener.actionPerformed(e);
        listView.actionPerformed(e);
    }

    public EditListView getListView() {
        return listView;
    }

    /**
     * Called before a save: only a NEW document that needSave() reports as changed gets its
     * automatic numbers assigned, with the flag false.
     */
    public void willSaveNow() {
        Document document = getDocument();
        if (needSave() && document.getState() == Document.NEW) {
            document.autoNumbersAfterCreate(false);
        }
    }

    /**
     * Checks run in order: a sum view returns false at once, a document already CHANGED returns
     * true without comparing, and otherwise the first column whose current value differs from its
     * baseline returns true.
     */
    public boolean needSave() {

        // Never save sum views
        if (isSumView()) return false;

        if (getDocument().getState() == Document.CHANGED)
            return true;

        for (String field : fieldsSet) {
            if (!getDocument().hasValue(field)) continue;

            Value originalValue = originalValues.get(field);
            Value currentValue = getDocument().get(field);
            if (!currentValue.equals(originalValue))
                return true;
        }

        return false;
    }

    /**
     * Subclasses return true for totals rows; this flag controls which fields are added, whether
     * they are disabled, and whether needSave() can report true.
     */
    protected boolean isSumView() {
        return false;
    }



    @Override
    public boolean hasUnsavedData(boolean isTopLevel) {
        return needSave();
    }


}
