package com.cyteto.v20.ajax.json;

/**
 * Something that may be represented as JSON.
 *
 *
 */
public interface JSONEntity {


  /**
   * Return the entity's JSON representation.
   * 
   * @param indentFactor number of spaces per indentation step
   * @exception JSONException if the value is or contains an invalid number
   * @return JSON representation of the entity
   */
  String toString( int indentFactor ) throws JSONException;
}
