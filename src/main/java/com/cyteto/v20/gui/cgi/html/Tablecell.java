/*
 * Represents one TD of a Table, spanning w columns and h rows, with its content held as child
 * panes of PaneImpl. show writes the opening tag with spans, styling and alignment, then lets
 * PaneImpl write the children before closing the tag. When no background of its own is set, the
 * cell borrows the background of a sole child Table or ViewTag whose fit flag is on. getInnerTable
 * exposes that sole child's table so Table.flatten can descend into it.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.impl.ViewTag;

import java.awt.Color;

import org.apache.velocity.VelocityContext;

public class Tablecell extends PaneImpl {

    /**
     * The column and row span. Table reads them to mark in its grid the positions this cell
     * covers.
     */
    protected int w, h;

    protected Color bgcolor;

    /**
     * Written as the WIDTH attribute when set.
     */
    protected String size;

    protected String hAlign, vAlign;

    // ----------------------------------------------------------- constructors

    public Tablecell( int width, int height ) {
        w = width;
        h = height;
    }

    public Tablecell( int width, int height, Pane content ) {
        w = width;
        h = height;
        add( content );
    }

    // -------------------------------------------------------------- publics

    public void setBgcolor( Color newBgcolor ) {
        bgcolor = newBgcolor;
    }

    public void setSize( String newSize ) {
        size = newSize;
    }

    /**
     * @param hAlign
     *            LEFT, RIGHT or CENTER
     */
    public void setHAlign( String hAlign ) {
        this.hAlign = hAlign;
    }

    /**
     * @param vAlign
     *            TOP, MIDDLE or BOTTOM
     */
    public void setVAlign( String vAlign ) {
        this.vAlign = vAlign;
    }

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws
            GuiRuntimeException {
        // Spans are written only when either one exceeds 1, and then both are: w 2 and h 1 give
        // COLSPAN=2 ROWSPAN=1.
        boolean spanning = w > 1 || h > 1;
        if ( spanning ) {
            guiRuntime.getOut().print( "<TD" );
            if ( w > 0 ) {
                guiRuntime.getOut().print( " COLSPAN=" + w );
            }

            if ( h > 0 ) {
                guiRuntime.getOut().print( " ROWSPAN=" + h );
            }
        } else {
            guiRuntime.getOut().print( "<TD" );
        }

        if ( extraHtmlTagAttributes != null ) {
            guiRuntime.getOut().print( " " + extraHtmlTagAttributes );
        }
        addCssClasses( guiRuntime.getOut() );
        super.showAttributes( guiRuntime );

        if ( bgcolor != null ) {
            guiRuntime.getOut().print( " bgcolor=\"#" + Value.toHex( bgcolor ) + "\"" );
        } else {
            // optimization: if this cell contains one table only, we use its background color for myself
            if ( elements != null && elements.size() == 1 ) {
                Object element = elements.get( 0 );
                if ( element instanceof Table ) {
                    Table table = (Table) element;
                    // The fit flag lets the inner table or view keep its colour from being lent to
                    // the cell.
                    if ( table.bgcolor != null && table.getFit() ) {
                        guiRuntime.getOut().print( " bgcolor=\"#" + Value.toHex( table.bgcolor ) + "\"" );
                    }
                } else if ( element instanceof ViewTag ) {
                    ViewTag viewTag = (ViewTag) element;
                    if ( viewTag.getView().getBackgroundColor() != null && viewTag.getFit() ) {
                        guiRuntime.getOut().print( " bgcolor=\"#" + Value.toHex( viewTag.getView()
                                .getBackgroundColor() ) + "\"" );
                    }
                }
            }
        }

        if ( size != null ) {
            guiRuntime.getOut().print( " WIDTH=\"" + size + "\"" );
        }

        // Without explicit values, the cell is written as top- and left-aligned.
        if ( vAlign == null ) {
            guiRuntime.getOut().print( " VALIGN=\"TOP\"" );
        } else {
            guiRuntime.getOut().print( " VALIGN=\"" + vAlign + "\"" );
        }

        if ( hAlign == null ) {
            guiRuntime.getOut().print( " ALIGN=\"LEFT\"" );
        } else {
            guiRuntime.getOut().print( " ALIGN=\"" + hAlign + "\"" );
        }
        guiRuntime.getOut().print( ">" );

        super.show( guiRuntime, parentContext, extra, supportGui4 );

        if ( spanning ) {
            guiRuntime.getOut().print( "</TD>" );
        } else {
            guiRuntime.getOut().print( "</TD>" );
        }
    }

    public int getColSpan() {
        return w;
    }

    public int getRowSpan() {
        return h;
    }

    /**
     * Any other single child, or more than one child, gives null. For a ViewTag, the result is
     * whatever its getTable returns.
     */
    public Table getInnerTable() {
        if ( elements != null && elements.size() == 1 ) {
            // a cell with a single table or view tag as its content has an inner table
            Pane pane0 = elements.get( 0 );
            if ( pane0 instanceof Table ) {
                return (Table) pane0;
            } else if ( pane0 instanceof ViewTag ) {
                return ( (ViewTag) pane0 ).getTable();
            }
        }
        return null;
    }

}
