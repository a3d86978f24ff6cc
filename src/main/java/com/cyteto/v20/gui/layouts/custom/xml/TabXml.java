/*
 * Represents one tab of a stored layout: its name, an optional display condition, and its rows as
 * text, one line per row, in the format LayoutXml writes and parses.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringList;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "Tab" )
public class TabXml {
    
    
    @XStreamAsAttribute
    @XStreamAlias( "Name" )
    private String name;
    
    
    /**
     * Passed to the layout as the tab's condition when it is not null.
     */
    @XStreamAsAttribute
    @XStreamAlias( "Condition" )
    private String condition;
    
    
    // not persisted as attribute since it could be too long
    @XStreamAlias( "Rows" )
    private String rows;
    
    
    public TabXml( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public void setName( String name ) {
        this.name = name;
    }
    
    
    public String getRows() {
        return rows;
    }


    /**
     * The text is reformatted on every set; getRows returns it exactly as stored.
     */
    public void setRows( String rows ) {
        this.rows = beautify( rows );
    }

    
    public String getCondition() {
        return condition;
    }


    public void setCondition( String condition ) {
        this.condition = condition;
    }


    /**
     * Puts each row on its own line indented eight spaces and ends with a line indented six, so
     * the Rows element reads well in the file; 'A\nB' becomes '\n        A\n        B\n      '.
     * LayoutXml trims each line when parsing, so this indentation carries no meaning.
     */
    private static String beautify( String rows ) {
        StringList result = new StringList( "\n        " );
        result.add( "" );
        for ( String token : J.tokenize( rows, "\n" ) ) {
            result.add( token );
        }
        return result.toString() + "\n      ";
    }
    
    
}
