package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data structure for representing primary keys
 * in an encoded form.
 */
public class PrimaryKeyFormat implements Iterable<String> {


  private String formatted;
  /**
   * Holds null when there are no keys, a single String for one key, and a List of String for two
   * or more.
   */
  private Object keys;


  private PrimaryKeyFormat() {}


  /**
   * Constructor
   * @param document
   */
  public PrimaryKeyFormat( Document document ) {
    this( new DocumentLink( document ) );
  }


  public PrimaryKeyFormat( DocumentLink documentLink ) {

    int keyCount = documentLink.getKeyCount();
    for ( int i=0; i<keyCount; ++i ) {
      // keys are stored decoded; format() encodes them
      add( documentLink.getKey( i ) );
    }
  }


  private void add( String key ) {

    // Null keys are stored as empty strings, so a round trip through format and parse gives "" and
    // not null.
    if ( key == null ) {
      key = "";
    }

    if ( keys == null ) {
      keys = key;
    } else if ( keys instanceof List ) {
      ((List<String>) keys).add( key );
    } else {
      List<String> list = new ArrayList<String>();
      list.add( (String) keys );
      list.add( key );
      keys = list;
    }
  }


  /**
   * Format the keys in a string
   * @return
   */
  public String format() {

    // The result is computed once and cached; a format with no keys returns null.
    if ( formatted == null && keys != null ) {
      if ( keys instanceof String ) {
        formatted = encode( (String) keys );
      } else {
        // Keys are joined with "|", each encoded first, so a "|" inside a key cannot split it. For
        // example, keys "a" and "b" become "a|b".
        StringList result = new StringList( "|" );
        for ( String key : (List<String>) keys ) {
          result.add( encode( key ) );
        }
        formatted = result.toString();
      }
    }

    return formatted;
  }


  @Override
  public String toString() {
    return format();
  }


  /**
   * Parse a string in PrimaryKeyFormat and return a PrimaryKeyFormat object.
   * The order of the parameters corresponds to the order used at creation.
   *
   * @param formatted
   * @return
   */
  public static PrimaryKeyFormat parse( String formatted ) {
    PrimaryKeyFormat result = new PrimaryKeyFormat();
    // The extra handling for a trailing "|" restores an empty last key that the tokenizer does not
    // return.
    for ( String key : J.tokenize( formatted, "|", true ) ) {
      result.add( decode( key ) );
    }
    if ( formatted.endsWith( "|" ) ) {
      result.add( "" );
    }
    return result;
  }


  /**
   * Encodes a string by replacing the format delimiter "|", and the
   * escape char, "=".
   *
   * @param toBeEncoded
   * @return
   */
  private String encode( String toBeEncoded ) {
    return StringUtils.encodeQP( toBeEncoded, "|", '=' );
  }


  /**
   * Decodes a string by replacing "=XX" sequences.
   *
   * @param encoded
   * @return
   */
  private static String decode( String encoded ) {
    return StringUtils.decodeQP( encoded, '=' );
  }


  @Override
  public Iterator<String> iterator() {
    if ( keys == null ) {
      // A null key set means no keys, so an empty iterator is returned.
      return Collections.emptyList().iterator();
    }
    if ( keys instanceof List ) {
      return ((List<String>) keys).iterator();
    }
    return Collections.singleton( (String) keys ).iterator();
  }


  /**
   * Return the number of keys
   * @return
   */
  public int size() {
    if ( keys == null ) {
      return 0;
    }
    if ( keys instanceof List ) {
      return ((List) keys).size();
    }
    return 1;
  }


  /**
   * Get a key
   *
   * @param index Key's index
   * @return
   */
  public String get( int index ) {
    // Index 0 is handled separately because a single key is stored without a list; any other index
    // assumes the list form.
    if ( index == 0 ) {
      if ( keys == null ) {
        throw new ArrayIndexOutOfBoundsException();
      }
      if ( keys instanceof List ) {
        return ((List<String>) keys).get( 0 );
      }
      return (String) keys;
    }
    return ((List<String>) keys).get( index );
  }

}
