/*
 * Parses a JSON text by passing it to the JSONObject string constructor.
 */
package com.cyteto.v20.ajax.json;

public class JSONParser {


  public static JSONObject parse( String dataString ) throws JSONException {

    return new JSONObject( dataString );
  }
}
