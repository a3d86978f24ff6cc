/*
 * Renders the document token stream as HTML 4 markup, printing each token to the inherited out
 * stream as it is visited. Documents can get a DOCTYPE, head and body wrapper. The inherited
 * header and footer are flushed at document start, around each page break and at document end.
 * Tables are tracked on a stack of TableHelper objects: writeTable pushes one, writeCell and
 * closeCell use the top one to open and close table rows, and closeTable pops it, so cell tokens
 * are only valid inside an open table. Text tokens are wrapped in b, i, u and font tags built from
 * their styling, and attribute values are escaped through encodeHtml.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.format.Font;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Rectangle;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * This writer generates Html plain object representation.
 *
 * Notes:<br>
 * <b>Tables</b>: By default every table is encapsulated in another table to get a border. Use
 * setNiceTables() to disable this. The border propert of a table only influences the border-width of the border table. All
 * further tables don't have borders, but use the table's background-color. By default the cell background-color is white.
 * If that's not wanted, the setNiceTables() method should be used
 * to disable tables encapsulation and display the table with a 3-d border.
 *
 * getApplication() and setApplication() implement objects of com.cyteto.v20.application.WebBasedApplication. For this class it is not
 * treated how a file "/home/user/image/x.jpg" should be displayed in a web context. Using a WebBasedApplication object allows
 * the localize given filenames in the "src" attribute of \<img>.
 */
