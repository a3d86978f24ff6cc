/*
 * Message whose text carries a string map as one key:value line per entry. Both sides are
 * quoted-printable encoded so that newlines and colons inside them cannot break the layout.
 * getStrings parses the current text into a new map on each call.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class MappedStringsMessage extends SimpleMessage {
  
  
  public MappedStringsMessage( Map strings, String key, int priority ) {
    super( null, key, priority );
    // Null keys and values are stored as empty strings, so they come back as empty strings, not
    // null.
    setText( encode( strings ) );
  }
  
  
  
  public MappedStringsMessage( String text, String key, int priority ) {
    super( text, key, priority );
  }
  
  
  
  public MappedStringsMessage( Message message ) {
    // Copies only the text, key and priority, which lets a message taken from a queue be read as a
    // map.
    super( message.getText(), message.getKey(), message.getPriority() );
  }
  
  
  
  public Map getStrings() {
    return decode( getText() );
  }
  
  
  
  private String encode( Map strings ) {
    StringBuffer result = new StringBuffer();
    Iterator iterator = strings.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      if( key == null )
        key = "";
      String value = (String) entry.getValue();
      if( value == null )
        value = "";
      result.append( StringUtils.encodeQP( key, "\n:" ) );
      result.append( ':' );
      result.append( StringUtils.encodeQP( value, "\n:" ) );
      result.append( '\n' );
    }
    return result.toString();
  }
  
  
  
  private Map decode( String text ) {
    Map<String,String> result = new HashMap<String,String>();
    StringTokenizer lines = new StringTokenizer( text, "\n" );
    while( lines.hasMoreTokens() ) {
      String line = lines.nextToken();
      // The first colon is the separator, which works because encode escapes colons inside keys
      // and values.
      int sep = line.indexOf( ':' );
      String name = line.substring( 0, sep );
      String value = line.substring( sep + 1 );
      result.put( StringUtils.decodeQP( name ), StringUtils.decodeQP( value ) );
    }
    return result;
  }
  
  
  
}
