package com.cyteto.v20.ajax.json;

import java.io.StringWriter;

/**
 * The <code>JSONStringer</code> class provides a quick and convenient way of
 * producing JSON text. The texts produced strictly conform to JSON syntax
 * rules. No whitespace is added, so the results are ready for transmission or
 * storage. Each instance of <code>JSONStringer</code> can produce one JSON text.
 * 
 * <dl>
 * <dt>A <code>JSONStringer</code> instance provides a <code>value</code>
 * method for appending values to the
 * text, and a <code>key</code>
 * method for adding keys before values in objects. There are <code>array</code>
 * and <code>endArray</code> methods that make and bound array values, and
 * <code>object</code> and <code>endObject</code> methods which make and bound
 * object values. All of these methods return the JSONStringer instance,
 * permitting cascade style. For example,</dt>
 * 
 * <dd>myString = new JSONStringer()<br>
 * &nbsp;&nbsp;&nbsp;.object()<br>
 * &nbsp;&nbsp;&nbsp;.key("JSON")<br>
 * &nbsp;&nbsp;&nbsp;.value("Hello, World!")<br>
 * &nbsp;&nbsp;&nbsp;.endObject()<br>
 * &nbsp;&nbsp;&nbsp;.toString();<br>
 * which produces the string<br>
 * {"JSON":"Hello, World!"}</dd>
 * </dl>
 * The first method called must be <code>array</code>
 * or <code>object</code>; there are no methods
 * for adding nonenclosed values. All string values are JSON-quoted.
 * Only the <code>value</code> method accepts
 * values of type JSONEntity, boolean, or Number.
 * 
 * <p>
 * If a method is called in an inappropriate context, a JSONException will be
 * thrown.
 * 
 * <p>
 * Values must be JSONEntity, Integer, Long, JSONArray, JSONObject, Boolean, or
 * String, including null. Byte, Short, Float, Double and BigDecimal values are
 * converted to Long or
 * Double. NaNs and infinities are not permitted.
 * 
 * <p>
 * JSONStringer instances are not
 * synchronized. This class is intended for use with a modest amount of output
 * text.
 * 
 * <p>
 * See http://www.json.org/js.html for a description of JSON.
 * 
 * 
 */
public class JSONStringer extends JSONWriter {


  /**
   * Make a fresh JSONStringer. It can be used to build one JSON text.
   */
  public JSONStringer() {
    // The text accumulates in this in-memory writer; toString reads it back once the outermost
    // array or object is closed.
    super( new StringWriter() );
  }


  /**
   * Return the JSON text. This method is used to obtain the product of the
   * JSONStringer
   * instance. It will return <code>null</code> if there was a problem in the
   * construction of the JSON text (such as the calls to array were not properly
   * balanced with calls to
   * endArray).
   * 
   * @return The JSON text.
   */
  @Override
  public String toString() {
    // Mode 'd' is reached only after the outermost array or object is closed; any other state
    // returns null instead of a partial text.
    return this.mode == 'd' ? this.writer.toString() : null;
  }
}
