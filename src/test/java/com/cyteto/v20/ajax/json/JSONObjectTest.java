/*
 * Checks the JSON classes: lenient parsing, compact and indented writing, put semantics and the
 * rejection of bad input. It also checks JsonUtils setting a document's time field from text.
 */
package com.cyteto.v20.ajax.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class JSONObjectTest {


  @Test
  public void parsesLenientTextAndWritesItBack() throws JSONException {
    JSONObject json = new JSONObject( "{ charsLeft: 12, 'a': [1, 2.5, true, null, \"q\\\"</x\\u0041\"], e: {}, w: two words }" );
    assertEquals( 12, json.getInt( "charsLeft" ) );
    assertEquals( "two words", json.getString( "w" ) );
    // Element 3 is an object, not Java null, since equals is called on it, and it reports itself
    // equal to null.
    assertTrue( json.getJSONArray( "a" ).get( 3 ).equals( null ) );
    assertEquals( "{\"charsLeft\":12,\"a\":[1,2.5,true,null,\"q\\\"<\\/xA\"],\"e\":{},\"w\":\"two words\"}",
        json.toString() );
    assertEquals( "{\n  \"e\": {},\n  \"l\": [\n    1\n  ]\n}",
        new JSONObject( "{\"e\":{},\"l\":[1]}" ).toString( 2 ) );
  }


  @Test
  public void putRemovesOnNullAndPadsArrays() throws JSONException {
    JSONObject json = new JSONObject();
    // Putting null removes x again, 1.0 is written as 1, and a JSONStringValue is written raw,
    // without quotes.
    json.put( "d", 1.0 ).put( "f", new JSONStringValue( "function(){}" ) ).put( "x", "y" ).put( "x", null );
    assertEquals( "{\"d\":1,\"f\":function(){}}", json.toString() );
    JSONArray array = new JSONArray();
    // Putting at index 2 of an empty array fills indexes 0 and 1 with null.
    array.put( 2, "z" );
    assertEquals( "[null,null,\"z\"]", array.toString() );
    assertNull( JSONObject.getNames( new JSONObject() ) );
    assertTrue( new JSONObject().isNull( "missing" ) );
    assertEquals( "", json.optString( "missing" ) );
  }


  @Test
  public void rejectsBadTextWrongTypesAndNonFiniteNumbers() {
    // Each text is malformed: an array instead of an object, a missing value, a missing closing
    // brace, a missing colon and an unterminated string.
    String[] bad = { "[1]", "{a:}", "{a:1", "{a 1}", "{a:'open}" };
    for ( String text : bad ) {
      try {
        new JSONObject( text );
        fail( text );
      }
      catch ( JSONException expected ) {
        // expected
      }
    }
    try {
      new JSONObject( "{n:5}" ).getString( "n" );
      fail();
    }
    catch ( JSONException expected ) {
      // expected
    }
    try {
      new JSONObject().put( "n", Double.NaN );
      fail();
    }
    catch ( JSONException expected ) {
      // expected
    }
  }


  @Test
  public void jsonUtilsSetsATimeField() throws Exception {
    Document document = new Document( (Application) null );
    document.addValue( "Start", new Value( new DateTime(), Value.TIME ), false );
    SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
    // The text carries both date and time but the field is of type TIME, so only the hour and
    // minute are checked, and the type must stay TIME.
    JsonUtils.setValue( "01.02.2020 14:30", "Start", document, format, new SimpleDateFormat( "dd.MM.yyyy" ) );
    assertEquals( "14:30", new SimpleDateFormat( "HH:mm" ).format( document.getValue( "Start" ).dateTimeValue().getTime() ) );
    assertEquals( Value.TIME, document.getValue( "Start" ).getType() );
  }
}