public class HtmlWriter
  extends IOWriter
  {

    /**
     * One helper per open table; the top one belongs to the innermost table and alone decides
     * where rows start and end.
     */
    private Stack<TableHelper> tables = new Stack<TableHelper>();
    /**
     * When true, each table is wrapped in an outer border table and cells default to a white
     * background. closeTable relies on this flag being unchanged since the matching writeTable, or
     * the closing tags would not match the opening ones.
     */
    private boolean niceTables = true;
    /**
     * Adds blank lines and HTML comments around sections and tables to make the generated source
     * easier to follow; the visible markup is otherwise the same.
     */
    private boolean readableHtml = false;

    /**
     * The application object is used to determine valid file access parts of URLs. Every file used within this writer has to be
     * a valid application file. Otherwise it cannot be found in a web application.
     *
     * @see com.cyteto.v20.application.WebBasedApplication
     */
    private WebBasedApplication webBasedApplication;

    /**
     * Creates a new Html output stream.
     *
     * @param out
     *          the output stream to filter.
     */
    public HtmlWriter( OutputStream out )
      throws BaseException
      {
        super( out );
      }

    /**
     * Creates a new Html writer.
     *
     * @param w
     *          writer to filter.
     */
    public HtmlWriter( Writer w )
      throws BaseException
      {
        super( w );
      }

    // ACTIONS _________________________________________________________________
    @Override
    public void writeCell( Cell c )
      throws FormatterException
      {
        TableHelper h = tables.peek();
        // A row is opened when the previous cell of this table completed one; the helper starts
        // with this flag set, so the first cell always opens the first row.
        if ( h.newRow() )
          out.println( "<tr>" );
        // Adding the cell after the test sets the flag that closeCell reads to decide whether this
        // cell ends the row.
        h.addCell( c );

        out.print( "<td" );
        // An absolute width takes precedence; the percentage is written only when no absolute
        // width is set.
        if ( c.getWidthAbsolute() > 0 )
          out.print( " width=\"" + c.getWidthAbsolute() + "\"" );
        else if ( c.getWidthPercent() > 0 )
          out.print( " width=\"" + c.getWidthPercent() + "%\"" );
        if ( c.getWidthAbsolute() > 0 )
          out.print( " width=\"" + c.getWidthAbsolute() + "\"" );
        else if ( c.getWidthPercent() > 0 )
          out.print( " width=\"" + c.getWidthPercent() + "%\"" );

        // Under nice tables the white default hides the grey inner-table background everywhere
        // except the cell spacing, where it shows as grid lines.
        if ( c.getBackgroundColor() != null )
          out.print( " bgcolor=\"" + getColor( c.getBackgroundColor() ) + "\"" );
        else if ( niceTables )
          out.print( " bgcolor=\"#FFFFFF\"" );

        // Spans of 1 are the HTML default and are left out.
        if ( c.getColSpan() > 1 )
          out.print( " colspan=\"" + c.getColSpan() + "\"" );
        if ( c.getRowSpan() > 1 )
          out.print( " rowspan=\"" + c.getRowSpan() + "\"" );

        // align: 1 left, 2 center, 3 right, 4 justify (shown centered)
        if ( c.getAlign() == 1 )
          out.print( " align=\"left\"" );
        else if ( ( c.getAlign() == 2 ) || ( c.getAlign() == 4 ) )
          out.print( " align=\"center\"" );
        else if ( c.getAlign() == 3 )
          out.print( " align=\"right\"" );

        // vertical align: 1 top, 2 middle, 3 bottom
        if ( c.getVAlign() == Rectangle.TOP )
          out.print( " valign=\"top\"" );
        else if ( c.getVAlign() == Rectangle.MIDDLE )
          out.print( " valign=\"middle\"" );
        else if ( c.getVAlign() == Rectangle.BOTTOM )
          out.print( " valign=\"bottom\"" );

        out.println( '>' );

        if ( c instanceof SimpleCell )
          {
            SimpleCell sc = (SimpleCell) c;
            // The cell's value and styling are copied onto a temporary Text, so the value is
            // rendered with the same font, colour and escaping as an ordinary text token.
            Text t = new Text( sc.stringValue() );
            t.setForegroundColor( c.getForegroundColor() );
            t.setFont( c.getFont() );
            t.setFontSize( c.getFontSize() );
            t.setBold( c.getBold() );
            t.setItalic( c.getItalic() );
            t.setUnderline( c.getUnderline() );

            write( t );
            // A simple cell is complete once its value is written, so it is closed here; other
            // cell types stay open for their content.
            closeCell( c );
          }
      }

    @Override
    public void writeImage( Image i )
      throws FormatterException
      {
        // A filename takes precedence over a URL, which takes precedence over an in-memory image.
        if ( i.getFilename() != null )
          {
            if ( webBasedApplication == null )
              {
                Logger.getLogger( "bsm.format" )
                    .warn( "To use files as images in html, you need to call setApplication in the writer object" );
                // Without an application the escaped filename itself is used as the src.
                out.println( "<img src=\"" + encodeHtml( i.getFilename() ) + "\">" );
              }
            else
              {
                File imageFile = new File( i.getFilename() );
                // The application maps the file to a download URL that the page can reference.
                String url = webBasedApplication.getFileDownloadURL( imageFile );

                Dimension dimension = null;
                try
                  {
                    // If the image size cannot be read the IOException is ignored, and the width
                    // and height attributes are left out.
                    dimension = ImageUtils.getImageDimension( imageFile );
                  }
                catch ( IOException ex )
                  {
                  }

                out.println( "<img src=\"" + encodeHtml( url ) + "\"" );
                if ( dimension != null )
                  {
                    // Each dimension is written only when positive, on its own line inside the img
                    // tag.
                    if ( dimension.width > 0 )
                      out.println( " width=\"" + dimension.width + "\"" );
                    if ( dimension.height > 0 )
                      out.println( " height=\"" + dimension.height + "\"" );
                  }
                out.println( " >" );
              }
          }
        else if ( i.getUrl() != null )
          {
            // already an absolute URL
            String url = i.getUrl().toString();
            out.println( "<img src=\"" + encodeHtml( url ) + "\">" );

          }
        else if ( i.getImage() != null )
          {
            // In-memory images produce only a warning and no markup.
            Logger.getLogger( "bsm.format" ).warn( "Memory image not yet supported in HTML writer" );
          }
      }

    @Override
    public void writePage( Page p )
      throws FormatterException
      {
        // The footer of the ending page is flushed before the break and the header of the next
        // page after it, with a thin horizontal rule marking the break.
        if ( footer != null )
          footer.flush( this );
        super.writePage( p );

        out.println( "<hr size=\"1\" noshade=\"1\" >" );

        if ( header != null )
          header.flush( this );
      }

    @Override
    public void writeDocument( Document d )
      throws FormatterException
      {
        super.writeDocument( d );

        // Only in this mode are the DOCTYPE, head, opening body tag and page header written at
        // document start.
        if ( createHtmlHeadAndFooter )
          {
            out.println( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">" );
            out.println( "<html>" );
            out.println( "   <head>" );
            // Each metadata entry is written only when present, converted with String.valueOf and
            // escaped.
            if ( d.getTitle() != null )
              out.println( "      <title>" + encodeHtml( String.valueOf( d.getTitle() ) ) + "</title>" );
            if ( d.getAuthor() != null )
              out.println( "      <meta name=\"author\" content=\"" + encodeHtml( String.valueOf( d.getAuthor() ) ) + "\">" );
            if ( d.getCreated() != null )
              out.println( "      <meta name=\"created\" content=\"" + encodeHtml( String.valueOf( d.getCreated() ) ) + "\">" );
            if ( d.getFormatted() != null )
              out.println( "      <meta name=\"date\" content=\"" + encodeHtml( String.valueOf( d.getFormatted() ) ) + "\">" );
            if ( d.getKeywords() != null )
              out.println( "      <meta name=\"keywords\" content=\"" + encodeHtml( String.valueOf( d.getKeywords() ) ) + "\">" );
            out.println( "   </head>" );
            out.println( "   <body>" );

            if ( header != null )
              header.flush( this );
          }
      }

    @Override
    public void writeSection( Section s )
      throws FormatterException
      {
        String title = s.getHeading();
        if ( s.getNumber() != null )
          title = s.getNumber() + " " + title;
        title = encodeHtml( title );
        int level = s.getLevel();
        // HTML has no heading below h6, so deeper sections share it: level 8 gives an h6 element.
        if ( level > 6 )
          level = 6; // Level 6 is the lowest heading level in HTML
        // The section title is repeated in a comment so sections can be found in the generated
        // source.
        if ( readableHtml )
          out.println( "\n<!-- *** SECTION " + title + " *** -->" );
        out.println( "<h" + level + '>' + title + "</h" + level + '>' );
        if ( readableHtml )
          out.println( "" );
      }

    @Override
    public void writeLineBreak( LineBreak lb )
      throws FormatterException
      {
        out.println( "<br>" );
      }

    @Override
    public void writeTable( Table t )
      throws FormatterException
      {
        {
          // style format for the results table
          out.println( "<style type=\"text/css\">" + ".resultTable td {" + "padding:" + t.getCellpaddingTop() + "px "
              + t.getCellpaddingRight() + "px " + t.getCellpaddingBottom() + "px " + t.getCellpaddingLeft() + "px;" + "}"
              + "</style>" );
        }

        if ( readableHtml )
          out.println( "" );

        if ( niceTables )
          {
            // The outer table's background shows through its cell spacing as the border. Its
            // colour is the table's border colour, or black, and its spacing is the border width
            // minus one, floored at zero: border 3 gives spacing 2 and border 0 gives 0.
            out.print( "<table" );
            if ( t.getBorderColor() != null )
              out.print( " bgcolor=\"" + getColor( t.getBorderColor() ) + "\"" );
            else
              out.print( " bgcolor=\"" + getColor( Color.black ) + "\"" );
            int border = t.getBorder() - 1;
            if ( border < 0 )
              border = 0;
            out.println( " cellspacing=\"" + border + "\" cellpadding=\"0\"><tr><td>" );
          }

        out.print( "<table class=\"resultTable\"" );
        if ( niceTables )
          {
            // Inside the wrapper the grey background shows through a spacing one larger than
            // requested, so a cell spacing of 0 still yields one-pixel grid lines between the
            // white cells.
            out.print( " bgcolor=\"#5F5F5F\" border=\"0\" cellspacing=\"" + ( t.getCellspacing() + 1 ) + "\"" );
          }
        else
          {
            // Without nice tables the table's own border and spacing are used directly, and a
            // negative spacing leaves the attribute out.
            out.print( " border=\"" + t.getBorder() + "\"" );

            if ( t.getCellspacing() >= 0 )
              out.print( " cellspacing=\"" + t.getCellspacing() + "\"" );
          }
        // A width is written only without nice tables; wrapped tables get no width attribute.
        if ( !niceTables )
          {
            if ( t.getWidthAbsolute() > 0 )
              out.print( " width=\"" + t.getWidthAbsolute() + "\"" );
            else if ( t.getWidthPercent() > 0 )
              out.print( " width=\"" + t.getWidthPercent() + "%\"" );
          }
        // Cell padding is written in both modes whenever it is not negative.
        if ( t.getCellpadding() >= 0 )
          out.print( " cellpadding=\"" + t.getCellpadding() + "\"" );
        out.println( '>' );

        // The helper is pushed after all opening markup, so the following cells find it at the top
        // of the stack.
        tables.push( new TableHelper( t ) );
      }

    @Override
    public void writeLink( Link l )
      throws FormatterException
      {
        // The reference must not be null, since toString is called on it directly.
        String url = l.getReference().toString();
        out.print( "<a href=\"" + encodeHtml( url ) + "\"" );
        // The anchor is drawn without underline, and its content goes through writeText, so it
        // gets the same styling as plain text.
        out.print( " style=\"text-decoration:none\"" );
        if ( l.getTarget() != null )
          out.print( " target=\"" + encodeHtml( String.valueOf( l.getTarget() ) ) + "\"" );
        out.print( '>' );
        writeText( l );

        out.println( "</a>" );
      }

    /**
     * Writes plain HTML content in the output.
     *
     * @param o
     *          the HTML content
     */
    public void writeStraight( String o )
      {
        // The string is printed as it is, with no escaping, so it must already be valid HTML.
        out.print( o );
      }

    @Override
    public void writeText( Text t )
      throws FormatterException
      {
        // Font, size and colours come from the inherited getters; a font tag is written only when
        // at least one of them is set.
        byte font = getFont( t );
        float fontSize = getFontSize( t );
        Color foregroundColor = getForegroundColor( t );
        Color backgroundColor = getBackgroundColor( t );

        // font id 0 means no explicit font
        boolean needfont = ( ( font != Font.UNDEFINED ) || ( fontSize > 0 ) || ( foregroundColor != null ) || ( backgroundColor != null ) );

        boolean bold = getBold( t ), italic = getItalic( t ), underline = getUnderline( t );

        // Style tags open in the order b, i, u and close in the reverse order below, so they stay
        // properly nested.
        if ( bold )
          out.print( "<b>" );
        if ( italic )
          out.print( "<i>" );
        if ( underline )
          out.print( "<u>" );

        if ( needfont )
          {
            out.print( "<font" );
            if ( font != Font.UNDEFINED )
              {
                out.print( " face=\"" + getFace( font ) + "\"" );
              }
            if ( fontSize > 0 )
              {
                // The point size is converted to the HTML scale of 1 to 7; for example, 11 gives
                // size 3.
                out.print( " size=\"" + getFontSize( fontSize ) + "\"" );
              }
            if ( foregroundColor != null )
              {
                out.print( " color=\"" + getColor( foregroundColor ) + "\"" );
              }
            if ( backgroundColor != null )
              {
                out.print( " style=\"background-color:" + getColor( backgroundColor ) + ";\"" );
              }
            out.print( '>' );
          }

        String text = t.getText();
        if ( ( text == null ) || ( text.trim().length() == 0 ) )
          text = "&nbsp;"; // a single space does not give heigth!=0
        else
          text = HtmlUtils.escapeHtml( text );
        // The escaped text then passes through escapeHtml_Old and retainLeaderTrailer and is
        // finally converted by the encoding manager before printing.
        out.print( getEncodingManager().unicode2browser( HtmlUtils.retainLeaderTrailer( HtmlUtils.escapeHtml_Old( text ), 2 ) ) );

        if ( needfont )
          out.print( "</font>" );

        if ( underline )
          out.print( "</u>" );
        if ( italic )
          out.print( "</i>" );
        if ( bold )
          out.print( "</b>" );

        // The break is written after all closing tags, so it is never inside the styled span.
        if ( t.getLineBreak() )
          out.println( "<br>" );
      }

    @Override
    public void writeParagraph( Paragraph s )
      throws FormatterException
      {
        out.println( "<p>" );
      }

    // _________________________________________________________________________
    // ENDINGS
    @Override
    public void closeCell( Cell c )
      throws FormatterException
      {
        // The cell always closes on its own line; when it completed the row, the row is closed too
        // and the helper drops its reservation for that row.
        out.println( "\n</td>" );
        TableHelper h = tables.peek();
        if ( h.newRow() )
          {
            out.println( "</tr>" );
            h.forgetRow();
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
        // The footer is flushed at document end whether or not the head and body wrapper is
        // enabled, and before the body is closed.
        if ( footer != null )
          footer.flush( this );

        if ( createHtmlHeadAndFooter )
          {
            out.println( "   </body>" );
            out.println( "</html>" );
          }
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
        tables.pop();

        out.println( "</table>" );

        // The wrapper's cell, row and table are closed only under nice tables, matching what
        // writeTable opened.
        if ( niceTables )
          out.println( "</td></tr></table>" );
      }

    @Override
    public void closeParagraph( Paragraph s )
      throws FormatterException
      {
        out.println( "</p>" );
      }

    // PRIVATE METHODS ________________________________________________________
    private static String encodeHtml( String value )
      {
        // Null yields null. Otherwise the five characters & < > " and ' become entities, so a
        // value can sit inside a double-quoted attribute without ending it: a<b "c" becomes a&lt;b
        // &quot;c&quot;.
        if ( value == null )
          return null;
        // Sixteen spare characters leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder( value.length() + 16 );
        for ( int k = 0; k < value.length(); k++ )
          {
            char ch = value.charAt( k );
            switch ( ch )
              {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( ch );
              }
          }
        return sb.toString();
      }

    private String getFace( byte f )
      {
        if ( f == Font.TIMES )
          return "Times New Roman";
        if ( f == Font.HELVETICA )
          return "Helvetica";
        if ( f == Font.COURIER )
          return "Courier New";
        if ( f == Font.SYMBOL )
          return "Symbol";
        if ( f == Font.ZAPFDINGBATS )
          return "Zapfdingbats";

        // Unknown ids are logged and fall back to the face name times.
        Logger.getLogger( "bsm.format" ).error( "Font id '" + f + "' is not valid. Using Times." );

        return "times";
      }

    private int getFontSize( float s )
      {
        // Upper bounds 8, 10, 12, 14, 18 and 26 map point sizes to HTML sizes 1 to 6, and anything
        // larger gives 7: 11 gives 3, 20 gives 6, 30 gives 7.
        if ( s <= 8 )
          return 1;
        if ( s <= 10 )
          return 2;
        if ( s <= 12 )
          return 3;
        if ( s <= 14 )
          return 4;
        if ( s <= 18 )
          return 5;
        if ( s <= 26 )
          return 6;
        return 7;
      }

    private String getColor( Color c )
      {
        // getRGB packs alpha into the top byte. For an opaque colour the hex string has eight
        // digits, and dropping the first two leaves RRGGBB: black is ff000000, which gives
        // #000000.
        return "#" + Integer.toHexString( c.getRGB() ).substring( 2 );
      }

    // ACCESSORS ______________________________________________________________
    /**
     * getNiceTables
     *
     * @return Returns the niceTables.
     */
    public boolean getNiceTables()
      {
        return niceTables;
      }

    /**
     * setNiceTables
     *
     * @param niceTables
     *          The niceTables to set.
     */
    public void setNiceTables( boolean niceTables )
      {
        this.niceTables = niceTables;
      }

    /**
     * getReadableHtml
     *
     * @return Returns the readableHtml.
     */
    public boolean getReadableHtml()
      {
        return readableHtml;
      }

    /**
     * setReadableHtml
     *
     * @param readableHtml
     *          The readableHtml to set.
     */
    public void setReadableHtml( boolean readableHtml )
      {
        this.readableHtml = readableHtml;
      }

    /**
     * Gets the application for the writer.
     *
     * @return the application
     */
    public WebBasedApplication getApplication()
      {
        return webBasedApplication;
      }

    /**
     * Sets the application for the writer.
     *
     * @param application
     *          to set
     */
    public void setApplication( WebBasedApplication application )
      {
        this.webBasedApplication = application;
      }

    /**
     * Wheter HTML header and footer should be created.
     */
    private boolean createHtmlHeadAndFooter = false;

    /**
     * Enables automatic creation of default html header and footer.
     *
     * @return the flag.
     */
    public boolean getCreateHtmlHeadAndFooter()
      {
        return createHtmlHeadAndFooter;
      }

    /**
     * Enables automatic creation of default html header and footer.
     *
     * @param createHtmlHeadAndFooter
     *          the flag.
     */
    public void setCreateHtmlHeadAndFooter( boolean createHtmlHeadAndFooter )
      {
        this.createHtmlHeadAndFooter = createHtmlHeadAndFooter;
      }

  }
