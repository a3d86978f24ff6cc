package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action offered by a list: a name, an icon, a caption and the command performed on the view.
 * Without a tooltip of its own the caption serves as tooltip.
 */
public class GridAction {

    private String name;

    private String icon;

    private LocalizeableObject caption;

    private LocalizeableObject tooltip;

    private String actionCommand;

    protected boolean confirm = false;

    protected String confirmText;

    public GridAction(String name, String icon, LocalizeableObject caption, String actionCommand) {
        this.name = name;
        this.icon = icon;
        this.caption = caption;
        this.actionCommand = actionCommand;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public LocalizeableObject getCaption() {
        return caption;
    }

    public void setCaption(LocalizeableObject caption) {
        this.caption = caption;
    }

    public LocalizeableObject getTooltip() {
        return tooltip != null ? tooltip : caption;
    }

    public void setTooltip(LocalizeableObject tooltip) {
        this.tooltip = tooltip;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public String getConfirmText() {
        return confirmText;
    }
}
