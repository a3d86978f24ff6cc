/*
 * Holds a single String, which may be null. Equals is not overridden, so two wrappers of the same
 * text stay distinct.
 */
package com.cyteto.v20.util;

/**
 * Adapter to give unwrapped strings an identity.
 */
public class StringAdapter {

  private String string;


  public StringAdapter( String string ) {
    this.string = string;
  }


  public String getString() {
    return string;
  }


  public boolean isNull() {
    return string == null;
  }


  /**
   * Returns null when the wrapped string is null.
   */
  public String toString() {
    return string;
  }

}
