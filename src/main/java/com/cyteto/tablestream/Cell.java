package com.cyteto.tablestream;

import com.cyteto.commons.datetime.SimpleDate;
import com.cyteto.commons.datetime.SimpleDateTime;
import com.cyteto.commons.datetime.SimpleTime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One value of a row: a string, a list of strings, a date, time or date-time, an integer, a double
 * or a boolean, or null; with an optional caption and string properties. A getter of another type
 * than the cell's returns null.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private String caption;

    private Map<String, String> properties;


    public Cell( String value ) {
        this.value = value;
    }

    public Cell( List<String> list ) {
        this.value = list == null ? null : new SimpleList( list );
    }

    public Cell( SimpleDate value ) {
        this.value = value;
    }

    public Cell( SimpleTime value ) {
        this.value = value;
    }

    public Cell( SimpleDateTime value ) {
        this.value = value;
    }

    public Cell( Integer value ) {
        this.value = value;
    }

    public Cell( Double value ) {
        this.value = value;
    }

    public Cell( Boolean value ) {
        this.value = value;
    }


    /**
     * The value as it is, of any type.
     */
    Object getValue() {
        return value;
    }


    private <T> T get( Class<T> type ) {
        return type.isInstance( value ) ? type.cast( value ) : null;
    }

    public String getString() {
        return get( String.class );
    }

    public SimpleList getList() {
        return get( SimpleList.class );
    }

    public SimpleDate getDate() {
        return get( SimpleDate.class );
    }

    public SimpleTime getTime() {
        return get( SimpleTime.class );
    }

    public SimpleDateTime getDatetime() {
        return get( SimpleDateTime.class );
    }

    public Integer getInt() {
        return get( Integer.class );
    }

    public Double getDouble() {
        return get( Double.class );
    }

    public Boolean getBoolean() {
        return get( Boolean.class );
    }


    public String getCaption() {
        return caption;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }


    public void setProperty( String name, String value ) {
        if( properties == null )
            properties = new HashMap<String, String>();
        properties.put( name, value );
    }

    /**
     * Null if the property is not set.
     */
    public String getProperty( String name ) {
        return properties == null ? null : properties.get( name );
    }


    @Override
    public String toString() {
        return String.valueOf( value );
    }

}
