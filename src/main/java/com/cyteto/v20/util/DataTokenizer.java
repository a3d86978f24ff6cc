package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parse a CSV (comma separated values) string into tokens.
 * This class is normally used as a drop in for <code>StringTokenizer</code>,
 * but supports empty tokens as well and allows multiple delimiters.
 * The tokens are counted only once, when the object is created.
 */
public class DataTokenizer extends StringTokenizer {

  private String delim;
  private int countTokens;
  /**
   * Set to true using nextToken() or nextElement() on a delimiter. The next
   * call will then return empty tokens and false for <code>hasMoreToken()
   * </code>.
   */
  private boolean lastTokenDelimiter = true;

  /**
   * Constructs a tokenizer for the specified string. All characters
   * in the <code>delim</code> argument are the delimiters for separating
   * tokens.
   */
  public DataTokenizer( String str, String delim ) {
    // Delimiters are returned as tokens so that empty fields between two delimiters can be
    // detected.
    super( str, delim, true );
    this.delim = delim;

    // Count the tokens only once at the time the object is created:
    countTokens = 0;
    // Counts the delimiters; tokens are one more than that. Example: "a,,b" has 2 commas and 3
    // tokens, and "" has 1 token.
    int index = indexOfAny( str, 0, delim );
    while( index!=-1 ) {
      countTokens ++;
      index = indexOfAny( str, index + 1, delim );
    }
    countTokens ++;
  }

  /**
   * Return the next token in this tokenizer's String. Empty tokens between
   * delimiters are returned as "". The position of the tokenizer is advanced
   * beyond the token returned and the delimiter following it.
   */
  public String nextToken() {

    String token = null;
    // A trailing delimiter leaves one empty token after the input is used up; it is returned only
    // once.
    if( !hasMoreTokens() && lastTokenDelimiter ) {
      token = "";
      lastTokenDelimiter = false;
    }
    else {
      token = super.nextToken();
    }

    // Return "" if the next token in a delimiter:
    if( indexOfAny( token, 0, delim ) != -1 ) {
      lastTokenDelimiter = true;
      token = "";
    }
    else {
      lastTokenDelimiter = false;

      // Ignore the next delimiter:
      if( hasMoreElements() ) { super.nextToken(); lastTokenDelimiter = true; }
    }

    return token;

  }

  public int countTokens() {
    return countTokens;
  }

  /**
    Get index of any of the characters in chars from within the string.
    @see java.lang.String#indexOf(java.lang.String)
   */
  public static int indexOfAny( String str, int fromIndex, String chars ) {

    int result = -1;
    // Stops early once a match is found at index 0, since nothing can come before it.
    for( int i=0; result!=0 && i<chars.length(); i++ ) {
      int index = str.indexOf( chars.charAt(i), fromIndex );
      if( index != -1 && ( result == -1 || index < result ) ) result = index;
    }

    return result;
  }

  public static List<String> tokenize( String str, String token ) {

    List<String> result = new ArrayList<>();
    if( str != null ) {
      DataTokenizer tokenizer = new DataTokenizer( str, token );
      int count = tokenizer.countTokens();
      // Iterates by the precomputed count, so the trailing empty token is included.
      for( int i=0; i<count; i++ ) result.add( tokenizer.nextToken() );
    }

    return result;
  }
}
