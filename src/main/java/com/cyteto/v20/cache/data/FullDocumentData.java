/*
 * Caches a document field by field, keyed by name, together with which fields are keys, the
 * document's own properties and each field's properties, all stored as strings. storeValuesInCache
 * fills these maps, either all afresh or, given changed fields, only for those names in place.
 * copyValuesToDocument replays them onto a document, also repairing each field's key flag to match
 * the cached one.
 */
package com.cyteto.v20.cache.data;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of DocumentData that caches all document field 
 * properties as well.
 */
public class FullDocumentData extends AbstractDocumentData {
  
  /**
   * Field name to a copied Value; keys holds names of key fields, properties maps field name to
   * its property strings.
   */
  private Map<String,Value> data;
  private Set<String> keys;
  private Map<String,String> documentProperties;
  private Map<String,Map<String,String>> properties;

  public FullDocumentData(boolean exists) {
    super(exists);
  }

  @Override
  public void copyValuesToDocument(Document document) {
    
    // Set document properties
    if( J.notEmpty(documentProperties) ) {
      for( Map.Entry<String, String> propertyEntry : documentProperties.entrySet() ) {
        String propertyName = propertyEntry.getKey();
        String propertyValue = propertyEntry.getValue();
        document.setProperty(propertyName, propertyValue);
      }
    }
    

    // Set the actual values and set field properties
    for( Map.Entry<String,Value> entry : data.entrySet() ) {
      
      String name = entry.getKey();
      Value value = createCopy(entry.getValue());
      
      boolean isKey = keys.contains(name);
      boolean documentIsKey = document.has(name) && document.isKey(name);
      // A field whose key flag differs, or that the document lacks, is removed and added again,
      // because set alone keeps the document's existing flag.
      if( documentIsKey != isKey ) {
        // Delete value and add again with the cached key flag
        if( document.has(name) ) {
          document.removeField(name);
        }
        document.addValue(name, value, isKey);
      }
      else {
        // Just set value
        document.set(name, value);
      }
      
      // Set value properties
      Map<String,String> fieldProperties = properties.get(name);
      if( J.notEmpty(fieldProperties) ) {
        for( Map.Entry<String,String> propertyEntry : fieldProperties.entrySet() ) {
          String propertyName = propertyEntry.getKey();
          String propertyValue = propertyEntry.getValue();
          document.setProperty(name, propertyName, propertyValue);
        }
      }
    }
  }

  @Override
  public void storeValuesInCache(Document document, Set<String> changedFields) {

    // Store all document properties
    // (Document properties are not included in changed fields)
    documentProperties = new HashMap<String,String>();
    for( Map.Entry<String,Value> entry : document.getProperties().entrySet() ) {
      // String concatenation turns a null property value into the text null rather than skipping
      // it.
      documentProperties.put(entry.getKey(), "" + entry.getValue());
    }
    
    // Without changed fields all maps start empty; with them the existing maps are updated and
    // other fields keep their cached values.
    if( changedFields == null ) {
      data = new HashMap<String,Value>();
      keys = new HashSet<String>();
      properties = new HashMap<String,Map<String,String>>();
    }
    
    // Copy all actual values
    for( Iterator<String> i = document.getNames(); i.hasNext(); ) {
      
      String name = i.next();
      Value value = document.get(name);
      if( changedFields==null || changedFields.contains(name) ) {
        
        // Copy value
        data.put(name, createCopy(value));
        
        // Copy properties of field
        Map<String,Value> fieldProperties = document.getProperties(name);
        if( J.notEmpty(fieldProperties) ) {
          Map<String,String> cachedProperties = new HashMap<String,String>();
          properties.put(name, cachedProperties);
          for( Map.Entry<String,Value> entry : fieldProperties.entrySet() ) {
            Value propertyValue = entry.getValue();
            // Property values that J.notNull rejects are left out of the cached map.
            if( J.notNull(propertyValue) ) {
              cachedProperties.put(entry.getKey(), propertyValue.stringValue());
            }
          }
        }
      }
      
      // Key flags are gathered for every field, not only changed ones, so the key set stays
      // complete after a partial update.
      if( document.isKey(name) ) {
        keys.add(name);
      }
    }
    
    IndividualAccessRights documentAccess = document.getAccessRights();
    this.accessRights = documentAccess == null ? null : new IndividualAccessRights(documentAccess);
    
    this.primaryKey = document.getPrimaryKey();
    
  }
}
