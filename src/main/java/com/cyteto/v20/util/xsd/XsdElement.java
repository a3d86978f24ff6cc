/*
 * Models an xsd:element with a name, a type reference, optional occurrence bounds and nested
 * attributes. The bounds stay null until their setters run, so by default XStream writes neither
 * minOccurs nor maxOccurs.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "xsd:element" )
public class XsdElement {

    /**
     * Kept as a string because it may hold "unbounded".
     */
    @XStreamAsAttribute
    private String maxOccurs;
    
    @XStreamAsAttribute
    private Integer minOccurs;

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String type;
    
    @XStreamAsAttribute
    private Boolean nillable;
    
    @XStreamImplicit
    private List<XsdAttribute> attributes;


    public XsdElement( String name, String type ) {
        this.name = name;
        this.type = type;
    }


    public void setMinOccurrence( int minOccurs ) {
        this.minOccurs = minOccurs;
    }


    public void setMaxOccurrence( int maxOccurs ) {
        // -1 means no upper limit: setMaxOccurrence(-1) writes "unbounded", and
        // setMaxOccurrence(3) writes "3".
        this.maxOccurs = maxOccurs == -1 ? "unbounded" : "" + maxOccurs;
    }


    public XsdAttribute addAttribute( String name, String type ) {
        if ( attributes == null ) {
            attributes = new ArrayList<>();
        }
        XsdAttribute attribute = new XsdAttribute( name, type );
        this.attributes.add( attribute );
        return attribute;
    }


}
