/*
 * Holds one list-view column: its field name, sort direction, sum flag, layout geometry, optional
 * width, enabled flag and field properties. The static parser turns one config entry such as "Date
 * DESC" or "Amount SUM" into a column, and toString writes the name and sort back in the same
 * space-separated form.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ListColumn {

    /**
     * Starts as UNSORTED so toString, which calls format on it, has a value when no sort was
     * parsed.
     */
    private Sort sorting = Sort.UNSORTED;
    private String name;
    private Geometry geometry;
    private boolean showSum = false;
    /**
     * Stays null until the first setFieldProperty call, so getFieldProperties returns null for a
     * column without properties.
     */
    private Map <String, Value> fieldProperties;
    private boolean enabled = true;
    private Integer width;

    
    /**
     * The trimmed entry is split at the first space: the part before is the name, and the rest is
     * either the literal SUM, which sets showSum and leaves sorting UNSORTED, or a name passed to
     * Sort.parse. E.g. "Total SUM" gives column Total with a sum, and "Date ASC" gives Date sorted
     * ascending.
     */
    public static ListColumn parse_ColumnConfigEntry( String column ) {
        
        ListColumn listColumn = new ListColumn();
        
        column = column.trim();
        listColumn.setName( StringUtils.beforeFirst( column, " " ) );
        String sortingString = StringUtils.afterFirst( column, " " );
        if ( J.notEmpty( sortingString ) ) {
            if ( J.equal( sortingString, "SUM" ) ) {
                listColumn.setShowSum( true );
            } else {
                listColumn.setSorting( Sort.parse( sortingString ) );
            }
        }

        return listColumn;
    }


    public String getName() {
    
        return name;
    }


    public void setName( String name ) {
    
        this.name = name;
    }


    public Sort getSorting() {
    
        return sorting;
    }


    public void setSorting( Sort sorting ) {
    
        this.sorting = sorting;
    }


    @Override
    public String toString() {

        // UNSORTED formats as an empty string, so only the name remains, e.g. "Date" plus " DESC"
        // gives "Date DESC" while an unsorted column gives "Date".
        return (name + sorting.format( " " )).trim();
    }


    public Geometry getGeometry() {
    
        return geometry;
    }


    public void setGeometry( Geometry geometry ) {
    
        this.geometry = geometry;
    }


    public boolean getShowSum() {
    
        return showSum;
    }


    public void setShowSum( boolean showSum ) {
    
        this.showSum = showSum;
    }

    
    public void setFieldProperty( String name, String value ) {
        setFieldProperty( name, new Value( value ) );
    }
    
    
    public void setFieldProperty( String name, Value value ) {
        if ( fieldProperties == null ) {
            fieldProperties = new HashMap<String, Value>();
        }
        fieldProperties.put( name, value );
    }
    
    
    public Map<String, Value> getFieldProperties() {
        return fieldProperties;
    }


    public void setEnabled( boolean enabled ) {
    
        this.enabled = enabled;
    }


    public boolean isEnabled() {
    
        return enabled;
    }


    public Integer getWidth() {
    
        return width;
    }


    public void setWidth( Integer width ) {
    
        this.width = width;
    }

}
