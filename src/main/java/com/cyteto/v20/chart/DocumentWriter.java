package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.format.Font;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.util.BaseException;

import java.awt.Color;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 *  Writes report parts (texts, spread sheets, images, page breaks, ...) to a
 *  format writer. The report can be written again to a different output format.
 */
public class DocumentWriter implements Reporting {

  private Application application;
  private byte format;
  private Writer writer;
  
  /**
   *  For inserting page breaks.
   */
  static public class PageBreak {
  }

  /**
   *  For inserting empty lines.
   */
  static public class Space {
  }


  /**
   *  Create a new report with an specified output format.
   *  @param application The application.
   *  @param outputStream The stream to which the report is written to.
   *  @param format The legacy output format code.
   */
  public DocumentWriter( Application application, OutputStream outputStream, byte format )
      throws BaseException {
    this.application = application;
    this.format = format;
    writer = createWriter( outputStream, OutputFormat.fromLegacy( format ) );

    // The header token is written first, before any part, so page orientation, font and font size
    // apply to the whole report.
    Document document = new Document();
    document.setLandscape( true );
    document.setFont( Font.HELVETICA );

    // Font size defaults to 8; the system property DefaultReportFontSize overrides it, and an
    // unparseable value only logs a warning and keeps 8.
    float fontSize = 8;
    String defaultReportFontSize = System.getProperty("DefaultReportFontSize");
    if( defaultReportFontSize != null ) {
            try {
              fontSize = Float.parseFloat(defaultReportFontSize);
            } catch( NumberFormatException e ) {
        Logger.getLogger("bsm").warn("DefaultReportFontSize is defined as '" + 
                                                 System.getProperty("DefaultReportFontSize") + "' (Visual_Default), " +
                                                 "which is not a parseable float number.");
            }
    }
    // A parsed value of 0 falls back to 8 as well, so "0" behaves like an unset property.
    if( fontSize == 0 )
      fontSize = 8;
    document.setFontSize( fontSize );

    writer.write( document );
  }



  /**
   *  Writes all parts to the output stream.
   */
  public void flush() {
    if( writer instanceof IOWriter ) {
      try {
        IOWriter ioWriter = (IOWriter) writer;
        // The open document is auto-closed before flushing so the writer emits its closing
        // structure; this runs only for IOWriter instances.
        ioWriter.autoClose( ioWriter.getDocument() );
        ioWriter.flush();
      } catch( FormatterException ex ) {
        application.log( ex );
      }
    }
  }



  /**
   *  Writes all parts to the output stream and closes this report.
   *  No furthur parts can be added.
   */
  public void close() {
    // Flushing comes first so all buffered parts reach the stream before the writer is closed.
    flush();
    if( writer instanceof IOWriter ) {
      try {
        IOWriter ioWriter = (IOWriter) writer;
        ioWriter.close();
      } catch( FormatterException ex ) {
        application.log( ex );
      }
    }
  }



  /**
   *  Add a new part to the report.
   */
  public void add( Object part ) {
    writePart( new Part( part ) );
  }



  /**
   *  Adds a part to the report which will written straight (without any formatting)
   *  in HTML-formatted pages.
   */
  public void addFinalHTML( String html ) {
    writePart( new Part( html ) );
  }
  
  
  
  /**
   *  Writes the whole report to the specified outputstream, using the given format.
   *  @param outputStream The output stream.
   *  @param outputFormat The legacy output format code.
   */
  public void write( OutputStream outputStream, byte outputFormat ) throws BaseException {
    // The current writer is taken as the token stream of everything written so far and replayed
    // into a new writer for the new format; afterwards this report writes to the new stream.
    TokenStream tokenStream = (TokenStream) writer;
    writer = createWriter( outputStream, OutputFormat.fromLegacy( outputFormat ) );
    writer.write( tokenStream );

    flush();
  }


  /**
   *  Writes a part to the output stream.
   */
  private void writePart( Part part ) {
    try {
      // Final HTML is cast to HtmlWriter, so it may only be added while the current format is
      // HTML; any other writer throws ClassCastException here.
      if( part.isFinalHTML )
        ((HtmlWriter) writer).writeStraight( part.getFinalHTML() );
      // A final-HTML part holds a String, which matches none of the following type checks, so
      // nothing else is written for it.
      if( part.isText() ) {
        writeText( part.getText() );
      } else if( part.isSpreadSheet() ) {
        writeSpreadSheet( part.getSpreadSheet() );
      } else if( part.isImage() ) {
        writeImage( part.getImage() );
      } else if( part.isPageBreak() ) {
        writePageBreak();
      } else if( part.isSpace() ) {
        writeSpace();
      } else if( part.isToken() ) 
        writer.write( part.getToken() );
    } catch( BaseException ex ) {
      application.log( ex );
    }
  }
  

  /**
   *  A single report part; strings are wrapped as texts, spread sheets
   *  remember their current worksheet.
   */
  private class Part {
    private Object object;
    private String worksheet;

