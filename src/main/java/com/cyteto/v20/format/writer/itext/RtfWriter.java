/*
 * Installs the iText RTF writer and builds RTF headers and footers. Each side is one table placed
 * on every page. The header or footer elements are used as they are when they hold a single table;
 * otherwise they are wrapped in a one-cell borderless table. _writeTable turns a table token into
 * an iText table and pushes it onto the inherited container stack. writeText emits page-number
 * tokens as a live RTF field.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.PageNumber;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.util.BaseException;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.field.RtfPageNumber;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooter;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooterGroup;

import java.io.OutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Writer used to convert the tokens to a rtf.
 */
public class RtfWriter extends BaseWriter {


    /**
     * Empty leading text for the centred page-number footer used when no footer group is built.
     */
    private static Phrase empty = new Phrase( "" );


    public RtfWriter( final OutputStream stream ) throws BaseException {
        super( stream );
    }


    @Override
    protected void getInstance() throws DocumentException {
        // Binds docWriter to the inherited document and stream through RtfWriter2, the iText RTF
        // writer, before the document is opened.
        docWriter =
            com.lowagie.text.rtf.RtfWriter2.getInstance( document, stream );
    }


    @Override
    protected void installHeaderFooter( final boolean showPageNumbers ) {

        RtfHeaderFooterGroup rf;
        // Returns null when there are no header elements or building failed, and that null is
        // passed to setHeader unchanged.
        rf = createHeaderFooters( headerElements, false );
        document.setHeader( rf );

        rf = createHeaderFooters( footerElements, showPageNumbers );
        if( rf != null ) {
            document.setFooter( rf );
        } else if( showPageNumbers ) {

            final HeaderFooter hf = new HeaderFooter( empty, true );
            hf.setBorder( Rectangle.NO_BORDER );
            hf.setAlignment( Element.ALIGN_CENTER );
            document.setFooter( hf );

        }

    }


    private RtfHeaderFooterGroup createHeaderFooters( final Vector elements, final boolean showPageNumbers ) {
        // Null and empty lists both give null, so the caller can tell "nothing to show" from a
        // built group.
        if( elements == null || elements.size() == 0 ) return null;
        try {

            Table table = null;
            // A single table is used as it is, keeping its own layout and borders.
            if( elements.size() == 1 && elements.get( 0 ) instanceof Table ) {
                table = (Table) elements.get( 0 );
            } else {
                // Any other element list goes into one borderless cell of a one-column table, in
                // list order.
                table = new Table( 1 );
                table.setBorderWidth( 0f );
                final Cell cell = new Cell();
                cell.setBorderWidth( 0f );
                for( int i=0; i<elements.size(); i++ ) {
                    // A table mixed with other elements, or any second table, is rejected. This
                    // exception is not a BadElementException, so the catch below does not handle
                    // it.
                    if( elements.get( i ) instanceof Table ) {
                        throw new NullPointerException(
                            "Multiple tables or nested tables are not allowed in rtf header"
                        );
                    }
                    cell.addElement( (Element) elements.get( i ) );
                }
                table.addCell( cell );
            }

            final RtfHeaderFooter rhf = new RtfHeaderFooter( table );
            rhf.setBorderWidth( 0f );
            rhf.setBorder( Rectangle.NO_BORDER );

            // the same header/footer is used for every page type
            final RtfHeaderFooterGroup rtfHeaderFooters = new RtfHeaderFooterGroup();
            rtfHeaderFooters.setHeaderFooter( rhf, RtfHeaderFooter.DISPLAY_ALL_PAGES );

            return rtfHeaderFooters;

        } catch( BadElementException ex ) {

            // Building errors are logged, and the method returns null so the caller falls back as
            // above.
            Logger.getLogger( "bsm.format.itext" ).error(
                "Error setting rtf header", ex
            );

        }

        return null;
    }


    public void _writeTable(final com.cyteto.v20.format.token.Table table)
        throws FormatterException {

        try {
            // The column count comes from the token; the border flags set a frame on all four
            // sides.
            final Table itextTable = new Table(table.getColumns());
            itextTable.setBorder(com.lowagie.text.Table.TOP | com.lowagie.text.Table.LEFT
                    | com.lowagie.text.Table.RIGHT | com.lowagie.text.Table.BOTTOM);
            itextTable.setBorderColor(table.getBorderColor());
            itextTable.setBorderWidth(table.getBorder());

            // Rows with fewer cells than columns are padded with empty cells.
            itextTable.setAutoFillEmptyCells(true);
            itextTable.setSpacing(table.getCellspacing());
            itextTable.setPadding(table.getCellpadding());
            // A percentage width is used only when no absolute width is set, e.g. absolute 0 and
            // percent 80 gives width 80, while absolute 300 ignores the percentage.
            if (table.getWidthAbsolute() <= 0 && table.getWidthPercent() > 0f) {
                    itextTable.setWidth(table.getWidthPercent());
            }

            // The table becomes the current container, so cells and content written next are added
            // to it until it is closed.
            containers.push(itextTable);
        } catch (BadElementException ex) {
            throw new FormatterException(ex, "Error creating table");
        }
    }



    @Override
    public void writeText(final Text text) throws FormatterException {
        // The font is worked out once and used for both the label and the field, so they match.
        if (text instanceof PageNumber) {

            final com.lowagie.text.Font itextFont = getItextFont(text);
            // Added on its own: a Phrase would copy the field into a plain Chunk.
            add(new Phrase(text.getText(), itextFont));
            add(new RtfPageNumber(itextFont));

        } else {
            // Every other text, including links, takes the inherited path.
            super.writeText(text);
        }
    }



}
