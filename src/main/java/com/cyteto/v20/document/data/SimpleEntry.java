/*
 * Presents one field of a SimpleDocumentData as a DocumentEntry, identified either by its name or
 * by its position in that data. The value is fetched once in the constructor and held. Everything
 * else, such as flags, properties and field settings, is asked of the data on each call. Whichever
 * of name or index was not given is looked up from the other on first use and then cached, so a
 * later move or rename in the data is not seen.
 */
package com.cyteto.v20.document.data;

import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.SimpleDocumentData;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.properties.FieldProperties;

import java.util.Map;
import java.util.Set;

/**
 * A DocumentEntry implementation that keeps a reference to a
 * SimpleDocumentData and delegates most queries to it.
 */
public class SimpleEntry implements DocumentEntry
{

    private SimpleDocumentData data;

    private String name;

    /**
     * Boxed so that null can mark an index not yet looked up.
     */
    private Integer index;

    /**
     * Fetched once at construction and never re-read from the data.
     */
    private Value value;

    public SimpleEntry( SimpleDocumentData data, String name )
        throws EarlyLoadException
    {
        this.data = data;
        this.name = name;
        value = data.getS( name );
    }

    public SimpleEntry( SimpleDocumentData data, int index )
        throws EarlyLoadException
    {
        this.data = data;
        this.index = index;
        value = data.getI( index );
    }

    /**
     * @inheritDoc
     */
    public boolean getAllowCircles()
    {
        return getFieldProperties().getAllowCircles();
    }

    /**
     * @inheritDoc
     */
    public boolean getAllowDuplicates()
    {
        return getFieldProperties().getAllowDuplicates();
    }

    /**
     * @inheritDoc
     */
    public String getAllowedDocumentType()
    {
        return getFieldProperties().getAllowedDocumentType();
    }

    /**
     * @inheritDoc
     */
    public Set<String> getAllowedExtensions()
    {
        return getFieldProperties().getAllowedExtensions();
    }

    public String getName()
    {
        // Only entries built from an index start without a name; the name is resolved from the
        // data once and kept.
        if ( name == null )
            name = data.getName( index );
        return name;
    }

    /**
     * @inheritDoc
     */
    public boolean getPreferUrl()
    {
        return getFieldProperties().getPreferUrl();
    }

    public Value getProperty( String name )
    {
        // Property reads go through the field name, while setProperty and removeProperty go
        // through the index.
        return data.getProperty( getName(), name );
    }

    /**
     * @inheritDoc
     */
    public boolean hasAllowedDocumentType()
    {
        return getFieldProperties().hasAllowedDocumentType();
    }

    public boolean isKey()
    {
        return data.isIKey( getIndex() );
    }

    public boolean isPersistent()
    {
        return data.isPersistent( getIndex() );
    }

    public Map<String, Value> properties()
    {
        return data.getIProperties( getIndex() );
    }

    public void removeProperty( String name )
    {
        data.removeProperty( getIndex(), name );
    }

    public void setProperty( String name, Value value )
    {
        data.setIProperty( getIndex(), name, value );
    }

    public Value value()
    {
        return value;
    }

    private int getIndex()
    {
        // Entries built from a name resolve their position here once, and every index-based call
        // relies on it.
        if ( index == null )
            index = new Integer( data.getIndex( name ) );
        return index;
    }

    private FieldProperties getFieldProperties()
    {
        return data.getFieldProperties( getIndex() );
    }

}
