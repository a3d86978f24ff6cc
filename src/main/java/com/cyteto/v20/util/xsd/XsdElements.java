/*
 * Holds the children and attributes of a content-model element. The alias on the enclosing field
 * names the element, so this one class serves xsd:all, xsd:sequence and a SimpleType's xsd:union.
 * In the union, memberTypes is set instead of elements.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class XsdElements {

    @XStreamImplicit
    private List<XsdElement> elements;
    
    @XStreamAsAttribute
    public String memberTypes;
    

    @XStreamAsAttribute
    public String base;
    
    
    public XsdElement addElement( String name, String type ) {
        XsdElement element = new XsdElement( name, type );
        addElement( element );
        return element;
    }


    public void addElement( XsdElement element ) {
        if ( elements == null ) {
            elements = new ArrayList<>();
        }
        elements.add( element );
    }

}
