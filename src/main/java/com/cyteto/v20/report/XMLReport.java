/*
 * Turns a report into one XML document that is held in memory and written out only when the writer
 * is closed. openDocument creates the "report" root and pushes it on a stack. Each printLineStart
 * appends a "row" to the element on top and pushes it, and printLineEnd pops it. printColumnHeader
 * and printColumn append "column" and "cell" elements to whatever row is on top. Header texts are
 * remembered by column id so that later data cells can carry them as fieldName, so headers must be
 * printed before the cells that use them. closeWriter then writes the XML declaration and the
 * serialized tree in the chosen encoding.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.ecs.xml.XML;

public class XMLReport extends Report {


  private static final long serialVersionUID = 1L;
  /**
   * Opened by openWriter on the current output stream and written to only in closeWriter.
   */
  private PrintWriter writer;
  /**
   * Base for single document links; when null, printColumn uses the application's external
   * document URLs instead.
   */
  private String urlBase;
  private XML root;
  /**
   * Open elements with the root at the bottom; the top is the parent of each new row, column or
   * cell.
   */
  private Stack<XML> xmlStack = new Stack<XML>();
  /**
   * Header text per column id, filled by printColumnHeader and read back by printColumn for the
   * fieldName attribute.
   */
  private Map<Integer, String> fieldNamesByColumnId = new HashMap<Integer, String>();

  public XMLReport() {
  }

  public XMLReport( Application application, DocumentList list,
                    ReportDefinition definition )
      throws ParseException {
    super( application, list, definition, OutputFormat.XML );
  }

  public XMLReport( Application application, DocumentList list,
                    ReportDefinition definition, String urlBase )
      throws ParseException {
    super( application, list, definition, OutputFormat.XML );
    // The stored base is the ApplicationURL system property followed by the given path, so a link
    // URL becomes that combination plus "?show=" and the link string.
    this.urlBase = application.getSystemProperty( "ApplicationURL" )
                   + urlBase;
  }

  /**
   * The page, table and counter hooks write nothing; the XML structure comes only from rows,
   * headers and cells.
   */
  protected void printReportHeader() throws IOException {
  }

  protected void printReportFooter() throws IOException {
  }

  protected void printPageHeader( int page ) throws IOException {
  }

  protected void printPageFooter( int page ) throws IOException {
  }

  protected void printTableHeader( int page ) throws IOException {
  }

  protected void printTableFooter( int page ) throws IOException {
  }

  protected void printPageCounter( int page ) throws IOException {
  }

  protected void printColumnHeader( int columnId )
      throws IOException {
    // A column header looks e.g. like:
    // <column columnId="3">The ID</column>

    String header = getColumnHeader( columnId, true );
    // Stored before the element is built so that every later cell in this column can look up its
    // fieldName.
    fieldNamesByColumnId.put( new Integer( columnId ), header );

    XML current = xmlStack.peek();
    XML headerCell = new XML( "column" );
    headerCell.setTagText( encode( header ) );
    headerCell.addXMLAttribute( "columnId", "" + columnId );
    current.addElement( headerCell );
  }

  /**
   * Pushing the row makes it the parent of the cells printed until the matching printLineEnd; the
   * type attribute is "header" or "data".
   */
  protected void printLineStart( boolean isHeader ) throws IOException {
    XML row = new XML( "row" );
    row.addXMLAttribute( "type", isHeader ? "header" : "data" );

    XML currentElement = xmlStack.peek();
    currentElement.addElement( row );
    xmlStack.push( row );
  }

  protected void printLineEnd( boolean isHeader ) throws IOException {
    // Pops the row pushed by printLineStart, so starts and ends must pair up or later cells land
    // in the wrong parent.
    xmlStack.pop();
  }

  protected void printIndex( byte id ) throws IOException {
    // Ids 0 and 1 map to "=" and 2 maps to "#", while other ids map to nothing; the string
    // overload ignores them all, so no index reaches the XML.
    if ( id == 0 ) {
      printIndex( "=" );
    } else if ( id == 1 ) {
      printIndex( "=" );
    } else if ( id == 2 ) {
      printIndex( "#" );
    }
  }

  protected void printIndex( String index ) throws IOException {
    // not used for XML export
  }

  /**
   * Picks one of three shapes. Links and collections become a list of tokens written as entry
   * children. Plain values become a SimpleCell written as typed tag text. Types the switch does
   * not handle become an empty Cell, written with only columnId and fieldName.
   */
  protected int printColumn( ReportCell cell, boolean formatAsSum,
                             Value rowIndexValue, List<Value> discriminatorValues )
      throws IOException {
    // A data cell looks e.g. like:
    // <cell columnId="17" fieldName="ID" type="string">value</cell>
    // Links and collections are written as nested <entry> elements.

    Cell tableCell = null;
    ArrayList<Token> content = null;
    Value value = cell.getValue();
    DocumentTemplate template = cell.getTemplate();
    int fieldIndex = cell.getIndex();


    ValueBasedFormats formats = cell.getValueBasedFormats();
    ValueBasedFormat format = null;
    // A matching value-based format with text replaces the cell's value with that text before any
    // type is read, so the output shows the format text.
    if ( formats != null ) {
      format = formats
                   .evaluate( value, getGlobalVariables() );
      if ( format != null && format.getText() != null ) {
        value = new Value( format.getText() );
      }
    }

    // A null value counts as a string, which the null branch below writes as an empty cell.
    byte type = Value.STRING;
    if ( value != null ) {
      type = value.getType();
    }

    if ( value != null && ( ! value.isNull() ) ) {
      if ( type == Value.DOCUMENT_LINK ) {
        // Document link
        DocumentLink link = value.documentLinkValue();
        String linkText = application.getCaption( link, false );
        // Without urlBase the application's external URL is used; with it, the link string has its
        // special URL characters fixed and is appended after "?show=".
        String reference = urlBase == null
                           ? application.createExternalDocumentURL(
                                 application.getClientId(), link )
                           : urlBase + "?show=" + HtmlUtils
                                                    .fixSpecialCharsInUrl(
                                                        link.toString() );
        content = new ArrayList<Token>();
        content.add( new Link( linkText, reference ) );
      } else if ( type == Value.COLLECTION ) {
        content = new ArrayList<Token>();
        ValueList collection = value.collectionValue();
        // Each element becomes a token, with a "\n" Text token between elements; e.g. two strings
        // "a" and "b" without a template give "1: a", "\n", "2: b", which become three entry
        // elements.
        for ( int i = 0; i < collection.size(); i++ ) {
          if ( i > 0 ) {                                                   // add line break between collection entries
            content.add( new Text( "\n" ) );
          }
          Value currentValue = collection.get( i );
          if ( currentValue.getType() == Value.DOCUMENT_LINK ) {
            DocumentLink link = currentValue
                                     .documentLinkValue();
            // Link captions are numbered from 1 by the element's position; collection links always
            // use the external document URL, never urlBase.
            String linkText = ( i + 1 ) + ": " + application
                                                     .getCaption( link,
                                                         false );
            String reference = application
                                   .createExternalDocumentURL(
                                       application
                                           .getClientId(),
                                       link );
            content.add( new Link( linkText, reference ) );
          } else /* other object/value */ {
            // Without a template or a valid field index (-1) the raw value is numbered; otherwise
            // the field decides between an external link and a formatted, localized text.
            if ( template == null || fieldIndex == -1 ) {
              content.add( new Text( ( ( i + 1 ) + ": " + currentValue ) ) );
            } else {
              DocumentField field = template.getField( fieldIndex );
              boolean preferUrl = field.getProperties().getPreferUrl();
              if ( preferUrl ) {
                content.add( new Link( currentValue.stringValue(),
                    currentValue.stringValue(), "externalLink" ) );
              } else {
                content.add( new Text( ( i + 1 ) + ": "
                                           + field.formatAndLocalize(
                    application, currentValue ) ) );
              }
            }
          }
        }
      } else {
        DocumentLink link = cell.getDocumentLink();
        // Key fields become links only when the definition asks for ids as links and the cell has
        // a document link, a template and a valid field index; the link text is the field's
        // formatted value.
        if ( definition.showIdAsLink() && link != null
             && template != null && fieldIndex != -1
             && template.isKey( fieldIndex ) ) {
          String linkText = template.getField( fieldIndex )
                                .formatAndLocalize(
                                    application, value );
          String reference = application
                                 .createExternalDocumentURL(
                                     application.getClientId(),
                                     link );
          content = new ArrayList<Token>();
          content.add( new Link( linkText, reference ) );

        } else {
          switch ( type ) {
            case Value.STRING:
              // Strings go through the field's formatting when a template and index are known; the
              // other types are stored as their raw values.
              if ( template == null || fieldIndex == -1 ) {
                tableCell = new SimpleCell(
                    value.stringValue() );
              } else {
                tableCell = new SimpleCell(
                    template.getField( fieldIndex )
                        .formatAndLocalize(
                            application,
                            value ) );
              }
              break;

            case Value.BOOLEAN:
              tableCell = new SimpleCell( value.booleanValue() );
              break;
            case Value.INTEGER:
              tableCell = new SimpleCell( value.intValue() );
              break;
            case Value.FLOAT:
              tableCell = new SimpleCell( value.doubleValue() );
              break;
            // Date, date-time and time values all become the millisecond value of their date-time.
            case Value.DATE:
              tableCell = new SimpleCell(
                  value.dateTimeValue().getTime() );
              break;
            case Value.DATETIME:
              tableCell = new SimpleCell(
                  value.dateTimeValue().getTime() );
              break;
            case Value.TIME:
              tableCell = new SimpleCell(
                  value.dateTimeValue().getTime() );
              break;
          }
        }
      }

    } else {
      // Null or null-valued cells still produce a cell element, with empty text.
      tableCell = new SimpleCell( "" );
    }

    // Types not handled by the switch fall back to a plain Cell, which the code below writes
    // without type or text.
    if ( tableCell == null ) {
      tableCell = new Cell();
    }

    int currentColumnId = cell.getColumn();
    XML current = xmlStack.peek();
    XML cellElement = new XML( "cell" );
    cellElement.addXMLAttribute( "columnId", "" + currentColumnId );
    // The header stored for this column id, encoded, with line breaks replaced by spaces so it
    // fits in one attribute.
    cellElement.addXMLAttribute( "fieldName", encode( fieldNamesByColumnId
        .get( new Integer( currentColumnId ) ) )
        .replace( '\n', ' ' ) );
    if ( content != null ) {
      cellElement.addAttribute( "type", Value.typeName( Value.COLLECTION ) );
      for ( int i = 0; content != null && i < content.size(); i++ ) {
        // Each token is treated as text, and Link tokens also add their encoded reference as a
        // "link" attribute; each entry's type is the cell value's type, while the cell itself is
        // typed as collection.
        Text item = (Text) content.get( i );
        XML entry = new XML( "entry" );
        entry.addXMLAttribute( "type", Value.typeName( type ) );
        entry.setTagText( encode( item.getText() ) );
        if ( item instanceof Link ) {
          entry.addXMLAttribute( "link", encode(
              ( (Link) item ).getReference() ) );
        }
        cellElement.addElement( entry );
      }
      current.addElement( cellElement );
    } else if ( tableCell instanceof SimpleCell ) {
      cellElement.addXMLAttribute( "type", Value.typeName( type ) );
      cellElement
          .setTagText( encode( ( (SimpleCell) tableCell ).stringValue() ) );
    }
    current.addElement( cellElement );
    return 1;
  }

  /**
   * Uses the report's current encoding, so setEncoding affects escaping as well as the output
   * stream.
   */
  private String encode( String text ) {
    return StringUtils.encodeXML( text, encoding, true, true );
  }

  protected String getFileSuffix() {
    return ".xml";
  }

  /**
   * The XML declaration is written by closeWriter instead, so no file header or footer text is
   * needed.
   */
  protected String getFileHeader() {
    return "";
  }

  protected String getFileFooter() {
    return "";
  }

  /**
   * The whole report goes into a single document, with no page splitting.
   */
  protected boolean multiPage() {
    return false;
  }

  protected void openWriter() throws IOException {
    // Uses the encoding set at this moment; later setEncoding calls do not change the stream's
    // charset.
    writer = new PrintWriter( new BufferedWriter(
        new OutputStreamWriter(
            out.getCurrentOutputStream(), encoding ) ) );
  }

  protected void closeWriter() throws IOException {
    // Writes the declaration, a blank line, then the whole tree in one go; nothing reaches the
    // stream before this, so openDocument and all rows must have run first.
    writer.write( XMLUtils.createXmlHeader( encoding ) );
    writer.write( "\n\n" );
    writer.write( root.toString( encoding ) );
    writer.close();
  }

  /**
   * Must run before any header, row or cell, since all of them peek at the stack.
   */
  protected void openDocument() throws IOException {
    root = new XML( "report" );
    xmlStack.push( root );
  }

  /**
   * Empty because serialization happens in closeWriter.
   */
  protected void closeDocument() throws IOException {
  }

  private static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * UTF-8 unless set otherwise; shared by encode, openWriter and closeWriter.
   */
  private String encoding = DEFAULT_ENCODING;

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding( String encoding ) {
    this.encoding = encoding;
  }

  protected void printText( String text ) throws IOException {
  }

  protected void printPageBreak() throws IOException {
  }

  protected void printExtraHeader( ExtraRowCell cell ) throws IOException {
  }
}
