/*
 * Adapts a StringTokenizer to Iterator; both calls read the shared tokenizer, so tokens taken from
 * it elsewhere are skipped here.
 */
package com.cyteto.v20.util.collections;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Iterates the remaining tokens of a tokenizer.
 */
public class StringTokenizerIterator implements Iterator<String> {

  private StringTokenizer stringTokenizer;

  public StringTokenizerIterator ( StringTokenizer stringTokenizer ) {
    this.stringTokenizer = stringTokenizer;
  }


  @Override
  public boolean hasNext() {
    return stringTokenizer.hasMoreTokens();
  }


  @Override
  public String next() {
    // Throws NoSuchElementException once no token is left.
    return stringTokenizer.nextToken();
  }

}
