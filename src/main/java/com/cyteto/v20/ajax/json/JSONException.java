package com.cyteto.v20.ajax.json;

/**
 * Thrown when JSON text cannot be parsed, or a value is missing or of the wrong type.
 */
public class JSONException extends Exception {


  public JSONException( String message ) {
    super( message );
  }
}
