/*
 * Holds the stored settings of one portal slot (factory class name, instance index, geometry,
 * expanded flag, extra config and initial title) and can resolve the live portlet for that slot.
 * The slot counts as empty when it has no factory class or names EmptyPortletFactory. getPortlet
 * creates the portlet lazily through PortletManager, passing this object as its config, and caches
 * it in the portlet field. The portlet id and the debug text are both built from the simple class
 * name and the instance index.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.util.StringUtils;

public class PortletConfig {

    private String factoryClass;
    private Geometry geometry;
    /**
     * Defaults to true, so a config built only from a geometry starts expanded; the full
     * constructor overwrites it.
     */
    private boolean expanded = true;
    private int instanceIndex;
    /**
     * Cached live portlet, set by the portlet-based constructor, by setPortlet, or lazily by
     * getPortlet.
     */
    private Portlet portlet;
    private String initialTitle;
    private String extraConfig;



    public PortletConfig( String factoryClass, int instanceIndex,
            Geometry geometry, boolean expanded, String extraConfig ) {
        this.factoryClass = factoryClass;
        this.instanceIndex = instanceIndex;
        this.expanded = expanded;
        this.geometry = geometry;
        this.extraConfig = extraConfig;
    }



    /**
     * Copies the settings off an existing portlet and caches that portlet, so getPortlet returns
     * it without going through the manager.
     */
    public PortletConfig( Portlet portlet, Geometry geometry ) {
        this( portlet.getFactoryClass(), portlet.getInstanceIndex(), geometry,
                portlet.getExpanded(), portlet.getExtraConfig() );
        this.portlet = portlet;
    }



    /**
     * Leaves the factory class null, so isEmpty is true and getPortletId and debug fall back to
     * their empty result.
     */
    public PortletConfig( Geometry geometry ) {
        this.geometry = geometry;
    }



    public boolean isEmpty() {
        return factoryClass == null
                || factoryClass.equals( EmptyPortletFactory.class.getName() );
    }



    public Portlet getPortlet( boolean create, PortletManager portletManager,
            PortalView portalView )
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Creates a portlet only when none is cached, create is set and the slot is not empty;
        // otherwise the cached value, possibly null, is returned.
        if( portlet == null && create && ! isEmpty() ) {
            // Passes newPortlet false, since this path restores a portlet for a slot that already
            // exists.
            portlet = portletManager.getPortletForClassname( factoryClass,
                    new Value( instanceIndex ), true, portalView, this, false );
        }
        return portlet;
    }



    public void setPortlet( Portlet portlet ) {
        this.portlet = portlet;
    }



    public Geometry getGeometry() {
        return geometry;
    }



    public void setGeometry( Geometry geometry ) {
        this.geometry = geometry;
    }



    public boolean getExpanded() {
        return expanded;
    }



    public String getFactoryClass() {
        return factoryClass;
    }



    public void setFactoryClass( String factoryClass ) {
        this.factoryClass = factoryClass;
    }



    public int getInstanceIndex() {
        return instanceIndex;
    }



    public String toString() {
        return debug();
    }



    /**
     * Example: factory class "a.b.ChartFactory", index 2, geometry at 1:0 and expanded gives
     * "ChartFactory[2] 1:0 expanded".
     */
    public String debug() {
        return factoryClass == null ? ""
                : StringUtils.afterLast( factoryClass, "." ) + "["
                        + instanceIndex + "] " + geometry.getX() + ":"
                        + geometry.getY() + " " + ( expanded ? "expanded"
                                : "collapsed" );
    }



    public void setExpanded( boolean expanded ) {
        this.expanded = expanded;
    }



    /**
     * Example: "a.b.ChartFactory" with index 2 gives "ChartFactory_2"; this is the id that toJson
     * writes out.
     */
    public String getPortletId() {
        return factoryClass == null ? ""
                : StringUtils.afterLast( factoryClass, "." ) + "_"
                        + instanceIndex;
    }



    public static PortletConfig createEmptyPortletConfig( Geometry geometry ) {
        return EmptyPortletFactory.createPortletConfig( geometry );
    }



    public void setInstanceIndex( int instanceIndex ) {
        this.instanceIndex = instanceIndex;
    }



    /**
     * Returns the initial title of the portlet.
     */
    public String getInitialTitle() {
        return initialTitle;
    }



    public void setInitialTitle( String initialTitle ) {
        this.initialTitle = initialTitle;
    }



    public String getExtraConfig() {
        return extraConfig;
    }



    public void setExtraConfig( String extraConfig ) {
        this.extraConfig = extraConfig;
    }



    /**
     * Only the initial title and the portlet id are written; geometry, expanded state and extra
     * config are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put( "initialTitle", initialTitle );
        json.put( "portletId", getPortletId() );
        return json;
    }

}
