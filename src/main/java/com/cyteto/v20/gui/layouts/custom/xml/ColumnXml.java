/*
 * Carries one list column between a ListColumn and its XStream form, a Column element with
 * attributes and property children. The ListColumn constructor copies a column out for saving, and
 * createColumn rebuilds a ListColumn from parsed values, so each attribute written in one
 * direction is read back in the other. Optional attributes stay null or empty when absent, so
 * createColumn then skips them or applies a fallback.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.Sort;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@XStreamAlias( "Column" )
public class ColumnXml {


    @XStreamAlias( "Name" )
    @XStreamAsAttribute
    private String name;

    @XStreamAlias( "Sort" )
    @XStreamAsAttribute
    private String sort;

    @XStreamAlias( "Properties" )
    @XStreamImplicit
    private List< PropertyXml > properties;

    @XStreamAlias( "Geometry" )
    @XStreamAsAttribute
    private String geometry;

    @XStreamAlias( "ShowSum" )
    @XStreamAsAttribute
    private boolean showSum = false;

    /**
     * Boxed so that an absent Enabled attribute stays null, which isEnabled treats as true.
     */
    @XStreamAlias( "Enabled" )
    @XStreamAsAttribute
    private Boolean enabled = null;

    /**
     * Boxed so that an absent Width attribute is passed on to the column as null rather than 0.
     */
    @XStreamAlias( "Width" )
    @XStreamAsAttribute
    private Integer width = null;


    public ColumnXml() {

        System.out.println( "new ColumnXml();" );
    }


    public ColumnXml( ListColumn column, ListStyle listStyle ) {

        setName( column.getName() );

        setShowSum( column.getShowSum() );

        // Field properties and geometry are written only for an Editable list style. Other styles
        // save only name, sum, enabled, sort and width.
        if ( listStyle == ListStyle.Editable ) {

            if ( column.getFieldProperties() != null ) {

                List< PropertyXml > properties = new ArrayList<>();
                for ( Map.Entry< String, Value > entry : column.getFieldProperties().entrySet() ) {

                    // String concatenation turns each Value into text, and a null entry value
                    // becomes "null".
                    properties.add( new PropertyXml( entry.getKey(), "" + entry.getValue() ) );
                }
                setProperties( properties );
            }

            if ( column.getGeometry() != null ) {

                setGeometry( column.getGeometry().toString() );
            }
        }

        setEnabled( column.isEnabled() );

        // Both UNSORTED and null are left out, so createColumn skips sorting for such a column.
        if ( column.getSorting() != null && column.getSorting() != Sort.UNSORTED ) {

            setSort( column.getSorting().name() );
        }

        setWidth( column.getWidth() );
    }


    public boolean getShowSum() {

        return showSum;
    }


    public void setShowSum( boolean showSum ) {

        this.showSum = showSum;
    }


    public String getGeometry() {

        return geometry;
    }


    public void setGeometry( String geometry ) {

        this.geometry = geometry;
    }


    public String getName() {

        return name;
    }


    public void setName( String name ) {

        this.name = name;
    }


    public String getSort() {

        return sort;
    }


    public void setSort( String sort ) {

        this.sort = sort;
    }


    public List< PropertyXml > getProperties() {

        return properties;
    }


    public void setProperties( List< PropertyXml > properties ) {

        this.properties = properties;
    }


    public ListColumn createColumn() {

        ListColumn column = new ListColumn();
        column.setName( getName() );

        if ( J.notEmpty( sort ) ) {

            try {
                // Sort.valueOf needs the exact constant name, as the saving constructor writes it
                // with name(). Any other text goes to BSM.fatal with Sort's error message, and
                // sorting is not set.
                Sort sorting = Sort.valueOf( sort );
                column.setSorting( sorting );
            }
            catch( Exception ex ) {

                BSM.fatal( ex, Sort.errorMessage( sort ) );
            }
        }

        if ( J.notEmpty( geometry ) ) {

            try {
                // The Geometry constructor parses the text; on failure the exception goes to
                // BSM.fatal with Geometry's message, and no geometry is set.
                column.setGeometry( new Geometry( geometry ) );
            }
            catch( Exception ex ) {

                BSM.fatal( ex, Geometry.errorMessage( geometry ) );
            }
        }

        column.setShowSum( showSum );
        column.setEnabled( isEnabled() );
        column.setWidth( width );

        // Each PropertyXml is passed on by name and raw string value; nothing is set when the
        // element had no properties.
        if ( J.notNull( properties ) ) {

            for ( PropertyXml property : properties ) {

                column.setFieldProperty( property.getName(), property.getValue() );
            }
        }

        return column;
    }


    public void setEnabled( boolean enabled ) {

        this.enabled = enabled;
    }


    public boolean isEnabled() {

        // null and true both give true; only an explicit false disables the column.
        return enabled == null ? true : enabled;
    }


    public Integer getWidth() {

        return width;
    }


    public void setWidth( Integer width ) {

        this.width = width;
    }
}
