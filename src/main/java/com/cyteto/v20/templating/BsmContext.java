package com.cyteto.v20.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.context.Context;

/**
 * Context for BSM templating.
 * 
 * Context has following placeholders:
 * <ul>
 * <li>document: Current document</li>
 * <li>field: Name of current document field</li>
 * <li>value: Value of current document field</li>
 * <li>application: Application object</li>
 * <li>document_fieldname: Placeholder to access a field of the document. Must have
 * prefix document_ followed by the name of a field.</li>
 * <li>system_propertyname: Placeholder to access a system property.</li>
 * </ul>
 * 
 */
public class BsmContext implements Context {
  
  
  private Application application;
  private Context parent;
  private Map<String, Object> values = new HashMap<>();
  
  
  public BsmContext() {
    // Default
  }
  
  
  public BsmContext( Document document ) {
    this( document.getApplication(), document, null, null );
  }

  
  public BsmContext( Document document, String field ) {
    this( document.getApplication(), document, field, null );
  }
  
  
  public BsmContext( Document document, String field, Context parent ) {
    this( document.getApplication(), document, field, parent );
  }
  
  
  public BsmContext( Application application, Document document, String field, Context parent ) {
    
    this.parent = parent;
    this.application = application;
    
    // Field
    values.put( "field", field );
    
    // Document
    values.put( "document", document );
    
    // Application
    values.put( "application", application );
    
  }


  public boolean containsKey( Object name ) {
    if ( parent != null && parent.containsKey( name ) ) return true;
    return values.containsKey( name );
  }


  public Object get( String name ) {
    
    Document document = getDocument();
    
    if ( document != null && name.startsWith( "document_" ) ) {

      try {
        Value value = document.getLinkedValue( document, J.after( name, "document_" ), false, false );
        values.put( name, value );
        return value;
      }
      catch ( Exception ex ) {
        application.log( ex );
      }

      return "";

    }
    else if ( name.startsWith( "system_" ) ) {
      String value = System.getProperty( J.after( name, "system_" ) );
      values.put( name, value );
      return value;
    }
    
    if ( parent != null ) {
      Object value = parent.get( name );
      if ( value != null ) return value;
    }
    
    if ( document != null ) values.put( "value", document.get( getField() ) );
    
    return values.get( name );

  }
  
  
  private Document getDocument() {
    return (Document) values.get( "document" );
  }
  
  
  private String getField() {
    return (String) values.get( "field" );
  }


  public Object[] getKeys() {
    return values.keySet().toArray();
  }


  public Object put( String name, Object value ) {
    return values.put( name, value );
  }


  public Object remove( Object name ) {
    return values.remove(name);
  }


}
