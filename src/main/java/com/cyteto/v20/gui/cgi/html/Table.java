/*
 * Lays out child panes as an HTML table grid. Each Tablecell is stored under the "x:y" key of its
 * top-left origin in cells, while cellPeeker marks every grid position that the cell's column and
 * row span covers. addCell grows rows and columns to one past the highest origin index. show walks
 * that grid row by row: it writes origin cells, skips positions covered by a span and fills the
 * rest with a shared 1×1 placeholder. serializeCells and flatten walk the same grid into lists,
 * and flatten descends into nested tables. An optional fieldset wraps the table in a toggle whose
 * open state is read from user preferences.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.SimpleLocalIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class Table extends PaneImpl {

    /**
     * Holds origin cells keyed "x:y", where x is the column and y the row. A position covered only
     * by another cell's span has no entry here.
     */
    protected Hashtable<String, Tablecell> cells;

    /**
     * Each is one past the highest column or row origin index added so far. A span reaching
     * further does not grow them, so a cell at (2,0) with w 3 leaves columns at 3.
     */
    protected int rows, columns;

    protected Color bgcolor;

    /**
     * Both are written verbatim into the WIDTH and HEIGHT attributes, and only when not null.
     */
    protected String wSize, hSize;	// width and height string

    /**
     * border, cellpadding and cellspacing are written into every TABLE tag, so the default 0 is
     * emitted as BORDER=0 and so on.
     */
    protected int border;

    protected int cellpadding;

    protected int cellspacing;

    /**
     * A shared 1×1 placeholder for every grid position that no origin or span covers. The same
     * instance can appear many times in the serializeCells and flatten results.
     */
    private static final Tablecell EMPTY_CELL = new Tablecell( 1, 1 );

    /**
     * Maps every position a cell covers, not just its origin, to that cell; clear() resets it.
     */
    private Map<String, Tablecell> cellPeeker = new HashMap<String, Tablecell>();

    /**
     * This generator is static, so toggle ids from show differ across all tables. A table shown
     * twice gets a new id each time.
     */
    private static SimpleFastIdGenerator generatedIds = new SimpleFastIdGenerator();

    // ----------------------------------------------------------- constructors

    public Table() {
        // clear creates cells and cellPeeker, so it must run before any addCell.
        clear();
    }

    public Table( String newWSize, String newHSize ) {
        wSize = newWSize;
        hSize = newHSize;
        clear();
    }

    // -------------------------------------------------------------- publics

    public void addCell( int x, int y, Tablecell cell ) {
        // Grows the grid so the origin fits: x 4 on a 3-column table gives 5 columns. A smaller
        // origin never shrinks the grid.
        if ( x > columns - 1 ) {
            columns = x + 1;
        }
        if ( y > rows - 1 ) {
            rows = y + 1;
        }

        // A second cell at the same origin replaces the first in cells, and the peeker drops
        // entries for positions only the old span covered.
        Tablecell replaced = cells.put( x + ":" + y, cell );
        if ( replaced != null ) {
            cellPeeker.values().removeAll( Collections.singleton( replaced ) );
        }
        // Marks each position of the new cell's w×h span as covered.
        updateCellPeeker( x, y, cell.w, cell.h, cell );
    }

    /**
     * Creates an empty cell with the geometry's width and height, places it at the geometry's x
     * and y, and returns it for the caller to fill.
     */
    public Tablecell addCell( Geometry geometry ) {
        Tablecell cell = new Tablecell( geometry.getW(), geometry.getH() );
        addCell( geometry.getX(), geometry.getY(), cell );
        updateCellPeeker( geometry.getX(), geometry.getY(), geometry.getW(), geometry.getH(), cell );
        return cell;
    }

    /**
     * Finds only a cell whose origin is exactly (x,y). A position inside another cell's span
     * returns null.
     */
    public Tablecell getCell( int x, int y ) {
        return cells.get( x + ":" + y );
    }

    public int rows() {
        return rows;
    }

    public int columns() {
        return columns;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Checks cellPeeker alone, so a position counts as empty when no added span covers it.
     */
    public boolean isEmpty( int x, int y ) {
        return isEmpty( x, y, false );
    }

    public boolean isEmpty( int x, int y, boolean checkOverlap ) {

        if ( cellPeeker.containsKey( x + ":" + y ) ) {
            return false;
        }

        // A position missing from cellPeeker is also tested against every origin above and to the
        // left of it whose span reaches it. For a cell at (0,0) with w 2 and h 1, position (1,0)
        // gives 0+2-1 ≥ 1 and 0+1-1 ≥ 0, so the position is not empty.
        if ( checkOverlap ) {
            for ( int row = 0; row <= y; row++ ) {
                for ( int col = 0; col <= x; col++ ) {
                    Tablecell cell = cells.get( col + ":" + row );
                    if ( cell != null ) {
                        if ( col + cell.w - 1 >= x ) {
                            if ( row + cell.h - 1 >= y ) {
                                // cell spans our position, hence it cannot be empty
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    public void setBgcolor( Color newBgcolor ) {
        bgcolor = newBgcolor;
    }

    public Color getBgcolor() {
        return bgcolor;
    }

    public void setWSize( String newWSize ) {
        wSize = newWSize;
    }

    public void setHSize( String newHSize ) {
        hSize = newHSize;
    }

    public void setBorder( int newBorder ) {
        border = newBorder;
    }

    public void setCellpadding( int newCellpadding ) {
        cellpadding = newCellpadding;
    }

    public void setCellspacing( int newCellspacing ) {
        cellspacing = newCellspacing;
    }

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws
            GuiRuntimeException {

        String displayedRegion = BorderView.regionOf( extra );
        // When this table's region and the region taken from extra are both set and
        // StringUtils.equal rejects them, nothing at all is written for this table.
        if ( region != null && displayedRegion != null ) {
            if ( !StringUtils.equal( displayedRegion, region, true, true, false ) ) {
                return;
            }
            extra = null; // the displayed region has been identified, so extra is not passed on to the cells
        }

        PrintWriter out = guiRuntime.getOut();
        String tableId = null;
        if ( showToggle ) {
            // A stored preference overrides the default. Writing the result back into
            // showCollapsed means later shows of this instance start from it.
            boolean expandState = getExpandState( guiRuntime.getApplication(), expandStateId, showCollapsed );
            setShowCollapsed( !expandState ); // needed for below initially to show the correct expand state on
            // paint

            tableId = generatedIds.newId();
            // fieldsetId is derived from the fresh tableId. Both ids, plus expandStateId or an
            // empty string, are passed to the legend's bsm.toggleTable handler.
            String fieldsetId = "fieldset_" + tableId;
            String cssClass = "x-fieldset pcl-fieldset";
            if ( showCollapsed ) {
                cssClass += " x-panel-collapsed";
            }

            out.print( "<fieldset class=\"" + cssClass + "\" style=\"margin: 5px;\" id=\"" + fieldsetId + "\">" );

            out.print( "<legend class=\"x-fieldset-header pcl-fieldset-header\" onclick=\"bsm.toggleTable('" + tableId +
                    "', '" + ( expandStateId == null ? "" : expandStateId ) + "', '" + fieldsetId + "')\">" +
                    EncodingManager.getInstance().unicode2browser(
                            getToggleCaption() ) + "</legend>" );

            // A collapsed table is still written in full; only a script run on Ext.onReady hides
            // it through bsm.hideTable.
            if ( showCollapsed ) {
                out.print( "<script language=\"JavaScript\">" );
                out.print( "Ext.onReady( function() {" );
                out.print( " bsm.hideTable( '" + tableId + "' );" );
                out.print( "});" );
                out.print( "</script>" );
            }
        }

        out.print( "<TABLE" );

        // The id is written only with the toggle, because tableId stays null otherwise.
        if ( showToggle ) {
            out.print( " id=\"" + tableId + "\"" );
        }

        if ( bgcolor != null )
         {
            out.print( " BGCOLOR=\"#" + Value.toHex( bgcolor ) + "\"" );
        }
        if ( wSize != null ) {
            out.print( " WIDTH=\"" + wSize + "\"" );
        }
        if ( hSize != null ) {
            out.print( " HEIGHT=\"" + hSize + "\"" );
        }
        out.print( " BORDER=" + border );
        out.print( " CELLPADDING=" + cellpadding );
        out.print( " CELLSPACING=" + cellspacing );

        if ( extraHtmlTagAttributes != null ) {
            out.print( " " + extraHtmlTagAttributes );
        }

        // Pane attributes and CSS classes follow the fixed attributes inside the same TABLE tag.
        showAttributes( guiRuntime );
        addCssClasses( out );

        out.println( ">" );

        // The description row spans the number of columns as counted now. With no cells added,
        // columns is 0 and colspan=0 is written.
        if ( J.notNull( description ) ) {
            out.println( "<tr><td colspan=" + columns + "><div class=\"pcl-fieldset-description\">" );
            out.println( description );
            out.println( "</div></td></tr>" );
        }

        // Each grid position has one of three outcomes. An origin cell is shown with extra. A
        // position covered by another cell's span is skipped, so its TD is not duplicated. An
        // uncovered position gets EMPTY_CELL with no extra.
        for ( int cy = 0; cy < rows; cy++ ) {
            out.println( "<TR>" );
            for ( int cx = 0; cx < columns; cx++ ) {
                Tablecell cell = cells.get( cx + ":" + cy );
                if ( cell != null )
                 {
                    cell.show( guiRuntime, parentContext, extra, supportGui4 );
                    out.println( "" );
                } else if ( isEmpty( cx, cy ) ) {
                    EMPTY_CELL.show( guiRuntime, parentContext, null, supportGui4 );
                    out.println( "" );
                }
            }
            out.println( "\n</TR>" );
        }
        out.print( "</TABLE>" );

        if ( showToggle ) {
            out.print( "</fieldset>" );
        }
    }

    protected Map<String, Object> contextData = new HashMap<String, Object>();

    @Override
    public void rewriteURLs( URLRewriter rewriter ) {
        // Cells are rewritten before the pane's own content.
        for ( Tablecell cell : cells.values() ) {
            cell.rewriteURLs( rewriter );
        }

        super.rewriteURLs( rewriter );
    }

    /**
     * Maps each of the w0×h0 positions starting at (x0,y0) to the cell. A width or height of 0 or
     * less maps nothing. A 2×2 cell at (1,1) covers 1:1, 1:2, 2:1 and 2:2.
     */
    private void updateCellPeeker( int x0, int y0, int w0, int h0, Tablecell cell ) {
        for ( int x = x0; x < x0 + w0; x++ ) {
            for ( int y = y0; y < y0 + h0; y++ ) {
                cellPeeker.put( x + ":" + y, cell );
            }
        }
    }

    /**
     * Resets the grid, the cell map and cellPeeker but not region or toggle settings.
     */
    @Override
    public void clear() {
        rows = 0;
        columns = 0;
        cells = new Hashtable<String, Tablecell>();
        cellPeeker = new HashMap<String, Tablecell>();
        super.clear();
    }

    /**
     * The content is added to the cell before the cell is placed, and the cell is returned for
     * further settings.
     */
    public Tablecell addCell( Geometry geometry, Pane cellContent ) {
        Tablecell cell = new Tablecell( geometry.getW(), geometry.getH() );
        cell.add( cellContent );
        addCell( geometry.getX(), geometry.getY(), cell );
        return cell;
    }

    /**
     * The region name that show compares with the region taken from extra. Null lets the table
     * show for any region.
     */
    private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion( String region ) {
        this.region = region;
    }

    public void setRegion( View.Region region ) {
        // Stores the enum constant's name in lower case, so it can be compared with string regions
        // in show.
        this.region = region == null ? null : region.name().toLowerCase();
    }

    /**
     * Builds a plain-text dump of the grid with 1-based row and column numbers, descending into
     * nested tables.
     */
    public String debug() {
        StringWriter result = new StringWriter();
        PrintWriter out = new PrintWriter( result );
        debugTable( out, "" );
        return result.toString();
    }

    /**
     * Each nesting level adds six spaces of indent. A position without an origin cell prints an
     * empty column line.
     */
    private void debugTable( PrintWriter out, String indent ) {
        out.print( "\n" + indent + "table " + ( region != null ? region : "" ) );

        for ( int y = 0; y < rows(); y++ ) {
            out.print( "\n" + indent + "  row " + ( y + 1 ) + "/" + rows() );
            for ( int x = 0; x < columns(); x++ ) {
                Tablecell cell = getCell( x, y );
                out.print( "\n" + indent + "    column " + ( x + 1 ) + "/" + columns() + ": " );
                if ( cell != null ) {
                    for ( Pane pane : cell.elements ) {
                        if ( pane instanceof Table ) {
                            // print inner tables recursively
                            ( (Table) pane ).debugTable( out, indent + "      " );
                        } else {
                            out.print( "\n" + indent + "      " + pane );
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists all cells in the table, including the implicit, "blank" cells.
     * 
     * @return all cells, ordered by row (top-down) and column (left-right)
     */
    public List<Tablecell> serializeCells() {
        List<Tablecell> result = new ArrayList<Tablecell>();
        for ( int cy = 0; cy < rows; cy++ ) {
            for ( int cx = 0; cx < columns; cx++ ) {
                Tablecell cell = getCell( cx, cy );
                if ( cell != null ) {
                    result.add( cell );
                } else if ( isEmpty( cx, cy, true ) ) {
                    result.add( EMPTY_CELL );
                }
            }
        }
        return result;
    }

    public List<TableElement> flatten() {
        return flatten( "" );
    }

    /**
     * Returns a depth-first list: each cell element comes first, then, if the cell holds a single
     * nested table, an element for that table followed by that table's own elements. The top
     * table's id defaults to "", so its first cell gets the id "cell__0_0".
     */
    public List<TableElement> flatten( String tableId ) {
        List<TableElement> flat = new ArrayList<TableElement>();
        // Inner table ids come from a generator created for this call and passed through the
        // recursion.
        flatten( new SimpleLocalIdGenerator(), flat, this, tableId );
        return flat;
    }

    private void flatten( SimpleLocalIdGenerator tableIds, List<TableElement> flat, Table table, String tableId ) {
        for ( int row = 0; row < table.rows(); row++ ) {
            for ( int col = 0; col < table.columns(); col++ ) {
                Tablecell cell = table.getCell( col, row );
                // Row and column are joined with a separator, so row 1 col 12 and row 11 col 2
                // give distinct ids.
                String id = "cell_" + tableId + "_" + row + "_" + col;
                if ( cell != null ) {
                    flat.add( new TableElement( id, tableId, cell ) );

                    Table innerTable = cell.getInnerTable();
                    if ( innerTable != null ) {
                        String innerTableId = "table_" + NumberUtils.formatInt( tableIds.newId() );
                        // The table element carries the outer table's id and the id of the cell
                        // that holds it, which lets a reader rebuild the nesting.
                        flat.add( new TableElement( innerTableId, tableId, innerTable, id ) );
                        flatten( tableIds, flat, innerTable, innerTableId );
                    }
                } else if ( table.isEmpty( col, row, true ) ) {
                    flat.add( new TableElement( id, tableId, EMPTY_CELL ) );
                }
            }
        }
    }

    /**
     * Read by Tablecell.show: a cell whose only child is this table takes this table's bgcolor
     * only when fit is true.
     */
    private boolean fit = true;

    /**
     * Determines whether to fit the background color into surroundings, if possible.
     * 
     * @return true if the background color of this table is used for the surroundings
     */
    public boolean getFit() {
        return fit;
    }

    /**
     * If true (default), the background color of this table is used as the surroundings' background color.
     * 
     * @param fit
     */
    public void setFit( boolean fit ) {
        this.fit = fit;
    }

    public Collection<Tablecell> getCells() {
        // Returns the Hashtable's live values view, so cells added later also appear in it.
        return cells.values();
    }

    @Override
    public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {
        // Renders through the "table" Velocity template, whereas show writes the HTML directly.
        Template template = guiRuntime.getTemplate( "table" );

        // put the runtime and the table into the context, so we can call their methods from within
        // the template
        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put( "runtime", guiRuntime );
        contextData.put( "table", this );

        VelocityContext velocityContext = new VelocityContext( contextData );

        try {
            // generate the HTML code:
            template.merge( velocityContext, guiRuntime.getOut() );

        } catch ( Exception ex ) {
            // A template failure is logged and replaced by a red error notice rather than thrown.
            BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
            guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
        }
    }

    /**
     * When true, show wraps the table in a collapsible fieldset with a clickable legend.
     */
    private boolean showToggle = false;

    public boolean getShowToggle() {
        return showToggle;
    }

    public void setShowToggle( boolean showToggle ) {
        this.showToggle = showToggle;
    }

    private String toggleCaption = "Toggle";

    public String getToggleCaption() {
        return toggleCaption;
    }

    public void setToggleCaption( String toggleCaption ) {
        this.toggleCaption = toggleCaption;
    }

    /**
     * The default collapsed state. show replaces it with the stored expand state before writing.
     */
    private boolean showCollapsed = false;

    private String expandStateId;

    /**
     * When not null, this is written above the first row, in a row spanning all columns.
     */
    private String description;

    public boolean getShowCollapsed() {
        return showCollapsed;
    }

    public void setShowCollapsed( boolean showCollapsed ) {
        this.showCollapsed = showCollapsed;
    }

    /**
     * The unique id of the expand state variable capturing the expanded state of this table. If null, the default caption
     * state is used (see {@link #getShowCollapsed()}).
     * 
     * @return The id of the variable capturing the expand state of the table as a Value of type Boolean or null, to use
     *         the static default (false).
     */
    public String getExpandStateId() {
        return expandStateId;
    }

    public void setExpandStateId( String expandStateId ) {
        this.expandStateId = expandStateId;
    }

    /**
     * Returns the stored preference when expandStateId passes J.notEmpty and a value exists;
     * otherwise returns the opposite of defaultCollapsed. With defaultCollapsed true and nothing
     * stored, the result is false, meaning collapsed.
     */
    public static boolean getExpandState( Application application, String expandStateId, boolean defaultCollapsed ) {
        boolean expanded = !defaultCollapsed;

        if ( J.notEmpty( expandStateId ) ) {
            UserPreferences userPrefs = UserPreferences.getInstance( application );
            Value value = userPrefs.get( expandStateId );
            if ( J.notNull( value ) ) {
                expanded = value.booleanValue();
            }
        }

        return expanded;
    }

    /**
     * Does nothing for an id that J.notEmpty rejects; otherwise stores expanded as a Value under
     * that id.
     */
    public static void setExpandState( Application application, String expandStateId, boolean expanded ) {
        if ( J.notEmpty( expandStateId ) ) {
            UserPreferences userPrefs = UserPreferences.getInstance( application );
            userPrefs.set( expandStateId, new Value( expanded ) );
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

}
