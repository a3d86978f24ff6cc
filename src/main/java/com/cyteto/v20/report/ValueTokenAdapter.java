/*
 * Turns one report Value into format tokens for a Writer, picking the cell shape from the value's
 * type. Nulls, strings, numbers, dates and booleans become a single SimpleCell. Document links and
 * collections open a Cell, write Text, Link or LineBreak tokens inside it, and then close it. An
 * optional template cell supplies styling, and number or date formats are attached only when they
 * are given.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.HtmlUtils;

import java.text.DateFormat;
import java.text.NumberFormat;

public class ValueTokenAdapter {

  private String urlBase; // If != null, document links are written as URLs
  
  public ValueTokenAdapter() {
  }
  
  public ValueTokenAdapter( String urlBase ) {
    this.urlBase = urlBase;
  }
  
  public void writeCell( 
      Value value, ValueFormat valueFormat, 
      Writer writer, Translator translator ) throws FormatterException {
    // Passes no template cell and no number or date format, so each cell keeps the writer's
    // defaults.
    writeCell( value, valueFormat, writer, null, null, null, translator );
  }
  
  public void writeCell( Value value, ValueFormat valueFormat, 
      Writer writer, Cell cellProperties, 
      NumberFormat numberFormat, DateFormat dateFormat,
      Translator translator ) throws FormatterException {
    
    // The type is read first but checked only after isNull, so a null value always gives an empty
    // cell; a type that matches no branch writes no token at all.
    byte type = value.getType();
    
    if ( value.isNull() ) {
      
      // Not defined values remain empty
      SimpleCell cell = new SimpleCell( "" );
      copyProperties( cellProperties, cell );
      writer.write( cell );
      
    }
    else if ( type == Value.DOCUMENT_LINK ) {
      
      // Document link: write the formatted value string inside a cell
      
      Cell cell = new Cell();
      copyProperties( cellProperties, cell );
      writer.write( cell );

      // Written between opening and closing the cell, so the link text lands inside it.
      writeDocumentLinkValue( value, valueFormat, writer, translator );
      
      writer.close( cell );
      
    }
    else if ( type == Value.COLLECTION ) {
      
      // Collection: one line per element
      Cell cell = new Cell();
      copyProperties( cellProperties, cell );
      writer.write( cell );

      ValueList collection = value.collectionValue();
      
      // Line breaks go only between elements: three elements give text, break, text, break, text,
      // and an empty collection gives an empty cell.
      for ( int i = 0; i < collection.size(); ++i ) {
        
        if ( i > 0 ) {
          writer.write( new LineBreak() );
        }
        
        Value iValue = collection.get( i );
        
        if ( iValue.getType() == Value.DOCUMENT_LINK ) {
          writeDocumentLinkValue( iValue, valueFormat, writer, translator );
        }
        else {
          // Elements that are not links use the same valueFormat as the whole value.
          writer.write( new Text( valueFormat.format( translator, iValue ) ) );
        }

      }
      
      writer.close( cell );
      
    }
    else if ( type == Value.STRING ) {
      
      // Use the formatted string with alias and prefix/suffix rules applied
      SimpleCell cell = new SimpleCell( valueFormat.format( translator, value ) );
      copyProperties( cellProperties, cell );
      writer.write( cell );
      
    }
    else if ( type == Value.INTEGER ) {
      
      // Numbers are stored raw rather than through valueFormat, so rendering is left to
      // numberFormat or to the writer.
      SimpleCell cell = new SimpleCell( value.intValue() );
      copyProperties( cellProperties, cell );
      if ( numberFormat != null ) {
        cell.setNumberFormat( numberFormat );
      }
      writer.write( cell );
      
    }
    else if ( type == Value.FLOAT ) {
      
      SimpleCell cell = new SimpleCell( value.floatValue() );
      copyProperties( cellProperties, cell );
      if ( numberFormat != null ) {
        cell.setNumberFormat( numberFormat );
      }
      writer.write( cell );
      
    }
    else if ( ( type == Value.DATE ) || ( type == Value.DATETIME ) || ( type == Value.TIME ) ) {
      
      // Date and time types
      SimpleCell cell = new SimpleCell( value.dateTimeValue().getTime() );
      copyProperties( cellProperties, cell );
      // The date format is attached only when one is given; otherwise the writer's default
      // applies.
      if ( dateFormat != null ) {
        cell.setDateFormat( dateFormat );
      }
      writer.write( cell );
      
    }
    else if ( type == Value.BOOLEAN ) {
      
      // Booleans are also stored raw, with no formatting applied here.
      SimpleCell cell = new SimpleCell( value.booleanValue() );
      copyProperties( cellProperties, cell );
      writer.write( cell );
      
    }
    
  }
  
  private void writeDocumentLinkValue( Value value, ValueFormat valueFormat, 
      Writer writer, Translator translator ) throws FormatterException {
    
    // The link text is formatted the same way whether or not it is written as a URL.
    String linkText = valueFormat.format( translator, value );
    
    if ( urlBase != null ) {
      
      // Write as link
      String reference = urlBase + "?show=" + 
        HtmlUtils.fixSpecialCharsInUrl( value.documentLinkValue().toString() );
      
      // With urlBase "/app", the reference becomes "/app?show=" followed by the link's string
      // passed through HtmlUtils.fixSpecialCharsInUrl.
      Link link = new Link( linkText, reference );
      writer.write( link );
      
    }
    else {
      // TODO: Style text as link
      Text text = new Text( linkText );
      writer.write( text );
    }
    
  }
  
  /**
   * Copies the template's colours, font style and alignment onto the new token; vertical
   * alignment, spans and border are copied only when the target is a Cell. A null template leaves
   * the token unchanged.
   */
  private void copyProperties( Cell from, Token to ) {
    if ( from != null ) {
      to.setForegroundColor( from.getForegroundColor() );
      to.setBackgroundColor( from.getBackgroundColor() );
      to.setBold( from.getBold() );
      to.setItalic( from.getItalic() );
      to.setUnderline( from.getUnderline() );
      to.setAlign( from.getAlign() );
      if ( to instanceof Cell ) {
        ( ( Cell ) to ).setVAlign( from.getVAlign() );
        ( ( Cell ) to ).setColSpan( from.getColSpan() );
        ( ( Cell ) to ).setRowSpan( from.getRowSpan() );
        ( ( Cell ) to ).setBorder( from.getBorder() );
      }
    }
  }

}
