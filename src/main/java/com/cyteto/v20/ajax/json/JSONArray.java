package com.cyteto.v20.ajax.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered sequence of values, with the same value types as JSONObject.
 */
public class JSONArray implements JSONEntity {


  final List<Object> list = new ArrayList<Object>();


  public JSONArray() {
  }


  /**
   * Parse a JSON array text.
   */
  public JSONArray( String source ) throws JSONException {
    JSONObject.Parser parser = new JSONObject.Parser( source );
    if ( parser.next() != '[' ) {
      throw parser.error( "A JSONArray text must begin with '['" );
    }
    parser.fill( this );
  }


  public int length() {
    return list.size();
  }


  public Object get( int index ) throws JSONException {
    if ( index < 0 || index >= list.size() ) {
      throw new JSONException( "JSONArray[" + index + "] not found." );
    }
    return list.get( index );
  }


  public String getString( int index ) throws JSONException {
    Object value = get( index );
    if ( value instanceof String ) {
      return (String) value;
    }
    throw new JSONException( "JSONArray[" + index + "] not a string." );
  }


  public JSONObject getJSONObject( int index ) throws JSONException {
    Object value = get( index );
    if ( value instanceof JSONObject ) {
      return (JSONObject) value;
    }
    throw new JSONException( "JSONArray[" + index + "] is not a JSONObject." );
  }


  /**
   * Append a value; null is stored as JSONObject.NULL.
   */
  public JSONArray put( Object value ) {
    list.add( value == null ? JSONObject.NULL : value );
    return this;
  }


  /**
   * Set the value at an index; an index past the end pads the array with JSONObject.NULL.
   */
  public JSONArray put( int index, Object value ) throws JSONException {
    if ( index < 0 ) {
      throw new JSONException( "JSONArray[" + index + "] not found." );
    }
    while ( list.size() <= index ) {
      list.add( JSONObject.NULL );
    }
    list.set( index, value == null ? JSONObject.NULL : value );
    return this;
  }


  /**
   * The compact JSON text, or null if a value is not valid JSON (such as a non-finite number).
   */
  @Override
  public String toString() {
    try {
      return toString( 0 );
    }
    catch ( JSONException ex ) {
      return null;
    }
  }


  @Override
  public String toString( int indentFactor ) throws JSONException {
    StringBuilder sb = new StringBuilder();
    JSONObject.write( this, sb, indentFactor, 0 );
    return sb.toString();
  }
}
