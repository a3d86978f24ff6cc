package com.cyteto.v20.util.textsearch;

/**
 * A RegexReplacer is used to compute a replacement
 * string for match found by some regex search
 * operation.
 * 
 */
public interface RegexReplacer {
  
  /**
   * Return a string that replaces the match
   * found by the regex search, using the
   * match itself and any groups that have
   * been contained inside the match.
   * 
   * @param match The match that was found
   * @param groups The groups contained by
   * the match, may be an empty array
   * @return The replacement for the match
   */
  public String replace( String match, String[] groups );
  
}
