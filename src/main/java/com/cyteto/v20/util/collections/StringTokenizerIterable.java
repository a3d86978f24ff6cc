/*
 * Wraps a StringTokenizer for use in a for-each loop; each call to iterator passes this same
 * tokenizer instance to a new StringTokenizerIterator.
 */
package com.cyteto.v20.util.collections;

import java.util.Iterator;
import java.util.StringTokenizer;

public class StringTokenizerIterable implements Iterable<String> {

  private StringTokenizer stringTokenizer;

  public StringTokenizerIterable ( StringTokenizer stringTokenizer ) {
    this.stringTokenizer = stringTokenizer;
  }


  @Override
  public Iterator<String> iterator() {
    return new StringTokenizerIterator ( stringTokenizer );
  }
  
}
