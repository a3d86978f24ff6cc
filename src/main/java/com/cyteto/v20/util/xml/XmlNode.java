/*
 * Thin wrapper over a DOM Element and its owning Document, used as the node handle that Xml hands
 * out. New child elements and comments are created through the stored document, so that document
 * must own the element. Child counting and indexing look only at Element nodes and skip text and
 * comments, but clear removes any leading node. Lookups return fresh wrappers each time, so two
 * XmlNode objects may wrap the same element.
 */
package com.cyteto.v20.util.xml;

import com.cyteto.v20.J;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {
    
    
    private Document document;
    private Element element;
    
    
    public XmlNode( Document document, Element element ) {
        this.document = document;
        this.element = element;
    }

    
    public Element getElement() {
        return element;
    }
    
    
    public XmlNode add( String elementName ) {
        
        // Returns the new child so that calls chain downward; for example, root.add("a").add("b")
        // builds <a><b/></a> under root.
        return add( document.createElement( elementName ));
        
    }
    
    
    public XmlNode add( Element child ) {
        
        return add( new XmlNode( document, child ));
        
    }
    
    
    public XmlNode add( XmlNode child ) {
        
        // DOM appendChild moves a node that already has a parent, so adding an attached element
        // takes it out of its old place.
        element.appendChild( child.getElement() );
        return child;
        
    }
    
    
    public void addSimple( String name, String text ) {
        
        add( name ).setText( text );
        
    }
    

    public void setText( String s ) {
        // DOM setTextContent replaces every child, including elements, with a single text node.
        element.setTextContent( s );
    }

    
    public void setAttribute( String name, String value ) {
        element.setAttribute( name, value );
    }
    
    
    public String getText() {
        // Returns the concatenated text of all descendants, not only the direct text.
        return element.getTextContent();
    }
    

    /**
     * Returns the first descendant element with the given tag name,
     * or null if there is none.
     */
    public XmlNode getFirst( String name ) {
        
        // getElementsByTagName searches every descendant in document order, not just direct
        // children, so a nested match can be returned.
        NodeList list = element.getElementsByTagName( name );
        for ( int i = 0; i < list.getLength(); i++ ) {
            Node child = list.item( i );
            if ( child instanceof Element ) {
                return new XmlNode( document, (Element)child );
            }
        }
        return null;
        
    }

    
    public XmlNode getChild( int index ) {
        
        // The index counts element children only; with children text, <a>, text, <b>, getChild(1)
        // wraps <b>. An out-of-range index throws IndexOutOfBoundsException.
        return new XmlNode( document, children().get( index ));
        
    }
    
    
    public void removeFirst( String name ) {
        XmlNode child = getFirst( name );
        if ( child != null ) {
            Element target = child.getElement();
            // The match may be a deeper descendant, so it is removed through its own parent rather
            // than this element.
            target.getParentNode().removeChild( target );
        }
    }
    
    
    public int size() {
        // The element-child list is rebuilt on every call.
        return children().size();
    }
    
    
    private List<Element> children() {
        
        List<Element> children = new ArrayList<Element>();
        
        NodeList list = element.getChildNodes();

        for ( int i = 0; i < list.getLength(); i++ ) {
            
            Node child = list.item( i );
            if ( child instanceof Element ) {
                children.add( (Element)child );
            }            
            
        }

        return children;
    }
    
    
    public String getName() {
        return element.getTagName();
    }
    
    
    /**
     * Removes leading child nodes until no child elements remain.
     * 
     */
    public void clear() {
        while ( size() > 0 ) {
            // Any node type is removed, and the loop stops once no elements remain; with text,
            // <a>, text it removes the first text and <a> and keeps the trailing text.
            element.removeChild( element.getFirstChild() );
        }
    }


    public String getAttribute( String name ) {
        // DOM returns an empty string, not null, for a missing attribute.
        return element.getAttribute( name );
    }
    
    
    public void removeAttribute( String name ) {
        element.removeAttribute( name );
    }

    
    public Document getDocument() {
        return document;
    }


    public void addAll( Collection<Element> elements ) {
        
        for ( Element element : elements ) {
            add( element );
        }
        
    }
    
    
    public Comment addComment( String text ) {
        
        // Returns the DOM Comment, not an XmlNode, since comments cannot be wrapped.
        Comment comment = document.createComment( text );
        element.appendChild( comment );
        return comment;
        
    }


    public void setSchemaLocation( String namespace, String location ) {
        
        // The prefixed names are set with plain setAttribute, not setAttributeNS.
        setAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        // The schemaLocation value is the namespace and the location joined by one space.
        setAttribute( "xsi:schemaLocation", namespace + " " + location );

    }


    public void setSchemaLocation( String location ) {
        
        setAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        setAttribute( "xsi:noNamespaceSchemaLocation", location );

    }


    /**
     * @param name
     *              tag name of the children to return
     * @return A list of children with tag name <code>name</code>.
     * 
     */
    public List<XmlNode> findChildren( String name ) {
        
        List<XmlNode> result = new ArrayList<XmlNode>();
        
        NodeList list = element.getChildNodes();
        
        for ( int i = 0; i < list.getLength(); i++ ) {
            
            Node child = list.item( i );
            if ( child instanceof Element ) {
                // The comparison uses getTagName, so it includes any prefix.
                String childName = ((Element)child).getTagName();
                if ( J.equal( childName, name )) {
                    result.add( new XmlNode(
                        document, (Element)child ));
                }                
            }            
            
        }
        
        return result;
        
    }

}
