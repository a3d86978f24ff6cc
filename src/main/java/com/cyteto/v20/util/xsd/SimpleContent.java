/*
 * Wraps the xsd:extension child of a simple-content complex type; the extension exists from
 * construction.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class SimpleContent {

    @XStreamAlias( "xsd:extension" )
    public XsdExtension extension = new XsdExtension();
    
    
}
