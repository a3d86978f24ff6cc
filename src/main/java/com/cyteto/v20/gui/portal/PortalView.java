/*
 * View that lays out a portal's portlets in per-column tables from a PortalConfig and turns user
 * actions into edits of that config. reloadPortlets rebuilds the display and the map from geometry
 * to PortletFrame; updateConfig writes that map back into the config, while most other actions
 * edit the config directly and save it. On construction the view registers with the PortalManager
 * to get its portal id, and its customize state lives in the shared CustomizeFlag.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;

import java.util.HashMap;
import java.util.Map;

public class PortalView extends View {

    protected PortalConfig portalConfig;
    private PortletManager portletManager;
    /**
     * Frames from the last reloadPortlets keyed by cell geometry; move, removePortlet,
     * updateConfig and findPortletById work from it, so it reflects the layout as of that reload.
     */
    private Map<Geometry, PortletFrame> portlets =
            new HashMap<Geometry, PortletFrame>();
    private CustomizeFlag customize;
    private Map<String, PortletClass> portletClasses;
    private String toolsDiv;
    private String portalId;

    public PortalView( Application application,
                       PortalConfig config,
                       PortletManager portletManager,
                       Map<String, PortletClass> portletClasses,
                       String toolsDiv,
                       CustomizeFlag customize ) {

        super( application );
        PortalManager.getInstance( application ).register( this );
        this.portalConfig = config;
        this.portletClasses = portletClasses;
        this.portletManager = portletManager;
        this.toolsDiv = toolsDiv;
        this.customize = customize;
        setComponentSpacing( 2 );
    }

    public int getColumnCount() {
        return portalConfig.getColumnCount();
    }

    public void reloadPortlets() {

        this.clear();
        portlets.clear();

        // Scans one column and three rows past the config's maxima so customize mode gets empty
        // cells beyond the layout; with maxX 2 and maxY 4, x runs 0 to 3 and y 0 to 7.
        for ( int x = 0; x <= portalConfig.getMaxX() + 1; ++x ) {

            for ( int y = 0; y <= portalConfig.getMaxY() + 3; ++y ) {

                Portlet portlet = null;

                try {

                    portlet =
                            portalConfig.getPortlet( x,
                                    y,
                                    portletManager,
                                    this );
                } catch ( Exception ex ) {

                    // A failing portlet is logged and its cell treated as empty, so the remaining
                    // cells still load.
                    application.log( ex );
                }

                // In customize mode an empty or failed cell gets an EmptyPortlet, reusing its
                // stored config when there is one.
                if ( ( portlet == null ) && ( this.getCustomize() ) ) {

                    PortletConfig portletConfig =
                            portalConfig.getPortletConfig( x, y );
                    if ( portletConfig == null ) {
                        portletConfig =
                                new PortletConfig( EmptyPortletFactory.class.getName(), 0,
                                        new Geometry( 1, 1, x, y ),
                                        true,
                                        null );
                    }
                    portlet = new EmptyPortlet( application, this, portletConfig );
                }

                if ( portlet != null ) {

                    Geometry geometry = portalConfig.getGeometry( x, y );
                    // Cells added only for customizing have no geometry, so a 1x1 one at the scan
                    // position is used.
                    if ( geometry == null ) {

                        geometry = new Geometry( 1, 1, x, y );
                    }

                    String columnTable = "Column_" + x;
                    // One table per column, created on first use at column x, row 0; portlets
                    // stack inside it at column 0 and the row of their geometry.
                    if ( getTable( columnTable ) == null ) {
                        TableComponent table = this.addTable(columnTable, new Geometry(1, 1, x, 0));
                        table.setComponentSpacing( 2 );
                    }

                    Geometry columnGeometry = new Geometry( 1, 1, 0, geometry.getY() );
                    ViewComponent pluginComponent = this.add( SUB_VIEW, columnGeometry, columnTable );

                    if (pluginComponent != null) {
                        View portletView = portlet.getView();
                        // The frame, not the bare portlet view, goes into both the sub-view and
                        // the portlets map.
                        PortletFrame portletFrame = new PortletFrame( portletView, this, portlet, portletManager );
                        portletView = portletFrame;
                        portlets.put( geometry, portletFrame );

                        ((ParentComponent) pluginComponent).setSubView( portletView );
                    }
                }
            }
        }
        this.redisplay();
    }

    /**
     * Replaces the config's contents with the frames from the last reload and saves; add turns
     * EmptyPortlets into empty configs, so placeholders persist as empty slots.
     */
    public void updateConfig() {

        portalConfig.clearPortlets();
        for ( Map.Entry<Geometry, PortletFrame> entry :
                portlets.entrySet() ) {

            Geometry geometry = entry.getKey();
            PortletFrame portletFrame =
                    entry.getValue();

            Portlet portlet = portletFrame.getPortlet();
            portalConfig.add( geometry, portlet );
        }

        portalConfig.save();
    }

    /**
     * Moves the frame's portlet by (x, y) in the config. A vertical move swaps it with its
     * neighbour; a horizontal move first opens an empty slot at the target, swaps into it, then
     * removes the vacated cell so the source column closes up. Targets with a negative coordinate
     * are ignored, and nothing is saved here.
     */
    public void move( int x, int y,
                       PortletFrame portletFrame ) {

        for ( Map.Entry<Geometry, PortletFrame> entry :
                portlets.entrySet() ) {

            if ( entry.getValue() == portletFrame ) {

                Geometry target = entry.getKey().move( x, y );
                if ( ( target.getX() >= 0 ) &&
                        ( target.getY() >= 0 ) ) {

                    if ( x != 0 ) {

                        portalConfig.insertEmpty( target );
                    }

                    portalConfig.swap( entry.getKey(), target );

                    if ( x != 0 ) {
                        portalConfig.remove( entry.getKey() );
                    }
                }
            }
        }
    }

    /**
     * Removes the portlet from the PortletManager and from the config, letting the column close
     * up; the save runs even when the frame is not found.
     */
    public void removePortlet( PortletFrame portletFrame ) {

        for ( Map.Entry<Geometry, PortletFrame> entry :
                portlets.entrySet() ) {

            if ( entry.getValue() == portletFrame ) {

                portletManager.removePortlet(
                        portletFrame.getPortlet().getConfig() );
                portalConfig.remove( entry.getKey() );
                break;
            }
        }

        portalConfig.save();
    }

    public PortalConfig getPortalConfig() {

        return portalConfig;
    }

    public void reinstallView() {
        this.reloadPortlets();
    }

    public void toogleCustomize() {

        this.setCustomize( ! this.getCustomize() );
    }

    public boolean getCustomize() {
        return this.customize.get();
    }

    public void setCustomize( boolean customize ) {
        this.customize.set( customize );
    }

    public int getColumnLength( int column ) {

        return portalConfig.getColumnLength( column );
    }

    /**
     * Any failure is logged and null returned, so callers cannot tell it from an empty cell.
     */
    public Portlet getPortlet( int column, int row ) {

        try {

            return portalConfig.getPortlet( column, row, portletManager, this );
        } catch ( Exception ex ) {

            BsmLogger.logger.fatal( ex.getMessage(), ex );
            return null;
        }
    }

    public PortletManager getPortletManager() {
        return portletManager;
    }

    public Map<String, PortletClass> getPortletClasses() {
        return portletClasses;
    }


    public String getPortalId() {
        return portalId;
    }


    public void setPortalId( String portalId ) {
        this.portalId = portalId;
    }

    /**
     * Edits the config directly and saves; unknown ids are ignored.
     */
    public void expandPortlet( String portletId ) {
        PortletConfig portletConfig = findPortletConfigById( portletId );
        if ( portletConfig != null ) {
            portletConfig.setExpanded( true );
            portalConfig.save();
        }
    }

    public void collapsePortlet( String portletId ) {
        PortletConfig portletConfig = findPortletConfigById( portletId );
        if ( portletConfig != null ) {
            portletConfig.setExpanded( false );
            portalConfig.save();
        }
    }

    /**
     * Removes by the config's own geometry, so no frame from the last reload is needed.
     */
    public void closePortlet( String portletId ) {
        PortletConfig portletConfig = findPortletConfigById( portletId );
        if ( portletConfig != null ) {

            portletManager.removePortlet( portletConfig );
            portalConfig.remove( portletConfig.getGeometry() );
            portalConfig.save();
        }
    }

    /**
     * Flips only the portlet's local flag, leaving the portal-wide one unchanged.
     */
    public void toggleProperties( String portletId ) {

        Portlet portlet = findPortletById( portletId );
        if ( portlet != null ) {
            portlet.setCustomize( ! portlet.isCustomize() );
        }
    }

    public void reloadPortlet( String portletId ) {

        Portlet portlet = findPortletById( portletId );
        if ( portlet != null ) {
            portlet.reloadPortlet();
        }
    }

    public PortletConfig findPortletConfigById( String portletId ) {

        return portalConfig.findPortletConfigById( portletId );
    }

    public Portlet findPortletById( String portletId ) {

        for ( PortletFrame portletFrame : portlets.values() ) {

            Portlet portlet = portletFrame.getPortlet();
            if ( ( portlet != null ) &&
                    ( J.equal( portletId, portlet.getPortletId() ) ) ) {
                return portlet;
            }
        }

        return null;
    }


    public PortletConfig addPortlet( String portletClassId ) {

        // New portlets go just after column 0's last cell holding a config, e.g. row 3 when rows 0
        // to 2 are filled.
        Geometry geometry = new Geometry( 1, 1, 0, portalConfig.getColumnLength( 0 ) );

        PortletClass portletClass = portletClasses.get( portletClassId );
        if ( portletClass != null ) {

            PortletConfig portletConfig =
                PortletManager.getInstance( application ).createNewPortletForClassname( this, portletClass, geometry );

            // Added but not saved; an unknown class id returns null and changes nothing.
            portalConfig.add( geometry, portletConfig );
            return portletConfig;
        } else {
            return null;
        }
    }

    public String getToolsDiv() {
        return toolsDiv;
    }


    @Override
    public String debug() {
        return this.portalConfig.debug();
    }

}
