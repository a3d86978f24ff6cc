/*
 * Describes one action sent to the client. The @FieldName annotations give the JSON keys that
 * Pojos.createJson writes. The ActionString constructor fills in ref, field name, action name and
 * serialized parameters, and every other attribute is set through setters. indicator and extraIcon
 * carry @SubmitNulls, unlike the other fields. The stored ActionString has no JSON key and serves
 * as the identity that Actions and ActionsValue use.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.pojo.SubmitNulls;

public class Action {

    //<editor-fold defaultstate="collapsed" desc="members">
    private ActionString actionString;

    @FieldName( "a" )
    private String actionName;

    @FieldName( "name" )
    private String fieldName;

    @FieldName( "params" )
    private String parameters;

    @FieldName( "c" )
    private String caption;

    @FieldName( "f" )
    private Boolean favorite;

    @FieldName( "icon" )
    private String icon;

    @FieldName( "iconcls" )
    private String iconCls;

    @FieldName( "order" )
    private String order;

    @FieldName( "ref" )
    private Gui5Ref ref;

    @FieldName( "iconOnly" )
    private Boolean iconOnly;

    @FieldName( "lock" )
    private Boolean lock;

    @FieldName( "indicator" )
    @SubmitNulls
    private String indicator;

    @FieldName( "color" )
    private String color;

    @FieldName( "iconextra" )
    @SubmitNulls
    private String extraIcon;

    @FieldName( "tooltip" )
    private String tooltip;

    @FieldName( "disabled" )
    private Boolean disabled;

    @FieldName( "confirm" )
    private Boolean confirm;

    @FieldName( "confirmText" )
    private String confirmText;

    @FieldName( "short" )
    private String shortCaption;

    //</editor-fold>

    protected Action() {
    }

    public Action(ActionString actionString ) {
        this.actionString = actionString;
        this.ref = actionString.getRef();
        this.fieldName = actionString.getFieldName();
        // Open actions send the whole action string as the action name. All others send only the
        // action name.
        this.actionName = (actionString.isOpenAction() ? actionString.toString() : actionString.getActionName());
        // Parameters are turned into JSON text once, when the action is built. Null parameters
        // stay null.
        this.parameters = (actionString.getParameters() == null ? null : Pojos.createJson(actionString.getParameters()).toString());
    }

    /**
     * @param timestamp The timestamp is the milliseconds since 1970
     * @return A 15 character String
     */
    public static String createAlphanumOrderFromTimestamp(long timestamp) {
        // Negative timestamps are clamped to 0, so the result is never shorter than 15 characters
        // and has no minus sign.
        if (timestamp < 0) {
            timestamp = 0;
        }
        // Fifteen zeros are prepended and only the last 15 characters are kept. For example, 1234
        // gives "000000000001234". For values of up to 15 digits, text order then matches numeric
        // order. Longer values lose their leading digits.
        String order = "000000000000000" + timestamp;
        return order.substring(order.length() - 15);
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints the JSON with an indent of 2, and falls back to J.toString if building
            // the JSON fails.
            return Pojos.createJson(this).toString(2);
        } catch (JSONException ex) {
            return J.toString(this);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getters and setters">

    public String getAction() {
        return actionName;
    }

    public void setAction(String action) {
        this.actionName = action;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Gui5Ref getRef() {
        return ref;
    }

    public void setRef(Gui5Ref ref) {
        this.ref = ref;
    }

    public Boolean getIconOnly() {
        return iconOnly;
    }

    public void setIconOnly(Boolean iconOnly) {
        this.iconOnly = iconOnly;
    }

    public Boolean getLock() {
        return lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getExtraIcon() {
        return extraIcon;
    }

    public void setExtraIcon(String extraIcon) {
        this.extraIcon = extraIcon;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getParameters() {
        return parameters;
    }

    public ActionString getActionString() {
        return actionString;
    }

    /**
     * Returns the boxed Boolean, which is null when confirm was never set.
     */
    public Boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getShortCaption() {
        return shortCaption;
    }

    public void setShortCaption(String shortCaption) {
        this.shortCaption = shortCaption;
    }

    //</editor-fold>
}
