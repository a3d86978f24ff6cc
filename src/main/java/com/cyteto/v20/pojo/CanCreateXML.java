package com.cyteto.v20.pojo;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implemented by objects that produce XML elements; returning null means the object is left out
 * entirely.
 */
public interface CanCreateXML {


    /**
     * Create this POJO's XML representation. A collection of elements may be returned. To build
     * an XML tree, append the returned elements in order to the parent element.
     * 
     * @param ownerDocument where to attach elements (needed for createElement)
     * @return the elements, or null, if this POJO is decided to not at all be included in the XML representation
     */
    Collection<Element> createXml( Document ownerDocument );

    
}
