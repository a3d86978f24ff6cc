/*
 * Parses HTML with one Tidy instance shared by all callers and reads link targets out of the
 * resulting DOM. getURLs walks the tree recursively and groups every HREF and SRC value under the
 * uppercase name of the element that carries it.
 */
package com.cyteto.v20.gui.cgi.html;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class HTMLTools {
  
  protected static Tidy tidy;
  
  static {
    tidy = new Tidy();
    tidy.setShowWarnings( false );
    tidy.setOnlyErrors( true );
    tidy.setQuiet( true );
    tidy.setIndentContent( true );
  }
  
  
  public static Node getNode( InputStream html ) {
    return tidy.parseDOM( html, null );
  }
  
  
  /**
   * For <a href="x"><img src="y"></a> the table maps A to [x] and IMG to [y]; values keep document
   * order and repeats are kept, not merged.
   */
  public static Hashtable getURLs( InputStream html ) {
    Hashtable found = new Hashtable(  );
    getURLs( tidy.parseDOM( html, null ), found );
    return found;
  }

  
  public static void getURLs( Node node, Hashtable found ) {
    
    // A null node ends that branch of the walk without adding anything.
    if( node == null )
      return;

    int type = node.getNodeType(  );
    String NODENAME = node.getNodeName(  ).toUpperCase(  );

    if( type == Node.ELEMENT_NODE ) {
      NamedNodeMap attrs = node.getAttributes(  );
      
      for( int i = 0; i < attrs.getLength(  ); i++ ) {
        String name = attrs.item( i ).getNodeName(  );
        String NAME = name.toUpperCase(  );
        String value = attrs.item( i ).getNodeValue(  );

        // Attribute names are uppercased, so the case in the source does not matter.
        if( NAME.equals( "HREF" ) || NAME.equals( "SRC" ) ) {
          Vector targets = (Vector)found.get( NODENAME );
            
          if( targets == null ) {
            targets = new Vector(  );
            found.put( NODENAME, targets );
          }

          targets.addElement( value );
        }
      }
    }
    
    NodeList children = node.getChildNodes(  );

    if( children != null ) {
      int len = children.getLength(  );

      for( int i = 0; i < len; i++ )
        getURLs( children.item( i ), found );
    }
  }



}
