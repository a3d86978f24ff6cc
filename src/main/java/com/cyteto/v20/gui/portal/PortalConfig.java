/*
 * Contract for a portal layout: a grid of PortletConfig cells addressed by column x and row y,
 * each with a Geometry, edited through add, swap, insertEmpty and remove and persisted with save.
 * Iterating it yields the portlet configurations.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.gui.Geometry;

import java.util.Collection;

public interface PortalConfig extends Iterable<PortletConfig> {

    public int getMaxX();

    public int getMaxY();

    public Portlet getPortlet( int x, int y,
                                PortletManager portletManager,
                                PortalView portalView )
           throws ClassNotFoundException,
                  InstantiationException,
                  IllegalAccessException;

    public Geometry getGeometry( int x, int y );

    public void save();

    public void clearPortlets();

    public void add( Geometry geometry,
                      Portlet portlet );

    public void add( Geometry geometry,
                     PortletConfig portletConfig );

    public String debug();

    public void insertEmpty( Geometry target );

    public void swap( Geometry g1, Geometry g2 );

    public void remove( Geometry target );

    PortletConfig getPortletConfig( int x, int y );

    public Collection<PortletConfig> getPortletConfigs();

    PortletConfig findPortletConfigById( String portletId );

    /**
     * Rows up to and including the column's last cell that holds a config, or 0 when the column
     * has none.
     */
    int getColumnLength( int column );

    void setColumnCount( int columnCount );

    int getColumnCount();


}
