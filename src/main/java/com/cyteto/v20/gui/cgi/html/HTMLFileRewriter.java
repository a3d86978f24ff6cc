/*
 * Copies HTML to a PrintWriter while passing links through a URLRewriter, in one of two ways.
 * filterHTML lets Tidy repair the markup into a DOM, and print walks that tree recursively,
 * writing each tag again with its HREF and SRC values rewritten; in bodyOnly mode it drops the
 * head and the HTML and BODY wrapper tags so the result can sit inside another page.
 * filterHTMLFast instead streams raw tokens from a URL through an htmlparser Lexer, rewrites only
 * a few tag attributes and keeps everything else as read, falling back to an unchanged copy if
 * lexing fails.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class HTMLFileRewriter {
  
  /**
   * Writes node and its subtree depth first: the opening tag, then the children, then the closing
   * tag, so the recursion order is what nests the output. Node types other than element, text and
   * document, such as comments, print nothing.
   */
  public static void print( Node node, PrintWriter out, URLRewriter rewriter, boolean bodyOnly ) {
    
    if( node == null || node.getNodeName() == null )
      return;

    int type = node.getNodeType();
    String NODENAME = node.getNodeName().toUpperCase();

    switch( type ) {
      case Node.ELEMENT_NODE:
        
        if( bodyOnly && NODENAME.equals( "HEAD" ) ) {
          // skip the head and everything inside it
          break;
        }
        else {
          // In bodyOnly mode the HTML and BODY tags themselves are left out, but their children
          // are still visited below, so only the body's content comes out.
          if( !bodyOnly || ( bodyOnly && !NODENAME.equals( "HTML" ) && !NODENAME.equals( "BODY" ) ) ) {
            out.print( '<' );
            out.print( node.getNodeName() );
            
            NamedNodeMap attrs = node.getAttributes();
      
            for( int i = 0; i < attrs.getLength(); i++ ) {
              String name = attrs.item( i ).getNodeName();
              String NAME = name.toUpperCase();
              String value = attrs.item( i ).getNodeValue();
      
              // Names are compared in uppercase, so href and HREF are both rewritten, on any
              // element and not only A or IMG.
              if( NAME.equals( "HREF" ) || NAME.equals( "SRC" ) )
                value = rewriter.rewrite( value );
      
              out.print( ' ' );
              out.print( name );
              out.print( "=\"" );
              out.print( value == null ? value : HtmlUtils.format( value ) );
              out.print( '"' );
            }
      
            out.print( '>' );
            out.println(  );
          }
        }
        
        NodeList children = node.getChildNodes(  );

        if( children != null ) {
          int len = children.getLength(  );

          for( int i = 0; i < len; i++ ) {
            print( children.item( i ), out, rewriter, bodyOnly );
          }
        }

        break;
        
      case Node.TEXT_NODE:
        // Tidy decodes entities; script and style content stays raw, any other text is escaped again.
        String PARENT = node.getParentNode() == null ? "" : node.getParentNode().getNodeName().toUpperCase();
        if( PARENT.equals( "SCRIPT" ) || PARENT.equals( "STYLE" ) )
          out.print( node.getNodeValue(  ) );
        else
          out.print( HtmlUtils.format( node.getNodeValue(  ) ) );

        break;
        
      case Node.DOCUMENT_NODE:
        print( ( (Document) node ).getDocumentElement(  ), out, rewriter, bodyOnly );
        out.flush(  );

        break;
    }

    // End tags are written for every element except META, IMG and BR, and in bodyOnly mode also
    // except HTML, HEAD and BODY, whose opening tags were not printed; a skipped HEAD therefore
    // leaves no trace.
    if( type == Node.ELEMENT_NODE
          && !NODENAME.equals( "META" )
          && !NODENAME.equals( "IMG" )
          && !NODENAME.equals( "BR" ) 
          && ( !bodyOnly || ( bodyOnly && !NODENAME.equals( "HTML" ) && !NODENAME.equals( "HEAD" ) && !NODENAME.equals( "BODY" ) ) ) ) {
      out.print( "</" );
      out.print( node.getNodeName(  ) );
      out.print( '>' );
      out.println(  );
    }
    
    out.flush();
  }


  /**
   * The caller owns in and out and neither is closed here; print flushes out when it reaches the
   * document node.
   */
  public static void filterHTML( InputStream in, PrintWriter out, URLRewriter rewriter, boolean bodyOnly ) throws IOException {
      
    // A parser of its own for each call, as one parser must not be used by two threads at once.
    Tidy tidy = new Tidy(  );
    tidy.setShowWarnings( false );
    tidy.setOnlyErrors( true );
    tidy.setQuiet( true );
    tidy.setIndentContent( true );
    tidy.setHideEndTags( true );
    
    Node node = tidy.parseDOM( in, null );

    print( node, out, rewriter, bodyOnly );
  }

  
  
  /**
   * Rewritten tokens collect in buffer and reach out only after the whole page is lexed, so if a
   * ParserException stops the loop nothing partial has been written before the fallback copy.
   */
  public static void filterHTMLFast( URL url, PrintWriter out, URLRewriter rewriter ) throws IOException {
	    
    URLConnection connection = url.openConnection(  );
    StringBuffer buffer = new StringBuffer(  );
    Lexer lexer = null;
    
	  try {
      lexer = new Lexer( connection );

      for( org.htmlparser.Node node = lexer.nextNode(  ); node != null; node = lexer.nextNode(  ) ) {

        if( node instanceof Tag ) {
          Tag tag = (Tag) node;
          String tagName = tag.getTagName();

          // Only these tags have a link rewritten; a LINK tag's HREF, for example, passes through
          // unchanged.
          if( tagName.equals( "A" ) ) {
            String link = tag.getAttribute( "HREF" );

            if( link != null ) {
              link = rewriter.rewrite( link );
              tag.setAttribute( "HREF", link );
            }
          }
          else if( tagName.equals( "IMG" ) || tagName.equals( "INPUT" ) ) {
            String link = tag.getAttribute( "SRC" );

            if( link != null ) {
              link = rewriter.rewrite( link );
              tag.setAttribute( "SRC", link );
            }
          }
        }

        // Every token, changed or not, is appended, so text, comments and other tags keep their
        // place in the output.
        buffer.append( node.toHtml(  ) );
      }
      out.print( buffer );
    }
    catch( ParserException ex ) {
      BsmLogger.logger.fatal( "Cannot rewrite URL's in '" + url + "'. Will use unfiltered result.", ex );
      // openStream fetches the page again from its start, not from where the lexer stopped.
      InputStream unfiltered = url.openStream(  );
      try {
        FileUtils.pipe( unfiltered, out );
      }
      finally {
        unfiltered.close(  );
      }
    }
    finally {
      try {
        // Closes the stream the lexer read; for jar URLs getInputStream would open a new one.
        if( lexer != null ) lexer.getPage(  ).close(  );
      }
      catch( IOException e ) {
      }
    }

  }

}