    public Part( Object object ) {
      this.object = object;

      if( object instanceof SpreadSheet ) {
        worksheet = ((SpreadSheet) object).getCurrentWorksheet();
      } else if( object instanceof String ) {
        // Plain strings passed to add become Text parts; only addFinalHTML keeps a String as raw
        // HTML.
        this.object = new Text( (String) object );
      }
    }


    protected boolean isFinalHTML = false;
    public Part( String finalHTML ) {
      object = finalHTML;
      isFinalHTML = true;
    }


    public boolean isText() {
      return object instanceof Text;
    }

    public Text getText() {
      return (Text) object;
    }

    public String getFinalHTML() {
      return (String) object;
    }
    
    public boolean isSpreadSheet() {
      return object instanceof SpreadSheet;
    }

    /**
     * Selecting the remembered worksheet here mutates the shared spread sheet before it is
     * formatted.
     */
    public SpreadSheet getSpreadSheet() {
      ((SpreadSheet) object).selectWorksheet( worksheet );
      return (SpreadSheet) object;
    }

    public boolean isImage() {
      return object instanceof Image;
    }

    public Image getImage() {
      return (Image) object;
    }

    public boolean isPageBreak() {
      return object instanceof PageBreak;
    }

    public boolean isSpace() {
      return object instanceof Space;
    }
	
    public boolean isToken() {
      return object instanceof Token;
    }

    public Token getToken() {
      return (Token) object;
    }
	
  }



  /**
   *  Writes a text.
   *  @param text A text instance from the HTML builder.
   */
  private void writeText( Text text  ) throws FormatterException {
    Token textToken = com.cyteto.v20.format.token.Text.line( text.getText() );

    // calculate font size
    int size = text.getSize();
    // Maps HTML font sizes 1 to 7 to pixel sizes, e.g. size 4 gives 16; any other size keeps 10.
    int pixels = 10;
    if( size == 1 )
      pixels = 8;
    if( size == 2 )
      pixels = 10;
    if( size == 3 )
      pixels = 12;
    if( size == 4 )
      pixels = 16;
    if( size == 5 )
      pixels = 24;
    if( size == 6 )
      pixels = 36;
    if( size == 7 )
      pixels = 48;



    // size
    textToken.setFontSize( pixels );

    // color
    Color color = text.getColor();
    // A text without a color is written in black.
    if( color == null )
      color = Color.black;
    textToken.setForegroundColor( color );
    
    // style
    textToken.setBold( text.getBold() );
    textToken.setUnderline( text.getUnderline() );
    textToken.setItalic( text.getItalic() );
    
    
    // font
    textToken.setFont( Font.HELVETICA );
    if( text.getFont() != null ) {
      String textFontName = text.getFont().toLowerCase();
      if( textFontName.startsWith( "courier" ) )
        textToken.setFont( Font.COURIER );
      else if( textFontName.startsWith( "arial" ) )
        textToken.setFont( Font.HELVETICA );
      else if( textFontName.startsWith( "helvetica" ) )
        textToken.setFont( Font.HELVETICA );
    }
    
    writer.write( textToken );
  }


    
  /**
   *  Writes a page break.
   */
  private void writePageBreak() throws FormatterException {
    writer.write( new Page() );
  }


  /**
   *  Writes a space (empty line).
   */
  private void writeSpace() throws FormatterException {
    // An empty line stands in for vertical space.
    writer.write( com.cyteto.v20.format.token.Text.line( "" ) );
  }


  /**
   *  Writes a sprad sheet.
   */
  private void writeSpreadSheet( SpreadSheet spreadSheet ) throws BaseException {
    spreadSheet.format( application, writer );
  }
    

  /**
   *  Writes an image.
   */
  private void writeImage( Image image ) throws FormatterException {
    writer.write( new com.cyteto.v20.format.token.Image( image.getImage() ) );
  }




  /**
   *  Creates a writer.
   *  @param outputstream The writers outputstream.
   *  @param format The writers format.
   */
  private IOWriter createWriter( OutputStream outputstream, OutputFormat format )
      throws BaseException {

    // Only HTML writers receive the application, and only when it is web based.
    if( format == OutputFormat.HTML ) {
      HtmlWriter html =  new HtmlWriter( outputstream );
      if( application instanceof WebBasedApplication )
        html.setApplication( (WebBasedApplication) application );
      return html;
    }

    else if( format == OutputFormat.PDF )
      return new PdfWriter( outputstream );

    else if( format == OutputFormat.RTF )
      return new RtfWriter( outputstream );

    else if( format == OutputFormat.XLS )
      return new HSSFWriter( outputstream );

    else if( format == OutputFormat.XLSX )
      return new HSSFWriter( outputstream, true );

    else if( format == OutputFormat.CSV )
        return new CsvWriter( outputstream );

     else {
      // Unknown formats throw unchecked, although the method declares BaseException.
      throw new RuntimeException( "Format '" + format + "' is not" +
                                  " a supported format." );
    }
  }





  /**
   * Returns the legacy code given at construction; write with another format does not update it.
   */
  public byte getFormat() {
    return format;
  }



  /**
   *  Returns the underlying writer.
   */
  public Writer getWriter() {
    return writer;
  }

}
