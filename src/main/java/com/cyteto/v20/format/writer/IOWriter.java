/*
 * Base for writers that emit text to a byte stream or a character writer: each constructor wraps
 * its target in the PrintWriter out used by subclasses, and flush and close go through out to the
 * target. IO errors are logged, not thrown.
 */
package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.util.BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * I/O-Writer.
 */ 
public abstract class IOWriter extends AbstractWriter {

  /**
   * Only one of stream and writer is set, depending on the constructor used; the other stays null.
   */
  protected OutputStream stream;
  protected java.io.Writer writer;
  protected PrintWriter out;

  protected URLRewriter urlRewriter;


  public IOWriter( OutputStream stream )
    throws BaseException {

    open(stream);
  }

  
  public IOWriter( java.io.Writer writer )
    throws BaseException { 

    open(writer);
  }

  
  private void open( OutputStream stream ) {

    this.stream = stream;
    // An OutputStreamWriter built without a charset uses the platform default encoding.
    out = new PrintWriter( 
      new OutputStreamWriter( stream ) );
  }


  private void open( java.io.Writer writer ) {

    this.writer = writer;
    out = new PrintWriter( writer );
  }


  public void flush()
    throws FormatterException {

    try {
      out.flush();
      if ( stream != null ) {
        stream.flush();
      }
      if ( writer != null ) {
        writer.flush();
      }
    }
    catch ( IOException ex ) {
      Logger.getLogger("bsm.format").error( ex.getMessage(), ex );
    }
  }


  public void close()
    throws FormatterException {

    // Runs before the target is closed, because close hooks of still-open tokens may print to out.
    super.close();
    try {
      out.flush();
      if ( stream != null ) {
        stream.close();
      }
      if ( writer != null ) {
        writer.close();
      }
    }
    catch ( IOException ex ) {
      Logger.getLogger("bsm.format").error( ex.getMessage(), ex );
    }
  }


  public URLRewriter getUrlRewriter() {
    return urlRewriter;
  }


  public void setUrlRewriter( URLRewriter rewriter ) {
    this.urlRewriter = rewriter;
  }


  public void fixHeader() {
  }
}
