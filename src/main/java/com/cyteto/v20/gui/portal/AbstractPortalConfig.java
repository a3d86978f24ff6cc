package com.cyteto.v20.gui.portal;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.util.StringList;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base configuration implementation for PortalViews
 */
public abstract class AbstractPortalConfig implements
        PortalConfig {

    protected Grid<PortletConfig> grid;
    protected int columnCount = 3;

    /**
     * Create a new portal configuration
     */
    protected AbstractPortalConfig() {
        // Grid is constructed with true; what that flag selects is decided by Grid itself.
        grid = new Grid<>( true );
    }

    /**
     * @return The maximum X value of any portlet geometry
     */
    public int getMaxX() {
        return grid.getMaxX();
    }

    /**
     * @return The maximum Y value of any portlet geometry
     */
    public int getMaxY() {
        return grid.getMaxY();
    }

    /**
     * Returns the portlet placed at grid position ( x, y ), if any.
     * A portlet is created if there is a configuration for it,
     * i.e., if there is plugin for the portlet.
     *
     * @param x Column
     * @param y Row
     * @return Portlet
     */
    public Portlet getPortlet( int x, int y,
                                PortletManager portletManager,
                                PortalView portalView )
           throws ClassNotFoundException,
                  InstantiationException,
                  IllegalAccessException {

        PortletConfig portletConfig = grid.get( x, y );
        if ( portletConfig != null ) {
            // Passing true asks the configuration to create the portlet when none exists yet; the
            // checked exceptions come from that creation step.
            return portletConfig.getPortlet( true,
                                              portletManager,
                                              portalView );
        } else {
            return null;
        }
    }

    /**
     * Return the portlet configuration located at grid position ( x, y ).
     *
     * @param x Column
     * @param y Row
     * @return Portlet configuration
     */
    public PortletConfig getPortletConfig( int x, int y ) {
        return grid.get( x, y );
    }

    /**
     * Checks if grid cell ( x, y ) is free, i.e., contains no portlet configuration.
     *
     * @param x Column
     * @param y Row
     * @return True for empty grid cell
     */
    public boolean isFree( int x,
                            int y ) {

        // A cell counts as free only when no geometry key covers it, so a cell holding an empty
        // portlet configuration is not free.
        return ( grid.getKey( x, y ) == null );
    }

    /**
     * Return geometry of portlet located at grid position ( x, y )
     *
     * @param x Column
     * @param y Row
     * @return Portlet geometry
     */
    public Geometry getGeometry( int x,
                                  int y ) {
        return grid.getKey( x, y );
    }

    protected abstract void load();

    public abstract void save();

    public void add( Geometry geometry,
                      Portlet portlet ) {

        // EmptyPortlet placeholders are stored as empty configurations instead of wrapping the
        // placeholder, so a saved layout does not hold the placeholder portlet itself.
        if ( (portlet != null) &&
             (portlet instanceof EmptyPortlet) ) {

            portlet = null;
        }

        PortletConfig portletConfig =
                portlet == null ? PortletConfig.createEmptyPortletConfig( geometry ) :
                                  new PortletConfig( portlet, geometry );

        grid.put( geometry, portletConfig );
    }

    public void add( Geometry geometry,
                      PortletConfig portletConfig ) {

        // An existing entry at the same geometry is replaced; a null configuration is passed to
        // the grid as is.
        grid.put( geometry, portletConfig );
    }

    public void removePlugin( Geometry geometry ) {

        grid.remove( geometry );
    }

    public int countPortlets() {
        return grid.keySet().size();
    }

    public void clear() {
        clearPortlets();
    }

    /**
     * Remove all portlet configurations from this configuration
     */
    public void clearPortlets() {
        grid.clear();
    }

    /**
     * @return True if this configuration contains no portlet configuration
     */
    public boolean isEmpty() {
        return countPortlets() == 0;
    }

    /**
     * Swap the portlet specified by geometry g1 with the portlet given by g2.
     * After swapping geometry g1 specifies the former portlet of g2,
     * and geometry g2 specifies the former portlet of g1.
     *
     * @param g1 First geometry
     * @param g2 Second geometry
     */
    public void swap( Geometry g1,
                       Geometry g2 ) {

        // Both entries are removed before either is put back, so the first put cannot overwrite
        // the second entry.
        PortletConfig config1 = grid.remove( g1 );
        PortletConfig config2 = grid.remove( g2 );
        // Either side may be empty; the configuration that is present is still re-pointed at its
        // new geometry.
        if ( config1 != null )
        {
            config1.setGeometry( g2 );
        }
        if ( config2 != null )
        {
            config2.setGeometry( g1 );
        }

        // A null configuration is put back as is, so what a swap with an empty cell leaves in the
        // grid depends on Grid.put with null.
        grid.put( g2, config1 );
        grid.put( g1, config2 );
    }

    /**
     * Insert an empty portlet configuration at the specified geometry.
     * This may result in a cascade of swaps to make room for the empty
     * portlet configuration.
     *
     * @param target Target geometry
     */
    public void insertEmpty( Geometry target ) {

        // Walks the target column from the lowest row upward, moving each cell down by one.
        // Example: target y=1 and maxY=3 swaps rows 3 and 4, then 2 and 3, then 1 and 2, leaving
        // row 1 empty.
        Geometry i = new Geometry( 1, 1,
                                    target.getX(), grid.getMaxY() );

        while ( i.getY() >= target.getY() ) {

            // Starting at the bottom means each cell moves into a row that has already been
            // emptied, so nothing is overwritten.
            swap( i, i.move( 0, 1 ) );
            i = i.move( 0, -1 );
        }
    }

    /**
     * Remove portlet specified by geometry target. Other portlets are
     * swapped to close the free space.
     *
     * @param target Portlet to remove
     */
    public void remove( Geometry target ) {

        // The target is removed first, then every cell below it is shifted up by one row.
        grid.remove( target );

        Geometry i = new Geometry( 1, 1,
                                    target.getX(),
                                    target.getY() );

        // maxY is read once after the removal so that the loop bound stays fixed while the swaps
        // run.
        int maxY = grid.getMaxY();
        while ( i.getY() <= maxY ) {

            // Swapping the empty row with the next row down carries the gap to the bottom of the
            // column.
            swap( i.move( 0, 1 ), i );
            i = i.move( 0, 1 );
        }
    }

    /**
     * @return All portlet configurations
     */
    public Collection<PortletConfig> getPortletConfigs() {
        return grid.values();
    }

    /**
     * Debug string
     *
     * @return Debug string
     */
    public String toString() {

        return this.debug();
    }

    /**
     * Debug string
     *
     * @return Debug string
     */
    public String debug() {

        return debug( null );
    }

    public String debug( String indent ) {

        StringList debug = new StringList( "\n" );
        for ( Geometry g : grid.keySet() ) {

            PortletConfig portletConfig = grid.get( g );

            String line = (indent == null ? "" :
                                            indent );

            line += ( g + ": " + portletConfig );

            debug.add( line );
        }

        return debug.toString();
    }

    public PortletConfig findPortletConfigById( String portletId ) {

        for ( PortletConfig portletConfig : grid.values() ) {

            if ( (portletConfig != null) &&
                 (J.equal( portletId, portletConfig.getPortletId() )) ) {

                return portletConfig;
            }
        }

        return null;
    }


    public Iterator<PortletConfig> iterator() {
        return grid.values().iterator();
    }


    public int getColumnLength( int column ) {

        // Scans from the bottom so the first occupied row found gives the length; gaps above it
        // are counted. Example: only row 2 occupied gives 3.
        for ( int y = getMaxY(); y >= 0; --y ) {

            PortletConfig portletConfig = getPortletConfig( column, y );
            if ( portletConfig != null ) {

                return y + 1;
            }
        }

        return 0;
    }


    public int getColumnCount() {
        return columnCount;
    }


    public void setColumnCount( int columnCount ) {
        this.columnCount = columnCount;
    }

    /**
     * Closes gaps in every column up to getColumnCount(), which may differ from the highest X
     * stored in the grid.
     */
    public void compact() {

        for ( int c = 0; c < getColumnCount(); ++c ) {

            int r=0;
            // The length is recomputed on every pass because each remove shortens the column; r
            // advances only past occupied cells so that the cell which moves up is checked again.
            while ( r < getColumnLength( c ) ) {

                if ( getPortletConfig( c, r ) == null ) {

                    remove( new Geometry( 1, 1, c, r ) );
                } else {

                    ++r;
                }
            }
        }
    }
}
