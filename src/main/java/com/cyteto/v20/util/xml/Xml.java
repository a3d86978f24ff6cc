/*
 * Wraps a DOM Document together with an XmlNode handle on its root element, and covers creation,
 * root replacement, parsing and serialization. Every constructor ends in the Document constructor,
 * which picks up an existing root element. A fresh document has no root until setRoot is called.
 * Nodes made by create() belong to this document but stay detached until they are added somewhere.
 * The parse overload that takes only an InputSource switches off external entity and DTD loading
 * before building.
 */
package com.cyteto.v20.util.xml;

import com.cyteto.v20.util.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * User friendly XML construction and manipulation utility.
 */

public class Xml {
    
    
    private Document document;

    /**
     * Kept in step with the document element by setRoot; it is null while the document has no
     * element.
     */
    private XmlNode root;

    
    public Xml( Document document ) {
        this.document = document;
        Node firstChild = document.getDocumentElement();
        // A document from newDocument() has no document element, so root stays null and getRoot()
        // returns null.
        if ( firstChild != null ) {
            root = new XmlNode( document, (Element)firstChild );
        }
    }

    
    public Xml( DocumentBuilderFactory factory )
            throws ParserConfigurationException {
        this( factory.newDocumentBuilder() );
    }
    
    
    public Xml( DocumentBuilder documentBuilder )
            throws ParserConfigurationException {
        
        this( documentBuilder.newDocument() );
        
    }

    
    public Xml() throws ParserConfigurationException {
        this( DocumentBuilderFactory.newInstance() );
    }

    
    public void format( Writer out, XmlStyle style )
            throws IOException, TransformerException {

        // Serialization and styling are delegated entirely to XMLUtils.writeXml.
        XMLUtils.writeXml( document, out, style );
        
    }

    
    public String format( XmlStyle style )
            throws IOException, TransformerException {

        StringWriter out = new StringWriter();
        format( out, style );
        return out.toString();
        
    }

    
    public String format()
            throws IOException, TransformerException {

        return format( XmlStyle.DEFAULT() );
        
    }

    
    @Override
    public String toString() {
        // This returns the DOM implementation's own toString and does not go through XMLUtils, so
        // it is not the XML text; use format() to get the XML.
        return document.toString();
    }
    
    
    public XmlNode setRoot( String name ) {
        
        return setRoot( document.createElement( name ));
        
    }
    
    
    public XmlNode setRoot( Element root ) {
        
        // The element must have been created by this document, or the append in setRoot fails with
        // a DOM wrong-document error.
        return setRoot( new XmlNode( document, root ));
        
    }
    
    
    /**
     * Replaces the current root element of the document.
     */
    public XmlNode setRoot( XmlNode e1 ) {
        
        root = e1;
        
        // A DOM Document allows only one element child, so the old root is removed before the new
        // one is appended.
        Node oldRoot = document.getDocumentElement();
        if ( oldRoot != null ) {
            document.removeChild( oldRoot );
        }
        document.appendChild( e1.getElement() );

        return e1;
    }
    
    
    public XmlNode getRoot() {
        return root;
    }
    
    
    public Document getDocument() {
        return document;
    }
    
    
    public XmlNode create( String elementName ) {
        
        // The new element has no parent until it is passed to XmlNode.add or setRoot.
        return new XmlNode( document, document.createElement( elementName ));
        
    }
    
    
    public static Xml parse( InputSource is )
            throws SAXException, IOException, ParserConfigurationException {
        
        DocumentBuilderFactory factory
                = DocumentBuilderFactory.newInstance();

        // do not resolve external entities or DTDs
        factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

        return parse( factory, is );
        
    }
    
    
    public static Xml parse(
            DocumentBuilderFactory factory, InputSource is )
            throws SAXException, IOException, ParserConfigurationException {

        // No features are set on a caller-supplied factory, so the caller decides how external
        // entities are handled.
        return parse( factory.newDocumentBuilder(), is );
        
    }
    
    
    public static Xml parse(
            DocumentBuilder builder, InputSource is )
            throws SAXException, IOException {
        
        Document document = builder.parse( is );        
        
        return new Xml( document );
        
    }

    
    /**
     * Sets the no-namespace schema location on the root element.
     * 
     * @param xsdLocationUrl
     *              URL of the XSD
     */
    public void setSchemaLocation( String xsdLocationUrl ) {

        // This needs a root element; on a document without one, getRoot() is null.
        getRoot().setSchemaLocation( xsdLocationUrl );
    }

}
