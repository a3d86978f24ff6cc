package com.cyteto.v20.ajax.json;

/**
 * An object can implement this interface to convert itself to a string in JSON format.
 *
 */
public interface JSONString extends JSONEntity {
  
  /**
   * The <code>toJSONString</code> function can be used to use any object as a value
   * in JSON values.
   */
  String toJSONString();
}
