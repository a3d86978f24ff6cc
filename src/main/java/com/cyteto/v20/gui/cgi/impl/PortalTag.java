/*
 * Exposes a PortalView to templates as a GUI entity. Column count, column lengths, portlets by
 * column and row, portlet classes, the portal id and the tools markup are all read from the view
 * on each call, and the tag keeps no state of its own. Rendering is left to the inherited show.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.velocity.entity.IsolatedPaneGuiEntity;

import java.util.Map;

import org.apache.velocity.VelocityContext;

public class PortalTag extends IsolatedPaneGuiEntity implements RedisplayableTag {

    private PortalView portalView;

    public PortalTag(PortalView portalView) {
        super("PortalTag", (ServletApplication) portalView.getApplication(), ServletApplication.LATE_PERFORMER);
        this.portalView = portalView;
    }

    /**
     * The tag serves as its own pane.
     */
    public Pane getPane() {
        return this;
    }

    /**
     * Left empty because every getter reads the view live, so there is nothing to refresh.
     */
    public void redisplay() {

    }

    public int getColumnCount() {
        return portalView.getColumnCount();
    }

    public int getColumnLength(int column) {
        return portalView.getColumnLength(column);
    }

    public Portlet getPortlet(int column, int row) {
        return portalView.getPortlet(column, row);
    }

    public Map<String,PortletClass> getPortletClasses() {
        return portalView.getPortletClasses();
    }

    public String getPortalId() {
        return portalView.getPortalId();
    }

    /**
     * Shows the pane.
     *
     * @param parentContext Velocity context
     */
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4) throws GuiRuntimeException {
        super.show(guiRuntime, parentContext, extra, supportGui4);
    }

    public String getToolsDiv() {
        return portalView.getToolsDiv();
    }

}
