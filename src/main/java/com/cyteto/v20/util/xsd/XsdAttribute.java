/*
 * Models one xsd:attribute whose name and type are written as XML attributes; complex types,
 * elements and extensions create it.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "xsd:attribute" )
public class XsdAttribute {

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String type;

    public XsdAttribute( String name, String type ) {
        this.name = name;
        this.type = type;
    }

}
