/*
 * Translates formatter tokens into an iText document using a stack of open iText containers. Each
 * write call either adds a finished element to the container on top of the stack or pushes a new
 * container, and the matching close call pops that container and adds it to its parent.
 * writeDocument must run first, because it creates the Document, calls getInstance and pushes the
 * document as the bottom container; closeDocument pops it and closes it. Header and footer token
 * streams are flushed while a Vector sits on top, so their elements are collected for
 * installHeaderFooter. Each open table also pushes a ColumnWidthAverager, which turns cell text
 * into relative column widths when the table is closed.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.Constants;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class BaseWriter extends IOWriter {

  /**
   * Created by writeDocument; until it is pushed onto containers, add has no Document to fall back
   * on.
   */
  protected Document document;
  protected DocWriter docWriter;

  /**
   * Filled by flushing a header while this Vector is on top of containers; a page header replaces
   * the document-level one.
   */
  protected Vector<Element> headerElements;
  protected Vector<Element> footerElements;
  /**
   * Filled by flushing the footer with the LEFT_OF_PAGE_NUMBER selection, and the next field with
   * RIGHT_OF_PAGE_NUMBER, so subclasses can place the page number between them.
   */
  protected Vector<Element> footerElementsLeftOfPageNumber;
  protected Vector<Element> footerElementsRightOfPageNumber;

  /**
   * Numbers level-1 sections as 1, 2, 3 in the order writeSection sees them.
   */
  protected int chapterNo = 1;
  /**
   * The chain of open sections from the chapter down to the innermost one, so its size equals the
   * level of the most recently opened section.
   */
  protected Stack<Section> sections = new Stack();
  /**
   * The top entry receives every add; it may be a Document, Table, Cell, Section, Paragraph,
   * Phrase or Vector.
   */
  protected Stack<Object> containers = new Stack();

  /**
   * Tables whose last written cell was a header cell; the next non-header cell ends the header
   * exactly once.
   */
  private Set<Table> writingTableHeader = new HashSet<Table>();

  /**
   * Static and shared by all instances; built once by initConstants, maps paper-size codes to
   * iText rectangles.
   */
  protected static Constants pageSizes;

  /**
   * Maps font codes to iText font family names, used by getItextFont.
   */
  protected static Constants fonts;
	
  /**
   * One averager per open table, so nested tables measure their columns separately.
   */
  private Stack<ColumnWidthAverager> columnWidthAveragers = new Stack();

  public BaseWriter( OutputStream stream ) throws BaseException {
    super( stream );
    // Only pageSizes is tested, which is enough because initConstants fills both tables together.
    if( pageSizes == null ) initConstants();
  }



  /**
   * A SimpleCell is complete at once and is added to the table; any other cell is pushed and
   * receives nested content until closeCell pops it.
   */
  public void writeCell( Cell cell )
          throws FormatterException
  {
    com.lowagie.text.Cell itextCell = null;
    if( cell instanceof SimpleCell ) {
      try {
        Chunk chunk = new Chunk( ((SimpleCell)cell).stringValue() );
        Font font = getItextFont(cell);
        // The leading comes from the font with a multiplier of 1.0, so the line height follows the
        // chosen font size.
        float leading = font.getCalculatedLeading(1.0f);
        chunk.setFont( font );
        Paragraph paragraph = new Paragraph( leading, chunk );
        paragraph.setAlignment( getHorizontal(cell.getAlign()) );
        itextCell = new com.lowagie.text.Cell( paragraph );
      } catch (BadElementException ex) {
        Logger.getLogger("bsm.format").error("Error writing itext cell '"+cell+"'", ex);
        throw new FormatterException(ex);
      }
    } else itextCell = new com.lowagie.text.Cell();
    // Requires the table to be on top of containers, which holds when cells are written directly
    // between writeTable and closeTable.
    final Table itextTable = (Table)containers.peek();

    /*
    The first non-header cell after header cells ends the table header.
     */
    if( writingTableHeader.contains( itextTable ) ) {
      if( !cell.getHeader() ) {
        itextTable.endHeaders();
        writingTableHeader.remove( itextTable );
      }
    }
    // Example: cells header, header, body mark the table at the first header cell and call
    // endHeaders once, at the body cell.
    if( cell.getHeader() ) {
      writingTableHeader.add( itextTable );
    }

    itextCell.setColspan( cell.getColSpan() );
    itextCell.setRowspan( cell.getRowSpan() );
    itextCell.setBackgroundColor( cell.getBackgroundColor() );
    itextCell.setBorder( Rectangle.BOX );
    itextCell.setBorderColor( cell.getBorderColor() );
    itextCell.setBorderWidth( cell.getBorder() );
    itextCell.setHorizontalAlignment (getHorizontal(cell.getAlign()));
    itextCell.setVerticalAlignment (getVertical( cell.getVAlign()));

    // The cell must be opened in the averager before addText, because addText looks up the grid
    // position stored here.
    final ColumnWidthAverager widths = columnWidthAveragers.peek();
    widths.open( cell );

    if( cell instanceof SimpleCell ) {
      add( itextCell );
      widths.addText( cell, ((SimpleCell)cell).stringValue());
      widths.close( cell );
    } else {
      containers.push( itextCell );
    }
  }



  public void writeImage( Image image )
          throws FormatterException
  {
    // For RtfWriter the image goes into a temporary zero-leading paragraph, which is popped and
    // added to the real parent afterwards.
    if (this instanceof RtfWriter) {
      // Reason: produce no empty lines above images
      containers.push( new Paragraph( 0f ) );
    }

    try {
      // The source is tried in the order filename, URL, in-memory image; if none is set, nothing
      // is added.
      if( image.getFilename() != null ) {
        add( com.lowagie.text.Image.getInstance(image.getFilename()));
      } else if( image.getUrl() != null ) {
        add( com.lowagie.text.Image.getInstance(image.getUrl()));
      } else if( image.getImage() != null ) {
        Color backGround = image.getBackgroundColor();
        // This colour is handed to iText to replace transparent pixels; a null value becomes
        // white.
        if (backGround == null) backGround = Color.white;
        add(com.lowagie.text.Image.getInstance(image.getImage(), backGround));
      }
      } catch (BadElementException ex) {
        // An unusable image element is fatal, while an unreadable file or URL is logged and
        // replaced by the text "no image".
        throw new FormatterException(ex);
      } catch (MalformedURLException ex) {
        Logger.getLogger("bsm.format").error("Error adding image", ex);
        add( new Chunk( "no image" ));
      } catch (IOException ex) {
        Logger.getLogger("bsm.format").error("Error adding image", ex);
        add( new Chunk( "no image" ));
      }

      if (this instanceof RtfWriter) {
        add( (Paragraph)containers.pop() );
      }
  }



  /**
   * Page-level header and footer replace the document-level vectors, are installed, and then a new
   * page is started; a failure in newPage is only logged.
   */
  public void writePage( Page page )
          throws FormatterException
  {
    if( page.getHeader() != null ) {
      headerElements = new Vector<Element>();
      containers.push( headerElements );
      // flush calls back into this writer, so every element it produces is added to the Vector now
      // on top.
      page.getHeader().flush( this );
      containers.pop();
    }
    if( page.getFooter() != null ) {
      footerElements = new Vector<Element>();
      containers.push( footerElements );
      page.getFooter().flush( this );
      containers.pop();

      // The footer is flushed three times: once in full, then once each for the parts left and
      // right of the page number.
      footerElementsLeftOfPageNumber = new Vector<Element>();
      containers.push( footerElementsLeftOfPageNumber );
      page.getFooter().flush( this, true, TokenStream.LEFT_OF_PAGE_NUMBER );
      containers.pop();

      footerElementsRightOfPageNumber = new Vector<Element>();
      containers.push( footerElementsRightOfPageNumber );
      page.getFooter().flush( this, true, TokenStream.RIGHT_OF_PAGE_NUMBER );
      containers.pop();
    }
    // Runs before newPage, so the page that is started uses the header and footer just collected.
    installHeaderFooter( page.getShowPageNumber() );
    try {
      document.newPage();
    } catch (Exception ex) {
      Logger.getLogger("bsm.format").error("Error creating page break", ex);
    }
  }



  public void writeDocument( com.cyteto.v20.format.token.Document document )
          throws FormatterException
  {

    // pageSizes was built with A4 given as its default value.
    Rectangle pageSize = (Rectangle)pageSizes.map( document.getPaperSize() );
    // rotate swaps width and height, turning the portrait rectangle into landscape.
    if( document.getLandscape() ) {
      this.document = new Document( pageSize.rotate() );
    } else this.document = new Document( pageSize );

    // Header and footer are collected before the document is pushed, so during these flushes the
    // Vector is the only container.
    if( document.getHeader() != null ) {
      headerElements = new Vector<Element>();
      containers.push( headerElements );
      document.getHeader().flush( this );
      containers.pop();
    }
    if( document.getFooter() != null ) {
      footerElements = new Vector<Element>();
      containers.push( footerElements );
      document.getFooter().flush( this );
      containers.pop();

      footerElementsLeftOfPageNumber = new Vector<Element>();
      containers.push( footerElementsLeftOfPageNumber );
      document.getFooter().flush( this, true, TokenStream.LEFT_OF_PAGE_NUMBER );
      containers.pop();

      footerElementsRightOfPageNumber = new Vector<Element>();
      containers.push( footerElementsRightOfPageNumber );
      document.getFooter().flush( this, true, TokenStream.RIGHT_OF_PAGE_NUMBER );
      containers.pop();
    }
    try {
      // The concrete writer must exist before installHeaderFooter and open; a failure here is
      // logged and ends the document.
      getInstance();
    } catch (DocumentException ex) {
      Logger.getLogger("bsm.format").error("Error creating writer", ex);
      throw new FormatterException(ex);
    }
    // Needs the writer from getInstance and the vectors collected above, and runs before open.
    installHeaderFooter( document.getShowPageNumber() );

    // From here on the document is the bottom container; closeDocument pops it.
    containers.push( this.document );
    this.document.open();
  }



  /**
   * Subclasses create the format-specific DocWriter for the document here.
   */
  protected abstract void getInstance()
          throws DocumentException;



  /**
   * Level 1 starts a new Chapter; a deeper level becomes a child of the nearest open section one
   * level up, reached by popping the sections stack.
   */
  public void writeSection( com.cyteto.v20.format.token.Section section )
          throws FormatterException
  {
    String titleString = section.getHeading();
    if( section.getNumber() != null ) {
      titleString = section.getNumber() + " " + titleString;
    }
    final Paragraph title = new Paragraph( titleString );

    while( sections.size() > section.getLevel() - 1 ) sections.pop();

    final Object o;
    if( section.getLevel() == 1 ) {
      // A level-1 section also clears the stack, so it never gets an ancestor; a deeper level
      // needs an open chapter to peek.
      o = new Chapter( title, chapterNo++ );
      sections.clear();
    } else {
      Section parent = sections.peek();
      // addSection attaches the child to its parent at once, which is why closeSection adds only
      // chapters to a container.
      o = parent.addSection( title, section.getLevel() );
    }

    sections.push( (Section)o );
    containers.push( o );
  }



  public void writeLineBreak( LineBreak lineBreak )
          throws FormatterException
  {
    // A newline chunk in the current container; no new paragraph is started.
    add( new Chunk( "\n" ));
  }



  public void writeTable( com.cyteto.v20.format.token.Table table )
          throws FormatterException
  {
    try {
      // The column count is also used to size the ColumnWidthAverager pushed below.
      final Table itextTable = new Table( table.getColumns() );
      itextTable.setBorder( Rectangle.BOX );
      itextTable.setBorderColor( table.getBorderColor() );
      itextTable.setBorderWidth( table.getBorder() );
      // Auto-filling lets rows with fewer cells than columns be completed by iText.
      itextTable.setAutoFillEmptyCells( true );
      itextTable.setAlignment( "left" );
      // Spacing and padding are set only for positive values; zero or negative keeps iText's
      // defaults.
      if( table.getCellspacing() > 0 ) itextTable.setSpacing( table.getCellspacing() );
      if( table.getCellpadding() > 0 ) itextTable.setPadding( table.getCellpadding() );

      if( table.getWidthAbsolute() <= 0 ) {
        if( table.getWidthPercent() > 0 ) {
          itextTable.setWidth( table.getWidthPercent() );
        } // else let iText choose a default.
      } else {
        // an absolute table width is known
        // but is ignored
      }
      // The table is pushed so that the following cells are added to it with addCell.
      itextTable.setCellsFitPage( true );
      containers.push( itextTable );
      columnWidthAveragers.push( new ColumnWidthAverager( table ));
    } catch (BadElementException ex) {
      throw new FormatterException(ex, "Error creating table");
    }
  }



  /**
   * Links go through writeText, so only their text and font attributes reach the output.
   */
  public void writeLink( Link link )
          throws FormatterException
  {
    writeText( link );
  }



  public void writeText( Text text )
          throws FormatterException
  {
    // A text with a line break gets a trailing newline inside the same chunk.
    String nl = text.getLineBreak() ? "\n" : "";
    final Chunk chunk = new Chunk( text.getText() + nl );
    Font font = getItextFont(text);
    float leading = font.getCalculatedLeading(1.0f);
    chunk.setFont( font );
    final Color backgroundColor = getBackgroundColor( text );
    if( backgroundColor != null ) {
      chunk.setBackground( backgroundColor );
    }
    // Inside a cell, text becomes a paragraph with the cell's alignment and is measured for column
    // widths; elsewhere it becomes a phrase in the current container.
    Token currentNestedToken = getCurrentNestedToken();
    if( currentNestedToken instanceof Cell ) {
      Cell cell = (Cell)currentNestedToken;
      Paragraph paragraph = new Paragraph( leading, chunk );
      paragraph.setAlignment( getHorizontal(cell.getAlign()) );
      add( paragraph );
      final ColumnWidthAverager widths = columnWidthAveragers.peek();
      // Only the text is measured, without the added newline.
      widths.addText( cell, text.getText() );
    } else {
      add( new Phrase( leading, chunk ));
    }

  }



  /**
   * The paragraph is added to its parent before it is pushed. If the parent is the Document, add
   * sends later children to the document directly rather than into this paragraph.
   */
  public void writeParagraph( com.cyteto.v20.format.token.Paragraph paragraph )
          throws FormatterException
  {
    final Paragraph itextParagraph = new Paragraph();
    add( itextParagraph );
    containers.push( itextParagraph );
  }



  public void closeCell( Cell cell )
          throws FormatterException
  {
    // Pops the cell pushed by writeCell; the table is then on top again and receives it.
    add( (com.lowagie.text.Cell)containers.pop() );

    final ColumnWidthAverager widths = columnWidthAveragers.peek();
    // Closing lets the averager drop grid rows that can no longer overlap later cells.
    widths.close( cell );
  }



  public void closePage( Page page )
          throws FormatterException
  {
  }



  /**
   * Pops the document pushed by writeDocument; close finishes the output of the iText document.
   */
  public void closeDocument( com.cyteto.v20.format.token.Document document )
          throws FormatterException
  {
    containers.pop();
    this.document.close();
  }



  public void closeSection( com.cyteto.v20.format.token.Section section )
          throws FormatterException
  {
    // Level-2 and deeper sections are already attached to their parent, so only a chapter is added
    // to the container below it.
    sections.pop();
    final Element element = (Element)containers.pop();
    if( section.getLevel() == 1 ) add( element );
  }



  public void closeTable( com.cyteto.v20.format.token.Table table )
          throws FormatterException
  {
    // The averager is popped before the table so that an enclosing table's averager is on top
    // again.
    final ColumnWidthAverager widths = columnWidthAveragers.pop();

    final Table itextTable = (Table)containers.pop();
    // Example: average word lengths 4 and 6 give 40 and 60 percent; if column 0 defines 30
    // percent, column 1 gets 60 × 70 / 60 = 70, so the widths are 30 and 70.
    final float[] w = widths.getWidths();

    /*
      Columns without explicitly defined width and text (eg. only images)
      get a minimal width.
     */
    for( int i = 0; i < w.length; ++i ) {
      // A column with no measured text and no defined width would be 0; 1 keeps it visible.
      if (w[i] == 0) {
        w[i] = 1;
      }
    }

    try {
      // The widths are relative; if iText rejects them, the error is logged and the table keeps
      // its default widths.
      itextTable.setWidths( w );
    } catch (BadElementException ex) {
      Logger.getLogger("bsm.format").error("Error setting widths of table", ex);
    }
    if( table.getWidthPercent() > 0 ) {
      itextTable.setWidth( table.getWidthPercent() );
    }

    // In a header or footer Vector the table is added as it is; elsewhere it is wrapped in a
    // left-aligned paragraph with leading 9.
    if( containers.peek() instanceof Vector ) {
      add( itextTable );
    } else {
      Paragraph itextParagraph = new Paragraph( 9 );
      itextParagraph.setAlignment( Element.ALIGN_LEFT );
      itextParagraph.add( itextTable );
      add( itextParagraph );
    }
  }



  public void closeParagraph( com.cyteto.v20.format.token.Paragraph paragraph )
          throws FormatterException
  {
    // Only pops, because writeParagraph already added the paragraph to its parent.
    containers.pop();
  }



  /**
   * Codes 0 to 4 are accepted, and both 2 and 4 map to centre; any other value throws with the
   * value in the message.
   */
  private static int getHorizontal( byte align )
  {
    if( align == 0 ) return Paragraph.ALIGN_UNDEFINED;
    if( align == 1 ) return Paragraph.ALIGN_LEFT;
    if( align == 3 ) return Paragraph.ALIGN_RIGHT;
    if( align == 2 ) return Paragraph.ALIGN_CENTER;
    if( align == 4 ) return Paragraph.ALIGN_CENTER;
    throw new NullPointerException( "Value " + align + " is not a valid horizontal alignment" );
  }



  /**
   * Code 0 means undefined; the others are compared with the token Rectangle constants, and
   * unknown values throw.
   */
  private static int getVertical( byte align )
  {
    if( align == 0 ) return Element.ALIGN_UNDEFINED;
    if( align == com.cyteto.v20.format.token.Rectangle.TOP ) return Element.ALIGN_TOP;
    if( align == com.cyteto.v20.format.token.Rectangle.BOTTOM ) return Element.ALIGN_BOTTOM;
    if( align == com.cyteto.v20.format.token.Rectangle.MIDDLE ) return Element.ALIGN_MIDDLE;
    throw new NullPointerException( "Value " + align + " is not a valid vertical alignment" );
  }



  /**
   * Style bits are ORed, so bold plus italic gives BOLD | ITALIC. An undefined font, a size of 0
   * or less, or a null colour each fall back to the writer's defaults before FontFactory resolves
   * the family name.
   */
  protected Font getItextFont( Token token ) {
    int style = Font.NORMAL;
    if( getBold( token )) {
      style |= Font.BOLD;
    }
    if( getItalic( token )) {
      style |= Font.ITALIC;
    }
    if( getUnderline( token )) {
      style |= Font.UNDERLINE;
    }
    byte font = getFont( token );
    if( font == com.cyteto.v20.format.Font.UNDEFINED ) font = getDefaultFont();

    float fontSize = getFontSize( token );
    if( fontSize <= 0 ) fontSize = getDefaultFontSize();

    Color foregroundColor = getForegroundColor( token );
    if( foregroundColor == null ) foregroundColor = getDefaultForegroundColor();

    return FontFactory.getFont(
            (String)fonts.map( font ), fontSize, style, foregroundColor
            );
  }



  /**
   * Adds the element to its parent container.
   * For a paragraph, the rest is done as well.
   * The parent is either an other paragraph, a cell or als document.
   */
  protected void add( Element element )
          throws FormatterException
  {
    // Dispatches on the type of the top container; a Table accepts only iText cells, so any other
    // element added there fails the cast.
    final Object container = containers.peek();
    try {
      if( container instanceof Document ) {
        ((Document)container).add( element );
      } else if( container instanceof Table ) {
        ((Table)container).addCell( (com.lowagie.text.Cell)element );
      } else if( container instanceof com.lowagie.text.Cell ) {
        ((com.lowagie.text.Cell)container).add( element );
      } else if( container instanceof Section ) {
        ((Section)container).add( element );
      } else if( container instanceof Paragraph ) {
        // Applies only when the paragraph sits directly on the document; a paragraph nested deeper
        // keeps its children.
        if( containers.size() > 1 && containers.get( containers.size()-2 ) instanceof Document ) {
          /*
          We here assume, that this is the case
            paragraph(parent) - paragraph(child)
          The container is a lowagie-paragraph, which here acts like an HTML-Paragraph,
          containing character chunks and image-chunks and other stuff.
          These childs and grandchilds, etc. really mean to be placed in a row inside
          of this paragraph.

          When somebody like here adds paragraph as child, then he really means
          an HTML-Paragraph (a detached paragraph below its parent).
          Thus, the children have to be added to a new paragraph, below
          of the parent paragraph.

          iText however does not know paragraphs as the HTML user wishes to have -
          for iText, a paragraph means: All nested elements of a paragraph are
          put into ONE line, beginning at the left edge of the container (document or cell).

            So thats how that HTML backslash-n line-break will become true paragraphs ...
           */

           /*
           For the focused case this means and adds:
           We want a new paragraph on the same indentation level as the parent (we dare :-)
           */
          ((Document)containers.get( containers.size()-2 )).add( element );

          // - means stay with paragraph (sub-paragraph does not open a
          // new paragraph, since contained in parent paragraph like char-chunks)
        } else ((Paragraph)container).add( element );
      } else if( container instanceof Phrase ) {
        ((Phrase)container).add( element );
      } else if( container instanceof Vector ) {
        ((Vector)container).add( element );
      }
    } catch (BadElementException ex) {
      // Both iText failures are logged with the element and rethrown as FormatterException, so the
      // caller sees one exception type.
      Logger.getLogger("bsm.format").error("Error writing itext element '"+element+"'", ex);
      throw new FormatterException(ex);
    } catch (DocumentException ex) {
      Logger.getLogger("bsm.format").error("Error writing itext element '"+element+"'", ex);
      throw new FormatterException(ex);
    }
  }



  /**
   * Subclasses attach the collected header and footer vectors; this runs once for the document and
   * again for each page that defines its own.
   */
  protected abstract void installHeaderFooter( boolean showPageNumber );



  /**
   * Fills both static tables: legacy paper-size codes to iText page rectangles, and font codes to
   * the base font families FontFactory knows.
   */
  private void initConstants() {
    pageSizes = new Constants(
      PaperSize.A4.toLegacy(), PageSize.A4 // default
    );
    pageSizes.add( PaperSize.A0.toLegacy(), PageSize.A0 );
    pageSizes.add( PaperSize.A1.toLegacy(), PageSize.A1 );
    pageSizes.add( PaperSize.A2.toLegacy(), PageSize.A2 );
    pageSizes.add( PaperSize.A3.toLegacy(), PageSize.A3 );
    pageSizes.add( PaperSize.A4.toLegacy(), PageSize.A4 );
    pageSizes.add( PaperSize.A5.toLegacy(), PageSize.A5 );
    pageSizes.add( PaperSize.A6.toLegacy(), PageSize.A6 );
    pageSizes.add( PaperSize.A7.toLegacy(), PageSize.A7 );
    pageSizes.add( PaperSize.A8.toLegacy(), PageSize.A8 );
    pageSizes.add( PaperSize.A9.toLegacy(), PageSize.A9 );
    pageSizes.add( PaperSize.A10.toLegacy(), PageSize.A10 );
    pageSizes.add( PaperSize.B0.toLegacy(), PageSize.B0 );
    pageSizes.add( PaperSize.B1.toLegacy(), PageSize.B1 );
    pageSizes.add( PaperSize.B2.toLegacy(), PageSize.B2 );
    pageSizes.add( PaperSize.B3.toLegacy(), PageSize.B3 );
    pageSizes.add( PaperSize.B4.toLegacy(), PageSize.B4 );
    pageSizes.add( PaperSize.B5.toLegacy(), PageSize.B5 );
    pageSizes.add( PaperSize.Letter.toLegacy(), PageSize.LETTER );
    pageSizes.add( PaperSize.Note.toLegacy(), PageSize.NOTE );
    pageSizes.add( PaperSize.Legal.toLegacy(), PageSize.LEGAL );
    pageSizes.add( PaperSize.Halfletter.toLegacy(), PageSize.HALFLETTER );
    pageSizes.add( PaperSize.Ledger.toLegacy(), PageSize.LEDGER );
    pageSizes.add( PaperSize._11x17.toLegacy(), PageSize._11X17 );

    fonts = new Constants(
      com.cyteto.v20.format.Font.UNDEFINED, "Times"
    );
    fonts.add( com.cyteto.v20.format.Font.UNDEFINED, "Times" );
    fonts.add( com.cyteto.v20.format.Font.TIMES, "Times" );
    fonts.add( com.cyteto.v20.format.Font.HELVETICA, "Helvetica" );
    fonts.add( com.cyteto.v20.format.Font.COURIER, "Courier" );
    fonts.add( com.cyteto.v20.format.Font.SYMBOL, "Symbol" );
    fonts.add( com.cyteto.v20.format.Font.ZAPFDINGBATS, "ZapfDingbats" );
  }
}
