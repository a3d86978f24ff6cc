/*
 * Wraps one DOM node, turning a Document into its root element, and sees children only as element
 * children, counted in document order, ignoring text, comments and other node types. Every child
 * accessor goes through getAll, which rescans the child list and builds new wrappers on each call,
 * so size, get(int), add(int, ...) and remove all see the live tree. Most attribute and value
 * methods act only on element nodes and otherwise return null or false or do nothing. toString
 * walks the tree recursively into indented XML-like text.
 */
package com.cyteto.v20.util;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
 * This class is a wrapper for any kind of org.w3c.dom.Node object to provide
 * simple access. It provides methods to get and set attributes, values, to
 * deal with child elements and to obtain the tree structure.
 */
public class SimpleNode 
{
    /**
     * Never a Document node, because the constructor swaps one for its document element.
     */
    private Node node;

    
    public SimpleNode( final Node node )
    {
        if( node.getNodeType() == Node.DOCUMENT_NODE )
            this.node = ((Document)node).getDocumentElement();
        else
            this.node = node;
    }

    public Node getNode(){ return node; } 
  
    public String getName(){ return node.getNodeName(); }
    
    /**
     * Only a leaf element has a value, since any child element makes it null. The value is the
     * first child's node value, which for a text child is its text, and it is null when the
     * element has no children.
     */
    public String getValue() { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return null;
        
        if( size() > 0 )
            return null;
            
        Node text = node.getFirstChild();
        if( text != null )
            return text.getNodeValue();
            
        return null;
    }
    
    public void setValue( final String value ) 
    { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return;
        Node text = node.getFirstChild();
        if( text.getNodeType() == Node.TEXT_NODE )
            ((Text)text).setData( value );
    }
    
    /**
     * Non-element nodes have null attributes, and the loop guard turns that into an empty
     * iterator.
     */
    public Iterator getAttributeNames() 
    { 
        NamedNodeMap attributeNodes = node.getAttributes();
        Vector names = new Vector();
        for( int i = 0; attributeNodes != null && i < attributeNodes.getLength(); i++ ) {
            names.add( attributeNodes.item( i ).getNodeName() );
        }
        return names.iterator();
    }
    
    public String getAttribute( final String name )
    { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return null;
        return ((Element)node).getAttribute( name );
    }
    
    public boolean hasAttribute( final String name )
    { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return false;
        return ((Element)node).hasAttribute( name ); 
    }
    
    public void setAttribute( final String name, final String value ) 
    { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return;
        ((Element)node).setAttribute( name, value ); 
    }
    
    /**
     * Reads before removing; DOM getAttribute returns an empty string for a missing attribute, so
     * that is what comes back then.
     */
    public String removeAttribute( final String name ) 
    { 
        if( node.getNodeType() != Node.ELEMENT_NODE )
            return null;
        String result = ((Element)node).getAttribute( name ); 
        ((Element)node).removeAttribute( name ); 
        return result;  
    }
    
    /**
     * Counts element children by building the full child array on each call.
     */
    public int size(){ return getAll().length; }
    
    public SimpleNode get( final int index ) { return getAll()[ index ]; }
    
    public SimpleNode get( final String name )
    {
        return get( null, name );
    }
    
    /**
     * Returns the first element named name that follows child among the element children, or the
     * first such element when child is null. child is matched by node identity and must itself be
     * named name. Example: for children a1, b, a2, get(a1, "a") sets the flag at a1, skips b and
     * returns a2. If child is not found or has no later namesake, the result is null.
     */
    public SimpleNode get( final SimpleNode child, final String name )
    {
        SimpleNode[] all = getAll();
        boolean firstNamedChildFound = child == null;
        for( int i = 0; i < all.length; i++ ) {
            if( all[ i ].getName().equals( name ) ) {
                if( firstNamedChildFound ) {
                    return all[ i ];
                } else {
                    if( child == null || child.getNode() == all[ i ].getNode() ) {
                        firstNamedChildFound = true;
                    }
                }
            }
        }
        return null;
    }
    
    public SimpleNode[] getAll()
    {
        return getAll( null );
    }
    
    /**
     * A null name keeps every element child.
     */
    public SimpleNode[] getAll( final String name )
    {
        Vector children = new Vector();

        NodeList childNodes = node.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            Node currentNode = childNodes.item( i );
            if( currentNode.getNodeType() == Node.ELEMENT_NODE ) {
                if( name == null || name != null && currentNode.getNodeName().equals( name ) )
                    children.add( new SimpleNode( currentNode ) );
            }
        }
        SimpleNode[] result = new SimpleNode[ children.size() ];
        children.copyInto( result );
        return result;
    }
    
    public void add( final SimpleNode child ) 
    { 
        this.node.appendChild( child.getNode() ); 
    }
    
    public SimpleNode add( final String name )
    {
        // The new element is created by this node's owner document, as DOM appendChild requires.
        SimpleNode newNode = new SimpleNode( node.getOwnerDocument().createElement( name ) );
        add( newNode );
        return newNode;
    }
    
    /**
     * index counts element children only. The new child goes directly before the element at that
     * position, so text nodes in front of that element stay in front of the new child, and any
     * index from the count upward appends.
     */
    public void add( final int index, final SimpleNode child ) 
    { 
        SimpleNode[] all = getAll();
        if( index >= all.length )
            add( child );
        else
            this.node.insertBefore( child.getNode(), all[ index ].getNode() ); 
    }
    
    public SimpleNode add( final int index, final String name )
    {
        SimpleNode newNode = new SimpleNode( node.getOwnerDocument().createElement( name ) );
        add( index, newNode );
        return newNode;
    }
    
    public SimpleNode remove( final int index ) 
    {
        SimpleNode old = get( index );
        this.node.removeChild( old.getNode() );
        return old;
    }
    
    /**
     * For the root element the DOM parent is the Document, which the constructor turns back into
     * the root, so the result wraps the same element.
     */
    public SimpleNode getParent()
    {
        return new SimpleNode( node.getParentNode() );
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        toString( result, "" );
        return result.toString();
    }
    
    /**
     * Appends this element and its subtree, indenting two more spaces per level. A childless
     * element prints on one line and is self-closing when getValue is null. Attribute values and
     * text are copied as they are.
     */
    public void toString( final StringBuffer result, final String indent )
    {
        result.append( indent + "<" + getName() );
        Iterator i = getAttributeNames();
        while( i.hasNext() ) {
            String attributeName = (String)i.next();
            String value = getAttribute( attributeName );
            result.append( " " + attributeName + "=\"" + ( value == null ? "" : value ) + "\"" );
        }
        SimpleNode[] children = getAll();
        if( children.length == 0 ) {
            String value = getValue();
            if( value == null ) {
                result.append( " />\n" );
            } else {
                result.append( ">" + value + "</" + getName() + ">\n" );
            }
        } else {
            result.append( ">\n" );
            String subIndent = indent + "  ";
            for( int i1 = 0; i1 < children.length; i1++ ) {
                children[ i1 ].toString( result, subIndent );
            }
            result.append( indent + "</" + getName() + ">\n" );
        }
    }
}
