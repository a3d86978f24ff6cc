/*
 * Maps one Property element, with Name and Value attributes, through XStream annotations. Both are
 * plain strings kept exactly as given.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One field property of a list column, its value in string form.
 */
@XStreamAlias( "Property" )
public class PropertyXml {
    
    
    /**
     * Written as an attribute of the Property element rather than as a child element, like Value
     * below.
     */
    @XStreamAlias( "Name" )
    @XStreamAsAttribute
    private String name;
    
    
    @XStreamAlias( "Value" )
    @XStreamAsAttribute
    private String value;
    
    
    public PropertyXml( String name, String value ) {
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }
    
    
}
