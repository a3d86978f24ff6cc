/*
 * Writes the formatter token stream into an XLS or XLSX workbook through XlsWrapper, moving a
 * cursor of sheet, row and column. Text outside a cell goes into a cell of its own. Text inside a
 * plain cell builds up in currentCellText until closeCell writes it, while simple cells are
 * written at once with a typed value. Tables are tracked with a SequentialGrid only to learn when
 * a cell starts a new table row. Inner tables are counted and skipped. Page breaks open a new
 * sheet or a new row, and closeDocument saves the workbook to the stream.
 */
package com.cyteto.v20.format.writer.poi;

import com.cyteto.v20.J;
import com.cyteto.v20.format.Font;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SequentialGrid;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.poi.XlsCellStyle;
import com.cyteto.v20.util.poi.XlsFileFormat;
import com.cyteto.v20.util.poi.XlsWrapper;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class HSSFWriter extends IOWriter {


    /**
     * A single static style shared by all instances; it is used for date values that have no other
     * style, and only its pattern is set.
     */
    private static final XlsCellStyle DEFAULT_DATE_FIELD = new XlsCellStyle();

    static {
        // Day.month.four-digit-year, e.g. a date in March shows as 05.03.2024-style text.
        DEFAULT_DATE_FIELD.setFormatPattern("dd.MM.yyyy");
    }


    /**
     * When true each page starts a new sheet; when false it only starts a new row.
     */
    private boolean newSheetForPageBreak = true;


    /**
     * Cursor into the workbook: createCell writes at (sheet, row, col) and moves col on by one,
     * println moves to the next row at column 0, and newSheet goes back to row 0, column 0 of the
     * next sheet.
     */
    private int sheet = 0;

    private int row = 0;

    private short col = 0;

    /**
     * Text building up for a plain cell, reset by writeCell and written out by closeCell.
     */
    private String currentCellText;


    private XlsWrapper xls;


    /**
     * Non-null only while an outer table is open; closeCell depends on it.
     */
    private SequentialGrid currentTableGrid;


    /**
     * Count of ignored inner tables that are still open inside the current table.
     */
    private int ignoredNestedTables = 0;


    /**
     * Grid row of the last cell placed. It is not reset when a table closes, so the next table can
     * see it.
     */
    private int currentTableRow;



    public HSSFWriter( final OutputStream stream ) throws BaseException {
        this( stream, false );
    }



    public HSSFWriter(final OutputStream stream, final boolean xlsx) throws BaseException {
        super(stream);
        // The flag only picks the file format; the two-argument call below the one-argument
        // constructor always passes false, which gives XLS.
        xls = new XlsWrapper(xlsx ? XlsFileFormat.XLSX : XlsFileFormat.XLS);
        this.stream = stream;
    }


    public void setNewSheetForPageBreak( final boolean newSheetForPageBreak ) {
        this.newSheetForPageBreak = newSheetForPageBreak;
    }



    @Override
    public void writeCell( final Cell cell ) throws FormatterException {
        // Simple cells carry their own typed value, so they are written at once; other cells start
        // an empty text buffer for the content that follows.
        if( cell instanceof SimpleCell ) {

            closeCell( cell );

        } else {
            currentCellText = "";
        }
    }


    @Override
    public void writeImage(final Image image) throws FormatterException {
    }


    @Override
    public void writePage( final Page page ) throws FormatterException {


        if( newSheetForPageBreak ) {
            newSheet();
        } else {
            println();
        }


    }

    @Override
    public void writeDocument(final Document document) throws FormatterException {
    }

    @Override
    public void writeSection(final Section section) throws FormatterException {
        String heading = section.getHeading();
        final String number = section.getNumber();
        if( number != null ) {
            heading = number + " " + heading;
        }
        final Text text = Text.line( heading );

        // Higher levels get smaller headings, with a floor of 5: level 1 gives 21, level 9 gives
        // 5, and level 10 gives 3, raised to 5.
        int fontSize = 23 - section.getLevel() * 2;
        if (fontSize < 5) {
            fontSize = 5;
        }
        text.setFontSize( fontSize );
        // The heading, with its number in front when there is one (e.g. "2.1 Intro"), takes one
        // cell, and the section then moves to a new row.
        print( text, heading );

        println();
    }

    @Override
    public void writeLineBreak(final LineBreak br) throws FormatterException {

        // Inside a cell the break becomes a newline in the cell text; outside a cell, print would
        // write the newline as a cell of its own.
        if( br.getBreakInsideCell() ) {
            final Text text = new Text();
            print( text, "\n" );
        } else {
            println();
        }

    }


    @Override
    public void writeTable(final Table table) throws FormatterException {
        // A table opened inside another is only counted, so the matching closeTable can tell which
        // close belongs to the outer table.
        if( currentTableGrid != null ) {
            Logger.getLogger( "bsm.format" ).warn( "Nested tables not supported in POI/XLS format" );
            ignoredNestedTables++;
            return;
        }
        // If the previous table ended past its first grid row, the new table starts on a fresh
        // row.
        if( currentTableRow > 0 ) println();
        currentTableGrid = new SequentialGrid( table.getColumns() );
        currentTableRow = 0;
    }


    @Override
    public void writeLink(final Link link) throws FormatterException {
        writeText( link );
    }


    @Override
    public void writeText(final Text text) throws FormatterException {
        // Carriage returns are removed, so CRLF line ends become single newlines.
        text.setText( StringUtils.replace( text.getText(), "\r", "") );
        print( text, text.getText() );
        if( text.getLineBreak() ) {
            println();
        }
    }

    @Override
    public void writeParagraph(final Paragraph paragraph) throws FormatterException {
        println();
    }

    @Override
    public void closeCell( final Cell cell ) throws FormatterException {

        // The grid sets the cell's row from the column and row spans; when that row is beyond the
        // previous one, the sheet moves down one row. For example, the third cell in a two-column
        // table lands on y=1, so println runs once. Only the row comes from the grid; the column
        // is the running col counter.
        final int lastTableRow = currentTableRow;
        final Geometry geom = currentTableGrid.add(
            new Geometry( cell.getColSpan(), cell.getRowSpan(), 0, 0 ),
            null
        );
        currentTableRow = geom.getY();
        if( currentTableRow > lastTableRow ) println();

        Double width = null;
        if( cell.getWidthPercent() > 0f ) {
            width = new Double( cell.getWidthPercent() );
        }
        // An absolute width wins over a percentage, e.g. percent 50 and absolute 120 gives 120.
        if( cell.getWidthAbsolute() > 0 ) {
            width = new Double( cell.getWidthAbsolute() );
        }

        final XlsCellStyle style = createStyle( null, cell );
        if( cell instanceof SimpleCell ) {
            final SimpleCell sc = (SimpleCell) cell;
            Object val = null;
            // cell types: 0 string, 1 double, 2 date, 3 boolean
            if( sc.getType() == SimpleCell.TEXT ) {
                val = sc.stringValue();
            } else if( sc.getType() == SimpleCell.NUMBER ) {
                val = new Double( sc.doubleValue() );
            } else if( sc.getType() == SimpleCell.DATE ) {
                val = sc.dateValue();
            } else if( sc.getType() == SimpleCell.BOOLEAN ) {
                val = new Boolean( sc.booleanValue() );
            }

            createCell( style, val, width );

            if( cell.getWidthPercent() > 0f ) {

            }

        } else {
            createCell( style, currentCellText, width );
        }
    }


    /**
     * A style is created only when the token sets some attribute, so a plain token gives null and
     * createCell applies no style. Each style that is created starts from createDefaultStyle, and
     * the token's settings then override it.
     */
    private XlsCellStyle createStyle( XlsCellStyle style, final Token token ) {
        final Color bgColor = token.getBackgroundColor();
        if( bgColor != null ) {
            if( style == null ) style = createDefaultStyle();
            style.setBackgroundColor( bgColor );
        }

        final boolean bold = token.getBold();
        if( bold ) {
            if( style == null ) style = createDefaultStyle();
            style.setBold( true );
        }

        final float fSize = getFontSize( token );
        if( fSize > 0f ) {
            if( style == null ) style = createDefaultStyle();
            // The size is cut to a whole number, e.g. 10.7 gives 10.
            style.setFontSize( (short) (int) fSize );
        }

        final byte font = getFont( token );
        if( font != Font.UNDEFINED ) {
            if( style == null ) style = createDefaultStyle();
            if( font == Font.TIMES ) {
                style.setFontName( "Times" );
            } else if( font == Font.HELVETICA ) {
                style.setFontName( "Helvetica" );
            } else if( font == Font.COURIER ) {
                style.setFontName( "Courier New" );
            } else if( font == Font.ZAPFDINGBATS ) {
                style.setFontName( "Zapfdingbats" );
            } else if( font == Font.SYMBOL ) {
                style.setFontName( "Symbol" );
            }

        }

        if( token.getItalic() ) {
            if( style == null ) style = createDefaultStyle();
            style.setItalic( true );
        }

        if( token.getUnderline() ) {
            if( style == null ) style = createDefaultStyle();
            style.setUnderline( true );
        }

        if( token instanceof SimpleCell ) {
            final String datePattern = ((SimpleCell) token).getDateFormatPattern();
            if( datePattern != null ) {
                if( style == null ) style = createDefaultStyle();
                style.setFormatPattern( datePattern );
            }
        }

        if( token instanceof Cell ) {
            final Cell cell = (Cell) token;
            if( cell.getWrapText() ) {
                if( style == null ) style = createDefaultStyle();
                style.setWrapText( true );
            }
        }

        final Color fgColor = token.getForegroundColor();
        if( fgColor != null ) {
            if( style == null ) style = createDefaultStyle();
            style.setTextColor( fgColor );
        }



        return style;
    }


    @Override
    public void closePage( final Page page ) throws FormatterException {
    }

    @Override
    public void closeDocument( final Document document ) throws FormatterException {
        try {
            // Writes the whole workbook at once when the document closes; an IOException comes
            // back as a FormatterException.
            xls.save( stream, true );
        } catch( IOException ex ) {
            throw new FormatterException( ex, "Error writing xls file" );
        }
    }

    @Override
    public void closeSection( final Section section ) throws FormatterException {
        println();
    }



    @Override
    public void closeTable( final Table table ) throws FormatterException {
        // A close that matches a skipped inner table only lowers the count and keeps the outer
        // grid.
        if( ignoredNestedTables > 0 ) {
            ignoredNestedTables--;
            return;
        }
        currentTableGrid = null;
    }


    @Override
    public void closeParagraph( final Paragraph paragraph ) throws FormatterException {
        println();
    }



    private void println() {
        row++;
        col = 0;
    }


    private void newSheet() {
        sheet++;
        row = 0;
        col = 0;
    }



    /**
     * Appends the text to the current cell text when inside a cell,
     * otherwise writes it into a new cell.
     */
    private void print( final Token token, final String text ) {

        // Checks only the innermost open token, so text inside a paragraph that sits in a cell
        // gets a cell of its own.
        if( getCurrentNestedToken() instanceof Cell ) {
            currentCellText += text;
        } else {

            final XlsCellStyle style = createStyle( null, token );

            createCell( style, text, null );

        }


    }

    private org.apache.poi.ss.usermodel.Cell createCell(XlsCellStyle style, final Object val, final Double width) {

        // Creates the cell at the cursor when it is absent.
        final org.apache.poi.ss.usermodel.Cell cell = xls.getCell(sheet, row, col, true);

        if (val instanceof Date) {
            if (style == null) {
                style = DEFAULT_DATE_FIELD;
            } else {
                // A date in a style with no pattern gets the default pattern written into that
                // same style object.
                if (J.isNull(style.getFormatPattern())) {
                    style.setFormatPattern(DEFAULT_DATE_FIELD.getFormatPattern());
                }
            }
        }

        if (style != null) {
            xls.setCellStyle(sheet, row, col, style);
        }

        if (val != null) {

            if (val instanceof String) {
                cell.setCellValue((String) val);
            } else if (val instanceof Double) {
                cell.setCellValue(((Double) val).doubleValue());
            } else if (val instanceof Boolean) {
                cell.setCellValue(((Boolean) val).booleanValue());
            } else if (val instanceof Date) {
                cell.setCellValue((Date) val);
            }
        }

        if (width != null) {
            // Column width is set each time a cell with a width is written, so the last such cell
            // in a column decides it.
            xls.setColumnWidth(sheet, col, (int) Math.round(width.doubleValue()));
        }

        // Moves right so the next value goes into the next column of the same row.
        col++;

        return cell;
    }




    /**
     * Builds the writer-wide font size and font from the inherited getters called with a null
     * token, and always returns a style, even an empty one.
     */
    private XlsCellStyle createDefaultStyle() {
        XlsCellStyle style = null;

        final float fSize = getFontSize( null );
        if( fSize > 0f ) {
            if( style == null ) style = new XlsCellStyle();
            style.setFontSize( (short) (int) fSize );
        }

        final byte font = getFont( null );
        if( font != Font.UNDEFINED ) {
            if( style == null ) style = new XlsCellStyle();
            if( font == Font.TIMES ) {
                style.setFontName( "Times" );
            } else if( font == Font.HELVETICA ) {
                style.setFontName( "Helvetica" );
            } else if( font == Font.COURIER ) {
                style.setFontName( "Courier New" );
            } else if( font == Font.ZAPFDINGBATS ) {
                style.setFontName( "Zapfdingbats" );
            } else if( font == Font.SYMBOL ) {
                style.setFontName( "Symbol" );
            }

        }

        if( style != null ) return style;
        return style = new XlsCellStyle();
    }


    @Override
    public void fixHeader() {

        // Freezes the current sheet at the row after the cursor, e.g. a header written on row 0
        // passes 1.
        xls.freeze(sheet, row + 1);

    }


}
