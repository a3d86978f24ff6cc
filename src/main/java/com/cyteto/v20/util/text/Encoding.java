/*
 * Two-way text conversion: encode transforms text and decode transforms it back.
 */
package com.cyteto.v20.util.text;

public interface Encoding {
  
  String decode( String text );
  
  String encode( String text );

}
