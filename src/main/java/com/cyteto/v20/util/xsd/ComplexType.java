/*
 * Models an xsd:complexType for XStream serialization, with a name, one content container chosen
 * at construction, and optional attributes. The constructor's ComplexKind decides whether an
 * xsd:all, xsd:sequence or xsd:simpleContent child exists. The other two stay null, so XStream
 * writes only the chosen one.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "xsd:complexType" )
public class ComplexType {

    @XStreamAsAttribute
    private String name;

    @XStreamAlias( "xsd:all" )
    private XsdElements all;

    @XStreamAlias( "xsd:sequence" )
    private XsdElements sequence;

    @XStreamAlias( "xsd:simpleContent" )
    private SimpleContent simpleContent;

    @XStreamImplicit
    private List<XsdAttribute> attributes;

    /**
     * A null kind creates no container, so getElements and getSimpleContent both return null.
     */
    public ComplexType( String name, ComplexKind kind ) {
        this.name = name;
        if ( kind == ComplexKind.SEQUENCE ) {
            this.sequence = new XsdElements();
        }
        else if ( kind == ComplexKind.ALL ) {
            this.all = new XsdElements();
        }
        else if ( kind == ComplexKind.SIMPLE ) {
            this.simpleContent = new SimpleContent();
        }
    }
    
    public XsdElements getElements() {
        // Prefers the all container; for a SIMPLE type both lists are null and null is returned.
        return all == null ? sequence : all;
    }

    public XsdAttribute addAttribute( String name, String type ) {
        // The list is created on first use, so a type with no attributes writes none.
        if ( attributes == null ) {
            attributes = new ArrayList<>();
        }
        XsdAttribute attribute = new XsdAttribute( name, type );
        this.attributes.add( attribute );
        return attribute;
    }

    public SimpleContent getSimpleContent() {
        return simpleContent;
    }
}
