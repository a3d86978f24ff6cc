/*
 * Models the xsd:extension inside simple content. Callers assign base, the extended type,
 * directly, and each added attribute is written as an xsd:attribute child.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class XsdExtension {

    @XStreamAlias( "base" )
    @XStreamAsAttribute
    public String base;

    @XStreamImplicit
    List<XsdAttribute> attributes = new ArrayList<>();

    public XsdAttribute addAttribute( String name, String type ) {
        XsdAttribute attribute = new XsdAttribute( name, type );
        attributes.add( attribute );
        return attribute;
    }

}
