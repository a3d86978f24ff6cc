/*
 * Renders a row provider's rows as an HTML preview table, into either a StringBuffer or a
 * PrintWriter. Both generateHtmlPreview variants read rows through hasMore() and next(), so a
 * preview uses up the rows this provider hands out. Subclasses supply the iteration and the column
 * names. The header shows each column's spreadsheet-style name, its index and its escaped caption.
 * Each data row starts with a zero-based counter, and all cell text passes through escapeHtml.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.poi.XlsUtils;

import java.io.PrintWriter;
import java.util.List;

public abstract class AbstractProvider
implements RowDataProvider {


    /** {@inheritDoc} */
    @Override
    public int generateHtmlPreview( StringBuffer html ) {

        // count is both the label of each row and the number returned; three rows are labelled 0,
        // 1 and 2, and 3 is returned.
        int count = 0;
        // The header is built before any row is read, so getColumnNames() must work before
        // iteration starts.
        html.append( createHtmlHeader() );

        while ( this.hasMore() ) {

            RowData row = this.next();
            html.append( createHtmlRow( row, count ) );
            count++;

        }

        html.append( createHtmlFotter() );

        return count;

    }


    /** Create preview row */
    private StringBuffer createHtmlRow( RowData row, int lineNumber ) {

        StringBuffer html = new StringBuffer();
        html.append( "<tr>" );
        html.append( "<td bgcolor=\"#eeeeee\">" );
        html.append( NumberUtils.formatInt( lineNumber ) );
        html.append( "</td>" );

        // The cell count follows row.size(), not the header, so short or long rows give ragged
        // lines. A null row yields only the number cell.
        for ( int i = 0; row != null && i < row.size(); i++ ) {

            html.append( "<td bgcolor=\"#ffffff\">" );
            html.append( escapeHtml( row.getPreview( i ) ) );
            html.append( "</td>" );

        }

        html.append( "</tr>" );

        return html;

    }


    /** Create preview header */
    private StringBuffer createHtmlHeader() {

        StringBuffer html = new StringBuffer();

        html.append( "<table border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#888888\" >" );
        html.append( "<tr>" );

        List<String> columnNames = this.getColumnNames();
        html.append( "<td bgcolor=\"#eeeeee\" >#</td>" );

        for ( int i = 0; i < columnNames.size(); i++ ) {

            html.append( "<td bgcolor=\"#eeeeee\" >" );
            // For index 2 the cell reads XlsUtils' name for column 2, then "  (2)", then the bold
            // caption. formatString runs first, so a null caption shows as empty.
            html.append(
                XlsUtils.getXlsColumnName( i )
                + "  ("
                + i
                + ")<br><b>" + escapeHtml( formatString( columnNames.get( i ) ) )
                + "</b>"
            );
            html.append( "</td>" );

        }

        html.append( "</tr>" );

        return html;

    }


    /** Create preview footer */
    private StringBuffer createHtmlFotter() {

        StringBuffer html = new StringBuffer();
        html.append( "</table>" );

        return html;

    }


    /** {@inheritDoc} */
    @Override
    public int generateHtmlPreview( PrintWriter out ) {

        int count = 0;
        // Writes the same pieces as the StringBuffer variant, but each through println, so the
        // header, every row and the footer end on their own line.
        out.println( createHtmlHeader().toString() );

        while ( this.hasMore() ) {

            RowData row = this.next();
            out.println( createHtmlRow( row, count ) );
            count++;

        }

        out.println( createHtmlFotter().toString() );

        return count;

    }


    /** convert object to string */
    private String formatString( Object value ) {

        // Both null and a null Value become ""; other Values use stringValue() and other objects
        // use toString().
        if ( value == null ) return "";

        if ( value instanceof Value ) {

            if ( ( (Value) value ).isNull() ) return "";
            return ( (Value) value ).stringValue();

        }

        return value.toString();

    }


    /** encode text for output as HTML */
    private static String escapeHtml( Object value ) {

        // String.valueOf turns null into "null"; a null row preview therefore shows that text.
        String text = String.valueOf( value );
        StringBuilder out = new StringBuilder( text.length() );
        for ( char c : text.toCharArray() ) {
            // Only these five characters are replaced; for example a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;.
            switch ( c ) {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c );
            }
        }
        return out.toString();

    }


}
