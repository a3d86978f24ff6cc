package com.cyteto.v20.referencedoc.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reference doc data of one field.
 * 
 * Used on XStream persistency.
 */
@XStreamAlias( "Field" )
public class Field {

    /**
     * The alias names the element in the XStream XML, so renaming it breaks reading of existing
     * files.
     */
    @XStreamAlias( "Tooltip" )
    private String tooltip;

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip( String tooltip ) {
        this.tooltip = tooltip;
    }
}
