/*
 * Extends GridAction with two extra settings, a conditional flag and a field name, both settable
 * through the constructor or setters.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

public class RowAction extends GridAction {

    /**
     * Stays false under the four-argument constructor, which also leaves fieldName null.
     */
    private boolean conditionalRowAction = false;

    private String fieldName;

    public RowAction(String name, String icon, LocalizeableObject caption, String actionCommand) {
        super(name, icon, caption, actionCommand);
    }

    /**
     * GridAction receives the shared four values first; the two extra ones are then stored here.
     */
    public RowAction(String name, String icon, LocalizeableObject caption, String actionCommand, boolean conditionalRowAction, String fieldName) {
        super(name, icon, caption, actionCommand);
        this.conditionalRowAction = conditionalRowAction;
        this.fieldName = fieldName;
    }

    public boolean isConditionalRowAction() {
        return conditionalRowAction;
    }

    public void setConditionalRowAction(boolean conditionalRowAction) {
        this.conditionalRowAction = conditionalRowAction;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
