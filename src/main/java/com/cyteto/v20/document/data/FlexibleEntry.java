/*
 * Holds one document field on its own, with its name, its key and persistent flags, its own Value
 * and an optional property map, and can be serialized. The copy constructor builds a field for a
 * duplicate document. When asked, it keeps a changed value from the original entry. Otherwise it
 * uses the copy mode, the key flag, the persistent flag and the CopyToDuplicate property to decide
 * whether to copy the source value or start with an empty value of the same type. The setting
 * getters read named properties and fall back to defaults when the map or the property is absent.
 */
package com.cyteto.v20.document.data;

import com.cyteto.v20.document.DocumentData;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class FlexibleEntry implements DocumentEntry, Serializable
{

    private static final long serialVersionUID = 1L;

    private Value value;

    private boolean isKey;

    /**
     * Defaults to true, but both constructors overwrite it.
     */
    private boolean isPersistent = true;

    /**
     * Stays null until a non-null map is given or setProperty is first called, and every reader
     * checks for null.
     */
    private Map<String, Value> properties;

    private String name;

    /**
     * The property map is copied into a new HashMap, so the Value objects in it are shared. The
     * value is passed through new Value(...). A null map leaves the properties null.
     */
    public FlexibleEntry( String name, boolean isKey, boolean isPersistent,
                          Value value, Map<String,Value> properties )
    {
        this.name = name;

        this.isKey = isKey;
        this.isPersistent = isPersistent;

        setValue( value );
        setProperties( properties );
    }

    /**
     * Create a duplicate of an original entry. The source entry may be from
     * another document.
     */
    public FlexibleEntry( DocumentEntry source,
                          DocumentEntry original,
                          byte copyMode,
                          boolean overwriteChangedValues )
    {
        name = source.getName();
        isKey = source.isKey();
        isPersistent = source.isPersistent();
        setProperties( source.properties() );

        Value newValue = source.value();

        // When overwriteChangedValues is false and the original entry's value has changed, that
        // value is kept and marked changed. value() is then non-null, so the copy-mode block below
        // is skipped entirely. In this case the original must have a non-null value.
        if ( !overwriteChangedValues && original != null )
        {
            Value originalValue = original.value();
            if ( originalValue.hasChanged() )
            {
                setValue( originalValue );
                value().setChanged();
            }
        }

        // We only have to create a value if we do not have set a placeholder
        // just before.
        if ( value() == null )
        {
            // Stays true for any copy mode not matched below, so such modes copy the source value.
            boolean copyToDuplicate = true;

            // Determine whether the source value should be copied to the new
            // document or not.
            if ( copyMode == DocumentData.COPY_NONE )
            {
                copyToDuplicate = false;
            }
            else if ( copyMode == DocumentData.COPY_KEYS )
            {
                // Only key fields carry their value over; the rest get an empty value further
                // down.
                copyToDuplicate = isKey();
            }
            else if ( copyMode == DocumentData.COPY_ALL
                                    || copyMode == DocumentData.COPY_ALL_PERSISTENT )
            {
                copyToDuplicate = true;
            }
            else if ( copyMode == DocumentData.COPY_DEFAULT
                        || copyMode == DocumentData.COPY_DEFAULT_PERSISTENT )
            {
                // Type 7 values are not copied by default
                if ( newValue.getType() == Value.COLLECTION ) copyToDuplicate = false;

                // An explicit CopyToDuplicate property overrides the default, collections
                // included, so a collection field with CopyToDuplicate true is still copied.
                Value copyToDuplicateValue = source.getProperty( "CopyToDuplicate" );
                if ( copyToDuplicateValue != null )
                    copyToDuplicate = copyToDuplicateValue.booleanValue();
            }

            boolean copyOnlyPersistent = false;
            // This local shadows the field of the same name. It stays true unless a
            // persistent-only mode is active, so the persistence check only bites in those two
            // modes.
            boolean isPersistent = true;

            if ( copyMode == DocumentData.COPY_ALL_PERSISTENT
                 || copyMode == DocumentData.COPY_DEFAULT_PERSISTENT )
            {
                copyOnlyPersistent = true;
                isPersistent = source.isPersistent();
            }


            // Example: COPY_DEFAULT_PERSISTENT on a non-persistent source that is not a collection
            // leaves copyToDuplicate true but isPersistent false, so this branch still sets an
            // empty value of the source's type.
            if ( !copyToDuplicate
                 || ( !isPersistent && copyOnlyPersistent ) )
            {
                // Use empty value with the type of the source value.
                value( newValue.getType() );
            }
            else
            {
                // For ordinary fields we set the source value
                setValue( newValue );
                // The copy's changed flag is set explicitly to match the source value's flag.
                if ( newValue.hasChanged() )
                    value().setChanged();
                else
                    value().setUnchanged();
            }
        }

    }

    /**
     * @inheritDoc
     */
    public boolean getAllowDuplicates()
    {
        // An absent map or property means duplicates are not allowed.
        Value property = properties == null ? null : properties.get( "AllowDuplicates" );
        return property != null ? property.booleanValue() : false;
    }

    /**
     * @inheritDoc
     */
    public boolean hasAllowedDocumentType()
    {
        return getAllowedDocumentType() != null;
    }

    /**
     * @inheritDoc
     */
    public String getAllowedDocumentType()
    {
        // Without an AllowedDocumentType property this returns DEFAULT_ALLOWED_DOCUMENT_TYPE, so
        // hasAllowedDocumentType then depends on whether that default is null.
        Value property = properties == null ? null : properties.get( "AllowedDocumentType" );
        return property != null ? property.stringValue() : DEFAULT_ALLOWED_DOCUMENT_TYPE;
    }

    /**
     * @inheritDoc
     */
    public boolean getAllowCircles()
    {
        Value property = properties == null ? null : properties.get( "AllowCircles" );
        return property != null ? property.booleanValue() : false;
    }

    /**
     * @inheritDoc
     */
    public boolean getPreferUrl()
    {
        // The URL preference is read from the ShowLoadButton property and defaults to false.
        Value property = properties == null ? null : properties.get( "ShowLoadButton" );
        return property != null ? property.booleanValue() : false;
    }

    /**
     * @inheritDoc
     */
    public Set<String> getAllowedExtensions()
    {
        // Without an AllowedExtensions property, the returned set is the shared default object
        // itself.
        Set<String> extensions = DEFAULT_ALLOWED_EXTENSIONS;

        Value property = properties == null ? null : properties.get( "AllowedExtensions" );
        if ( property != null )
        {
            // The property text is split on spaces, commas and semicolons, and the tokens are
            // handed to CollectionUtils.add. For example, "png, jpg;gif" yields png, jpg and gif,
            // which a TreeSet orders as gif, jpg, png.
            extensions = new TreeSet<String>();
            CollectionUtils.add( extensions, new StringTokenizer( property.stringValue(), " ,;" ) );
        }

        return extensions;
    }

    public String toString()
    {
        return name + "=" + value +
                    " (IsKey=" + isKey +
                    ", IsPersistent=" + isPersistent +
                    ", Properties: " + properties +
                ")";

    }

    public boolean isKey()
    {
        return isKey;
    }

    public boolean isPersistent()
    {
        return isPersistent;
    }

    private void setProperties( Map<String,Value> originalProperties )
    {
        // A null source leaves the current map as it is. Otherwise a shallow copy is taken, so
        // later changes to the source map are not seen, though the Value objects are shared.
        if ( originalProperties != null )
            properties = new HashMap( originalProperties );
    }

    public Map<String,Value> properties()
    {
        return properties;
    }

    private void setValue( Value value )
    {
        // Every assignment goes through the Value constructor, so this entry never stores the
        // caller's Value object.
        this.value = new Value( value );
    }

    public Value value()
    {
        return value;
    }

    public void value( byte type )
    {
        // Replaces the value with a new Value built from a type alone; the copy constructor uses
        // this for its empty placeholder.
        value = new Value( type );
    }

    public void setProperty( String name, Value value )
    {
        // The map is created lazily, so entries without properties keep it null.
        if ( properties == null )
            properties = new HashMap();

        properties.put( name, value );
    }

    public Value getProperty( String name )
    {
        if ( properties != null )
            return properties.get( name );

        return null;
    }

    public void removeProperty( String name )
    {
        if ( properties != null )
            properties.remove( name );
    }

    public String getName()
    {
        return name;
    }

}
