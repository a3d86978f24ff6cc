package com.cyteto.v20.ajax.json;

/**
 * An instance of this class converts a String to a JSON value of type String.
 *
 *
 */
public class JSONStringValue implements JSONEntity {
  

  /**
   * Emitted verbatim by toString, so the caller must supply text that is already valid JSON,
   * quotes included.
   */
  private String value;
  
  
  public JSONStringValue( String value ) {
    this.value = value;
  }
  
  
  /**
   * Return the entity's JSON representation.
   * 
   * @param indentFactor number of spaces per indentation step
   * @exception JSONException if the value is or contains an invalid number
   * @return JSON representation of the entity
   */
  public String toString( int indentFactor ) throws JSONException {

    return value;
  }

  
  /**
   * Falls back to the raw value if formatting fails, so this never throws.
   */
  public String toString() {
    
    try {
      return toString( 0 );
    }
    catch ( JSONException ex ) {
      return value;
    }
  }
}
