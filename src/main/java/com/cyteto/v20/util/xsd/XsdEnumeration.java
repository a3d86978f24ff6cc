/*
 * Models one xsd:enumeration facet; its value attribute gives one allowed literal.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "xsd:enumeration" )
public class XsdEnumeration {

    @XStreamAsAttribute
    private String value;

    public XsdEnumeration( String value ) {
        this.value = value;
    }

}
