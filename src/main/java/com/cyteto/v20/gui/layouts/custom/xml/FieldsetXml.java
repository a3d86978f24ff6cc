/*
 * Maps a Fieldset element with Name, Tab and Condition attributes onto plain fields. The name is
 * fixed at construction; only tab and condition have setters.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "Fieldset" )
public class FieldsetXml {

    @XStreamAsAttribute
    @XStreamAlias( "Name" )
    private String name;

    @XStreamAsAttribute
    @XStreamAlias( "Tab" )
    private String tab;

    @XStreamAsAttribute
    @XStreamAlias( "Condition" )
    private String condition;


    /**
     * Tab and condition stay null until set here or filled from XML.
     */
    public FieldsetXml( String name ) {

        this.name = name;
    }


    public String getName() {

        return name;
    }


    public String getTab() {

        return tab;
    }


    public void setTab( String tab ) {

        this.tab = tab;
    }

    public String getCondition() {

        return condition;
    }


    public void setCondition( String condition ) {

        this.condition = condition;
    }
}
