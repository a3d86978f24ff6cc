/*
 * Models an xsd:restriction of a base type with enumeration facets. Each addEnum call appends one
 * allowed value and returns it, creating the list on first use.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class XsdRestriction {

    @XStreamAsAttribute
    public String base;


    @XStreamImplicit
    private List<XsdEnumeration> enumerations;


    public XsdRestriction( String base ) {
        this.base = base;
    }


    public XsdEnumeration addEnum( String value ) {
        XsdEnumeration element = new XsdEnumeration( value );

        if ( enumerations == null ) {
            enumerations = new ArrayList<>();
        }
        enumerations.add( element );
        return element;
    }


}
