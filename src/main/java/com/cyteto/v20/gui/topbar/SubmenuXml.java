/*
 * Maps an XML Submenu element, whose Name attribute XStream reads, to an object that exposes it
 * through getName.
 */
package com.cyteto.v20.gui.topbar;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "Submenu" )
public class SubmenuXml {


    @XStreamAlias( "Name" )
    @XStreamAsAttribute
    private String name;



    public String getName() {
        return name;
    }


}
