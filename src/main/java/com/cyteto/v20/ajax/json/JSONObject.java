/*
 * Stores JSON name/value pairs in insertion order, reads them back through typed getters that
 * convert or throw JSONException, and writes them as compact or indented text, together with
 * JSONArray, Maps, Collections and other JSONEntity values. Parsing runs through the nested
 * Parser, which holds the source text and one shared cursor. The JSONObject and JSONArray
 * constructors read the opening bracket themselves, then hand the same Parser to fill, which
 * recurses through value for nested structures. JSON null is held as the NULL sentinel, never as
 * Java null, because put treats a null value as removal.
 */
package com.cyteto.v20.ajax.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of name/value pairs, kept in insertion order. Values are Boolean,
 * Number, String, JSONObject, JSONArray, other JSONEntity values or NULL.
 */
public class JSONObject implements JSONEntity {


  /**
   * Stands for JSON's null; it equals null and prints as "null".
   */
  public static final Object NULL = new Object() {
    @Override
    public boolean equals( Object o ) {
      // Equal to Java null as well, so NULL.equals(opt(key)) is true both for a stored NULL and
      // for an absent key, and write spots it with value.equals(null).
      return o == null || o == this;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public String toString() {
      return "null";
    }
  };


  /**
   * Keys keep their first-insertion order for iteration and output; putting an existing key again
   * replaces its value but keeps its place.
   */
  private final Map<String, Object> map = new LinkedHashMap<String, Object>();


  public JSONObject() {
  }


  /**
   * Parse a JSON object text; keys and string values may also stand without quotes.
   */
  public JSONObject( String source ) throws JSONException {
    Parser parser = new Parser( source );
    if ( parser.next() != '{' ) {
      throw parser.error( "A JSONObject text must begin with '{'" );
    }
    // Text after the closing brace is not read, so "{a:1} extra" parses as one member.
    parser.fill( this );
  }


  public boolean has( String key ) {
    return map.containsKey( key );
  }


  private Object opt( String key ) {
    // A null key yields null, the same as an absent key, so get reports it as not found.
    return key == null ? null : map.get( key );
  }


  public Object get( String key ) throws JSONException {
    Object value = opt( key );
    // Only absence trips this: a stored JSON null comes back as NULL, not as an error.
    if ( value == null ) {
      throw new JSONException( "JSONObject[" + quote( key ) + "] not found." );
    }
    return value;
  }


  public String getString( String key ) throws JSONException {
    Object value = get( key );
    // Only real String values pass; a number or NULL stored under the key fails instead of being
    // converted.
    if ( value instanceof String ) {
      return (String) value;
    }
    throw new JSONException( "JSONObject[" + quote( key ) + "] not a string." );
  }


  public int getInt( String key ) throws JSONException {
    // Numeric strings count too: "12.7" parses through Double and truncates to 12.
    return toNumber( get( key ), key ).intValue();
  }


  public long getLong( String key ) throws JSONException {
    return toNumber( get( key ), key ).longValue();
  }


  /**
   * The value as a string, or "" if the key is absent or null.
   */
  public String optString( String key ) {
    Object value = opt( key );
    // Absent keys and NULL both give ""; other values use their own toString, so Integer 5 gives
    // "5" and a nested object gives its compact JSON text.
    return NULL.equals( value ) ? "" : value.toString();
  }


  /**
   * True if the key is absent or holds NULL.
   */
  public boolean isNull( String key ) {
    return NULL.equals( opt( key ) );
  }


  public boolean getBoolean( String key ) throws JSONException {
    // Accepts Boolean values and the strings true or false in any letter case, so "TRUE" gives
    // true; anything else, NULL included, fails.
    Boolean value = toBoolean( get( key ) );
    if ( value == null ) {
      throw new JSONException( "JSONObject[" + quote( key ) + "] is not a Boolean." );
    }
    return value;
  }


  public JSONObject getJSONObject( String key ) throws JSONException {
    Object value = get( key );
    if ( value instanceof JSONObject ) {
      return (JSONObject) value;
    }
    throw new JSONException( "JSONObject[" + quote( key ) + "] is not a JSONObject." );
  }


  public JSONArray getJSONArray( String key ) throws JSONException {
    Object value = get( key );
    if ( value instanceof JSONArray ) {
      return (JSONArray) value;
    }
    throw new JSONException( "JSONObject[" + quote( key ) + "] is not a JSONArray." );
  }


  /**
   * Put a key/value pair; a null value removes the key.
   */
  public JSONObject put( String key, Object value ) throws JSONException {
    if ( key == null ) {
      throw new JSONException( "Null key." );
    }
    // Removing on null keeps Java null out of the map; to store JSON null, pass NULL.
    if ( value == null ) {
      map.remove( key );
    }
    else {
      // testValidity rejects NaN and infinite Double or Float values here, so a direct put cannot
      // store them.
      map.put( key, testValidity( value ) );
    }
    return this;
  }


  public Object remove( String key ) {
    // Returns the removed value, or null if the key was absent.
    return map.remove( key );
  }


  public Iterator<String> keys() {
    // The iterator runs over the live key set: removing through it removes the member, while
    // adding or removing keys during iteration may make it throw ConcurrentModificationException.
    return map.keySet().iterator();
  }


  public int length() {
    return map.size();
  }


  /**
   * The keys as an array of strings, or null if the object has none.
   */
  public JSONArray names() {
    if ( map.isEmpty() ) {
      return null;
    }
    JSONArray names = new JSONArray();
    // Keys go straight into the array's list, bypassing its put; keys are never null, so none
    // needs turning into NULL.
    names.list.addAll( map.keySet() );
    return names;
  }


  /**
   * The names of the object's keys, or null if it has none.
   */
  public static String[] getNames( JSONObject json ) {
    return json.length() == 0 ? null : json.map.keySet().toArray( new String[ 0 ] );
  }


  /**
   * The compact JSON text, or null if a value is not valid JSON (such as a non-finite number).
   */
  @Override
  public String toString() {
    try {
      // Indent factor 0 selects the compact form, with no spaces or newlines.
      return toString( 0 );
    }
    catch ( JSONException ex ) {
      return null;
    }
  }


  @Override
  public String toString( int indentFactor ) throws JSONException {
    StringBuilder sb = new StringBuilder();
    write( this, sb, indentFactor, 0 );
    return sb.toString();
  }


  /**
   * Quote a string for JSON, escaping quotes, backslashes, control characters, the line
   * separators JavaScript does not allow in literals, and the slash of "</".
   */
  public static String quote( String string ) {
    // A null string is written as the empty string literal.
    if ( string == null ) {
      return "\"\"";
    }
    StringBuilder sb = new StringBuilder( string.length() + 2 ).append( '"' );
    char previous = 0;
    for ( char c : string.toCharArray() ) {
      switch ( c ) {
        case '"':
        case '\\':
          sb.append( '\\' ).append( c );
          break;
        // Escaped only right after '<', so "</script>" becomes "<\/script>" while other slashes
        // stay bare.
        case '/':
          sb.append( previous == '<' ? "\\/" : "/" );
          break;
        case '\b':
          sb.append( "\\b" );
          break;
        case '\t':
          sb.append( "\\t" );
          break;
        case '\n':
          sb.append( "\\n" );
          break;
        case '\f':
          sb.append( "\\f" );
          break;
        case '\r':
          sb.append( "\\r" );
          break;
        default:
          // Remaining control characters below space, and U+2028 and U+2029, become a backslash-u
          // escape with four lower-case hex digits, so character 1 turns into one ending in 0001.
          if ( c < ' ' || c == '\u2028' || c == '\u2029' ) {
            sb.append( String.format( "\\u%04x", (int) c ) );
          }
          else {
            sb.append( c );
          }
      }
      previous = c;
    }
    return sb.append( '"' ).toString();
  }


  private static Object testValidity( Object value ) throws JSONException {
    // Only Double and Float can hold NaN or infinity, so other Number types pass unchecked.
    if ( ( value instanceof Double || value instanceof Float ) && ! Double.isFinite( ( (Number) value ).doubleValue() ) ) {
      throw new JSONException( "JSON does not allow non-finite numbers." );
    }
    return value;
  }


  private static Number toNumber( Object value, String key ) throws JSONException {
    if ( value instanceof Number ) {
      return (Number) value;
    }
    try {
      if ( value instanceof String ) {
        // A String is parsed as a double, so "3e2" gives 300.0; an unparsable string, or any other
        // type, ends in the error below.
        return Double.valueOf( (String) value );
      }
    }
    catch ( NumberFormatException ex ) {
      // falls through to the error below
    }
    throw new JSONException( "JSONObject[" + quote( key ) + "] is not a number." );
  }


  private static Boolean toBoolean( Object value ) {
    // String.valueOf lets any value whose text is true or false, in any case, count as a Boolean.
    if ( Boolean.TRUE.equals( value ) || "true".equalsIgnoreCase( String.valueOf( value ) ) ) {
      return Boolean.TRUE;
    }
    if ( Boolean.FALSE.equals( value ) || "false".equalsIgnoreCase( String.valueOf( value ) ) ) {
      return Boolean.FALSE;
    }
    return null;
  }


  /**
   * Write a value as JSON text; an indent factor above 0 puts each member on its own line.
   */
  static void write( Object value, StringBuilder sb, int indentFactor, int indent ) throws JSONException {
    if ( value == null || value.equals( null ) ) {
      sb.append( "null" );
    }
    else if ( value instanceof JSONObject || value instanceof Map ) {
      // JSONObject and JSONArray implement JSONEntity, so they must be matched before the
      // JSONEntity branch, whose toString(int) would call back into write without end.
      Map<?, ?> members = value instanceof JSONObject ? ( (JSONObject) value ).map : (Map<?, ?>) value;
      writeAll( members.entrySet(), '{', '}', sb, indentFactor, indent );
    }
    else if ( value instanceof JSONArray || value instanceof Collection ) {
      Collection<?> items = value instanceof JSONArray ? ( (JSONArray) value ).list : (Collection<?>) value;
      writeAll( items, '[', ']', sb, indentFactor, indent );
    }
    else if ( value instanceof JSONString ) {
      // The JSONString text is inserted as produced, unquoted and unchecked.
      sb.append( ( (JSONString) value ).toJSONString() );
    }
    else if ( value instanceof JSONEntity ) {
      // Other entities receive only the indent factor, not the current indent.
      sb.append( ( (JSONEntity) value ).toString( indentFactor ) );
    }
    else if ( value instanceof Boolean ) {
      sb.append( value );
    }
    else if ( value instanceof Number ) {
      String number = testValidity( value ).toString();
      // Drops a trailing ".0", so 1.0 prints as 1; 2.5 and 1.0E10 are unchanged because they do
      // not end in ".0".
      if ( ( value instanceof Double || value instanceof Float ) && number.endsWith( ".0" ) ) {
        number = number.substring( 0, number.length() - 2 );
      }
      sb.append( number );
    }
    else {
      // Any other type, such as an enum or a Character, is written as its quoted toString.
      sb.append( quote( value.toString() ) );
    }
  }


  private static void writeAll( Collection<?> items, char open, char close, StringBuilder sb,
      int indentFactor, int indent ) throws JSONException {
    sb.append( open );
    // Empty before the first item, so commas fall only between items.
    String separator = "";
    for ( Object item : items ) {
      sb.append( separator );
      separator = ",";
      if ( indentFactor > 0 ) {
        // With factor 2 at indent 0, {"a":1} becomes an opening brace, a newline, two spaces, "a":
        // 1, a newline and the closing brace.
        sb.append( '\n' ).append( " ".repeat( indent + indentFactor ) );
      }
      if ( item instanceof Map.Entry ) {
        // A non-String key is written as its quoted text; the entry's value then follows on the
        // same line as its key.
        sb.append( quote( String.valueOf( ( (Map.Entry<?, ?>) item ).getKey() ) ) );
        sb.append( indentFactor > 0 ? ": " : ":" );
        item = ( (Map.Entry<?, ?>) item ).getValue();
      }
      write( item, sb, indentFactor, indent + indentFactor );
    }
    // Empty containers skip the closing newline, so they stay {} or [].
    if ( indentFactor > 0 && ! items.isEmpty() ) {
      sb.append( '\n' ).append( " ".repeat( indent ) );
    }
    sb.append( close );
  }



  /**
   * Reads JSON text: objects, arrays, strings in double or single quotes, numbers, true, false,
   * null, and unquoted words, which are taken as strings.
   */
  static final class Parser {

    private final String text;

    /**
     * Each reading method advances this cursor past what it consumed, and error reports it as the
     * character position.
     */
    private int pos;


    Parser( String text ) {
      // A null source is read as empty text, so the constructors' opening-bracket check fails.
      this.text = text == null ? "" : text;
    }


    /**
     * The next character that is not white space, without consuming it; 0 at the end.
     */
    char peek() {
      // Whitespace is consumed even though the returned character is not, so later code can read
      // text.charAt(pos) directly.
      while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
        pos++;
      }
      return pos < text.length() ? text.charAt( pos ) : 0;
    }


    char next() {
      char c = peek();
      // At the end nothing is consumed, so repeated calls keep returning 0.
      if ( c != 0 ) {
        pos++;
      }
      return c;
    }


    JSONException error( String message ) {
      return new JSONException( message + " at character " + pos );
    }


    Object value() throws JSONException {
      char c = next();
      if ( c == '{' ) {
        return fill( new JSONObject() );
      }
      if ( c == '[' ) {
        return fill( new JSONArray() );
      }
      if ( c == '"' || c == '\'' ) {
        return string( c );
      }
      // Steps back so the character just read becomes the first of an unquoted word or number.
      int start = --pos;
      // Whitespace does not end a word, so {a: b c} yields the value "b c" after trimming.
      while ( pos < text.length() && ",:]}[{\"'".indexOf( text.charAt( pos ) ) < 0 ) {
        pos++;
      }
      String word = text.substring( start, pos ).trim();
      if ( word.isEmpty() ) {
        // A delimiter where a value belongs, as in "[1,]", gives Missing value.
        throw error( c == 0 ? "Unexpected end of text" : "Missing value" );
      }
      return literal( word );
    }


    /**
     * Read the members of an object whose '{' has been read.
     */
    JSONObject fill( JSONObject json ) throws JSONException {
      if ( peek() == '}' ) {
        next();
        return json;
      }
      while ( true ) {
        // Keys are parsed as any value and turned to text, so 1 becomes "1" and an unquoted word
        // is its own key.
        String key = value().toString();
        if ( next() != ':' ) {
          throw error( "Expected a ':' after a key" );
        }
        // value never returns Java null, so put always stores; a repeated key overwrites the
        // earlier value in place, and an infinite number such as 1e999 fails put's validity check.
        json.put( key, value() );
        char c = next();
        if ( c == '}' ) {
          return json;
        }
        if ( c != ',' ) {
          throw error( "Expected a ',' or '}'" );
        }
      }
    }


    /**
     * Read the items of an array whose '[' has been read.
     */
    JSONArray fill( JSONArray json ) throws JSONException {
      if ( peek() == ']' ) {
        next();
        return json;
      }
      while ( true ) {
        json.put( value() );
        char c = next();
        if ( c == ']' ) {
          return json;
        }
        if ( c != ',' ) {
          throw error( "Expected a ',' or ']'" );
        }
      }
    }


    private String string( char quote ) throws JSONException {
      StringBuilder sb = new StringBuilder();
      while ( true ) {
        if ( pos >= text.length() ) {
          throw error( "Unterminated string" );
        }
        char c = text.charAt( pos++ );
        // Only the opening quote character ends the string, so 'say "hi"' reads as say "hi".
        if ( c == quote ) {
          return sb.toString();
        }
        if ( c != '\\' ) {
          sb.append( c );
          continue;
        }
        // A backslash as the last character yields 0, which falls through to Illegal escape.
        c = pos < text.length() ? text.charAt( pos++ ) : 0;
        switch ( c ) {
          case 'b':
            sb.append( '\b' );
            break;
          case 't':
            sb.append( '\t' );
            break;
          case 'n':
            sb.append( '\n' );
            break;
          case 'f':
            sb.append( '\f' );
            break;
          case 'r':
            sb.append( '\r' );
            break;
          case 'u':
            try {
              // Fewer than four characters left, or characters that are not hex digits, raise
              // runtime exceptions, which are reported as Illegal escape.
              sb.append( (char) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
              pos += 4;
            }
            catch ( RuntimeException ex ) {
              throw error( "Illegal escape" );
            }
            break;
          case '"':
          case '\'':
          case '\\':
          case '/':
            sb.append( c );
            break;
          default:
            throw error( "Illegal escape" );
        }
      }
    }


    private static Object literal( String word ) {
      // true, false and null match in any letter case.
      if ( word.equalsIgnoreCase( "true" ) ) {
        return Boolean.TRUE;
      }
      if ( word.equalsIgnoreCase( "false" ) ) {
        return Boolean.FALSE;
      }
      if ( word.equalsIgnoreCase( "null" ) ) {
        return NULL;
      }
      // word is never empty here, because value rejects empty words first.
      char first = word.charAt( 0 );
      if ( ( first >= '0' && first <= '9' ) || first == '-' || first == '.' ) {
        try {
          // Without a dot or exponent, the word must parse as a long: "42" gives Integer 42,
          // "3000000000" gives a Long, and "0x1F" fails and stays a string.
          if ( word.indexOf( '.' ) < 0 && word.indexOf( 'e' ) < 0 && word.indexOf( 'E' ) < 0 ) {
            long number = Long.parseLong( word );
            return number == (int) number ? (Object) Integer.valueOf( (int) number ) : (Object) Long.valueOf( number );
          }
          // Anything with a dot or exponent becomes a Double, so "1e5" is 100000.0 and is written
          // back as 100000.
          return Double.valueOf( word );
        }
        catch ( NumberFormatException ex ) {
          // not a number: the word stays a string
        }
      }
      // Words that do not parse as numbers, such as "12abc" or "NaN", stay strings.
      return word;
    }
  }
}
