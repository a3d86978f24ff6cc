package com.cyteto.v20.ajax.extjs.api;

/**
 * Base class for Ext.API types like Ext.String, Ext.Figure etc. 
 * 
 */
public class ExtScalar implements ExtValue {

  private Object value;

  /**
   * Constructor    
   * @param value the new value
   */
  public ExtScalar( String value ) {
    this.value = value;
  }

  /**
   * Constructor    
   * @param value the new value
   */
  public ExtScalar( int value ) {
    this.value = value;
  }

  /**
   * Constructor    
   * @param value the new value
   */
  public ExtScalar( double value ) {
    this.value = value;
  }

  /**
   * Constructor    
   * @param value the new value
   */
  public ExtScalar( boolean value ) {
    this.value = value;
  }

  /**
   * Creates the object for JSON serialisation, i.e. the Java object 
   * of the wrapped type or "false" if null
   * 
   * @return the object or false for null
   */
  @Override
  public Object createJson( ) {
    if( value == null ) {
      return false;
    }
    return value;
  }

  /**
   * @return the wrapped object.
   */
  public Object getValue() {
    return value;
  }


}
