/*
 * Renders the document token stream as comma-separated values, printing each token to the
 * inherited out stream as soon as it is visited. Tables are tracked on a stack of TableHelper
 * objects. writeTable pushes one, writeCell and closeCell ask the top one whether a field ends
 * with the separator or with a line break, and closeTable pops it. Cell tokens are therefore only
 * valid between a matching writeTable and closeTable. All text goes through formatValue, which
 * quotes and escapes it according to the compatibility mode and the current separator, while
 * images and pages produce no output.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.FormatterException;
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
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.StringUtils;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

/**
 * There are 2 supported compatibility modes.
 * MS_EXCEL: fields are separated with a semicolon.
 * STANDARD: fields are separated with a comma.
 */
public class CsvWriter extends IOWriter
  {
    /**
     * MS_EXCEL compatibility.
     */
    public static final byte MS_EXCEL = 0;

    /**
     * Standard compatibility.
     */
    public static final byte STANDARD = 1;

    /**
     * Nested tables each get their own helper; only the innermost one, at the top of the stack,
     * decides where rows end.
     */
    private Stack<TableHelper> tables = new Stack<TableHelper>();
    /**
     * Starts as the semicolon so that it matches the default MS_EXCEL mode; setCompatibilityMode
     * overwrites it.
     */
    private String colSep = ";";
    private boolean useAlwaysQuots = false;

    // permitted values : MS_EXCEL, STANDARD
    private byte compatibilityMode = MS_EXCEL;

    public CsvWriter( OutputStream out )
      throws BaseException
      {
        super( out );
      }

    public CsvWriter( Writer w )
      throws BaseException
      {
        super( w );
      }

    @Override
    public void writeCell( Cell c )
      throws FormatterException
      {
        // peek throws EmptyStackException when no table is open, so a cell must come after
        // writeTable.
        TableHelper h = tables.peek();
        // The helper is updated before closeCell runs, so its row flag already tells whether this
        // cell completed the row.
        h.addCell( c );
        if ( c instanceof SimpleCell )
          {
            SimpleCell sc = (SimpleCell) c;
            out.print( formatValue( sc.stringValue() ) );
            // A simple cell is complete once its value is printed, so it is closed here; other
            // cell types print nothing in this method.
            closeCell( c );
          }
      }

    @Override
    public void writeImage( Image i )
      throws FormatterException
      {
      }

    @Override
    public void writePage( Page p )
      throws FormatterException
      {
      }

    @Override
    public void writeDocument( Document d )
      throws FormatterException
      {
        super.writeDocument( d );
      }

    @Override
    public void writeSection( Section s )
      throws FormatterException
      {
        // A section becomes one line with its heading, prefixed by its number when present: number
        // 2.1 and heading Results give 2.1 Results.
        String title = s.getHeading();
        if ( s.getNumber() != null )
          title = s.getNumber() + " " + title;
        title = formatValue( title );
        out.print( title );
        newLine();
      }

    @Override
    public void writeLineBreak( LineBreak lb )
      throws FormatterException
      {
        newLine();
      }

    @Override
    public void writeTable( Table t )
      throws FormatterException
      {
        // Each table starts a fresh helper, so the row position of an enclosing table is left
        // untouched.
        tables.push( new TableHelper( t ) );
      }

    @Override
    public void writeLink( Link l )
      throws FormatterException
      {
        // Use the text as cell content
        writeText( l );
      }

    @Override
    public void writeText( Text t )
      throws FormatterException
      {
        // The whole text is one quoted-as-needed field; when the token asks for a line break, the
        // record ends after it.
        String text = formatValue( t.getText() );
        out.print( text );

        if ( t.getLineBreak() )
          newLine();
      }

    @Override
    public void writeParagraph( Paragraph p )
      throws FormatterException
      {
        // Together with closeParagraph this puts a line break before and after the paragraph, so
        // its content stands on its own lines.
        newLine();
      }

    @Override
    public void closeCell( Cell c )
      throws FormatterException
      {
        TableHelper h = tables.peek();
        // A cell that completed a row ends the record with CR+LF and drops the helper's
        // reservation for that row; any other cell is followed by the separator, so no separator
        // trails the last field of a row.
        if ( h.newRow() )
          {
            newLine();
            h.forgetRow();
          }
        else
          {
            out.print( colSep );
          }
      }

    @Override
    public void closePage( Page p )
      throws FormatterException
      {
      }

    @Override
    public void closeDocument( Document d )
      throws FormatterException
      {
      }

    @Override
    public void closeSection( Section s )
      throws FormatterException
      {
      }

    @Override
    public void closeTable( Table t )
      throws FormatterException
      {
        // Popping makes the enclosing table's helper, if any, current again.
        tables.pop();
      }

    @Override
    public void closeParagraph( Paragraph p )
      throws FormatterException
      {
        newLine();
      }

    /**
     * The value must not be null, since indexOf is called on it directly. With the default
     * semicolon, a;b becomes "a;b", say "hi" becomes "say ""hi""", and abc stays unquoted unless
     * always-quote is set.
     */
    private String formatValue( String value )
      {
        boolean mustQuote = false;
        if ( compatibilityMode == MS_EXCEL )
          {
            mustQuote = isUseAlwaysQuots();
            if ( value.indexOf( '"' ) != -1 )
              {
                mustQuote = true;
                // Replace " by ""
                value = StringUtils.replace( value, "\"", "\"\"" );
              }

            // This test runs before line breaks are replaced below, so a value that held a CR or
            // LF is still quoted even though the breaks become spaces.
            if ( ( !mustQuote )
                && ( ( value.indexOf( '\n' ) != -1 ) || ( value.indexOf( '\r' ) != -1 ) || ( value.indexOf( colSep ) != -1 ) ) )
              mustQuote = true;

            // line breaks should not appear unquoted in MS_EXCEL
            value = StringUtils.replace( value, "\n", " " );
            value = StringUtils.replace( value, "\r", " " );

            // finally make quoted string
            if ( mustQuote )
              value = '"' + value + '"';
          }
        else
          {
            // In STANDARD mode CR is dropped and LF becomes a space before the checks, so the
            // line-break tests below never match and only a quote or the separator forces quoting.
            // Embedded quotes are doubled.
            value = StringUtils.replace( value, "\n", " " );
            // CR is removed and LF becomes a space, so a CR+LF pair such as a, CR, LF, b becomes a
            // b.
            value = StringUtils.replace( value, "\r", "" );

            mustQuote = isUseAlwaysQuots();
            if ( ( !mustQuote ) && ( value.indexOf( '"' ) != -1 ) )
              mustQuote = true;
            // Quotes are doubled only after the quote test above, so the doubling itself never
            // changes the decision.
            value = StringUtils.replace( value, "\"", "\"\"" );

            // With the comma separator, a,b becomes "a,b".
            if ( ( !mustQuote )
                && ( ( value.indexOf( '\n' ) != -1 ) || ( value.indexOf( '\r' ) != -1 ) || ( value.indexOf( colSep ) != -1 ) ) )
              mustQuote = true;

            if ( mustQuote )
              value = '"' + value + '"';
          }
        return value;
      }

    /**
     * getCompatibilityMode.
     *
     * @return Returns the compatibilityMode.
     */
    public byte getCompatibilityMode()
      {
        return compatibilityMode;
      }

    /**
     * setCompatibilityMode
     *
     * @param compatibilityMode
     *          The compatibilityMode to set.
     */
    public void setCompatibilityMode( byte compatibilityMode )
      {
        // Changing the mode also resets the separator, so a custom separator must be set after
        // this call; any value other than MS_EXCEL selects the comma.
        this.compatibilityMode = compatibilityMode;
        if ( compatibilityMode == MS_EXCEL )
          setColSep( ";" );
        else
          setColSep( "," );
      }

    private void newLine()
      {
        // CSV lines end with CR+LF on every platform, so println() is not used
        out.print( "\r\n" );
      }

    /**
     * getColSep
     *
     * @return Returns the colSep.
     */
    public String getColSep()
      {
        return colSep;
      }

    /**
     * setColSep
     *
     * @param colSep
     *          The colSep to set.
     */
    public void setColSep( String colSep )
      {
        this.colSep = colSep;
      }

    /**
     * When true, every field is wrapped in quotes in both modes, whatever it contains.
     */
    public void setUseAlwaysQuots( boolean useAlwaysQuots )
      {
        this.useAlwaysQuots = useAlwaysQuots;
      }

    public boolean isUseAlwaysQuots()
      {
        return useAlwaysQuots;
      }

  }
