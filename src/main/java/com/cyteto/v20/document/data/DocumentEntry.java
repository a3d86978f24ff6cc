/*
 * Defines one named field of a document as seen through FieldProperties. The contract covers its
 * value, whether it is a key and whether it is persistent, and a name-to-Value property map with
 * single-property get, set and remove. It also covers settings read from properties: allowed
 * duplicates, allowed document type, circles, URL preference and file extensions.
 */
package com.cyteto.v20.document.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.properties.FieldProperties;

import java.util.Map;
import java.util.Set;

public interface DocumentEntry extends FieldProperties
{

    public boolean getAllowDuplicates();

    public boolean hasAllowedDocumentType();

    public String getAllowedDocumentType();

    public boolean getAllowCircles();

    public boolean getPreferUrl();

    public Set<String> getAllowedExtensions();

    public boolean isKey();

    public boolean isPersistent();

    public Map<String, Value> properties();

    public Value value();

    public void setProperty( String name,
                             Value value );

    public Value getProperty( String name );

    public void removeProperty( String name );

    public String getName();

}
