/*
 * Writes only the plain text of text tokens, links and simple cells to the inherited stream,
 * dropping all styling; these methods add no separators or line breaks between values.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.BaseException;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Creates simple text file from input tokens. All formatting information is lost.
 */
public class TextWriter extends IOWriter
  {
    public TextWriter( Writer out )
      throws BaseException
    {
      super( out );
    }

    public TextWriter( OutputStream out )
      throws BaseException
    {
      super( out );
    }

    @Override
    public void writeText( Text t )
      throws FormatterException
    {
      out.print( t.getText() );
    }

    @Override
    public void writeLink( Link l )
      throws FormatterException
    {
      // Only the link's text is printed, not its reference.
      out.print( l.getText() );
    }

    @Override
    public void writeCell( Cell c )
      throws FormatterException
    {
      // Cells other than SimpleCell print nothing here.
      if ( c instanceof SimpleCell )
        {
          SimpleCell sc = (SimpleCell) c;
          out.print( sc.stringValue() );
        }
    }
  }
