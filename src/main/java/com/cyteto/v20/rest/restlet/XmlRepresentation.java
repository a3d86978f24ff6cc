/*
 * Serializes one result object as an application/xml reply body. write builds a fresh Xml
 * document, asks the static createXml for the elements that stand for the item, and formats the
 * single element it gets as the document root. createXml picks the conversion by type.
 * CanCreateXML objects build their own elements. Iterables are walked entry by entry, with simple
 * values turned into leaf elements and the rest converted recursively. Any other object is read as
 * a bean and written under an "Entry" element by the shared ToXmlBeanHelper.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.ToXmlBeanHelper;
import com.cyteto.v20.bean.util.RemoveTheClassField;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;
import com.cyteto.v20.util.xml.XmlStyle;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaBean;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;
import org.w3c.dom.Element;

public class XmlRepresentation extends WriterRepresentation {
    


    /**
     * One converter instance serves every representation and every createXml call.
     */
    static private ToXmlBeanHelper toXml = new ToXmlBeanHelper();
    
    private Object item;
    
    public XmlRepresentation( Object item, Date expires, Date modified ) {
        super( MediaType.APPLICATION_XML );
        
        this.item = item;
        setExpirationDate( expires );
        setModificationDate( modified );
    }

    @Override
    public void write( Writer writer )
            throws IOException {
        try {
            Xml xml = new Xml();
            Collection<Element> elements = createXml( xml, item );
            Element rootElement = null;
            // An empty result, such as an empty list, leaves the root null; a list of two beans
            // gives two elements and is rejected below.
            if( elements.size() == 1 ) {
                rootElement = elements.iterator().next();
            }
            else if( elements.size() > 1 ) {
                throw new RuntimeException( "More than one reply object" );
            }
            
            xml.setRoot( rootElement );
            
            xml.format( writer, XmlStyle.DEFAULT() );
        }
        catch( Exception ex ) {
            // Every failure, including the more-than-one check and any IOException from
            // formatting, leaves write as a RuntimeException.
            throw new RuntimeException( ex );
        }
    }
    
    
    
    static public Collection<Element> createXml( Xml xml, Object item )
            throws IllegalAccessException, InvocationTargetException {
        
        if( item instanceof CanCreateXML ) {
            return ((CanCreateXML) item).createXml( xml.getDocument() );
        }
        else if( item instanceof Iterable ) {
            List<Element> elements = new ArrayList<Element>();
            for( Object entry : (Iterable) item ) {
                // Null and simple values become leaf elements named after their class: the Integer
                // 5 becomes an element "Integer" with text "5", and null becomes an empty "Entry"
                // element.
                if( entry == null || entry instanceof Number || entry instanceof CharSequence
                        || entry instanceof Boolean || entry instanceof Character ) {
                    String text = (entry==null) ? "" : entry.toString();
                    XmlNode simple = xml.create( (entry==null) ? "Entry" : entry.getClass().getSimpleName() );
                    simple.setText( text );
                    elements.add( simple.getElement() );
                }
                else {
                    // Nested results are appended to the same flat list, so [[1, 2], 3] yields
                    // three sibling elements.
                    J.addAll( elements, createXml( xml, entry ) );
                }
            }
            return elements;
        }
        else {
            DynaBean dynaBean = new RemoveTheClassField( getDynaBean( item ) );
            XmlNode node = xml.create( "Entry" );

            toXml.toXml( node, dynaBean );

            return Collections.singleton( node.getElement() );
        }
    }
    
    
    
    /**
     * DynaBeans pass through as they are; any other object is wrapped so its getters appear as
     * bean properties.
     */
    static private DynaBean getDynaBean( Object entry ) {
        if( entry instanceof DynaBean )
            return (DynaBean) entry;
        
        return new WrapDynaBean( entry );
    }
    

}
