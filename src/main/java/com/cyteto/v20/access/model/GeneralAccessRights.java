/*
 * Holds a relative and a friend access byte; format writes them as two digits and the String
 * constructor reads them back. Equality and hashing use both bytes.
 */
package com.cyteto.v20.access.model;

import java.io.Serializable;
import java.text.ParseException;

/** General access rights for relatives and friends.
  */
public class GeneralAccessRights
    implements Serializable {


  private static final long serialVersionUID = 1L;


  private byte relativeAccess;
  

  private byte friendAccess;
  

  public GeneralAccessRights(
    
    byte relativeAccess,
    
    byte friendAccess ) {

    this.relativeAccess = relativeAccess;
    this.friendAccess = friendAccess;
  }

  
  /** Parse value as returned by format()
    */
  public GeneralAccessRights( String definition )
    throws ParseException {
    
    // Exactly two characters are needed, one digit each; anything else, including null, is a
    // ParseException at offset 0.
    if( definition == null || definition.length() != 2 ) {
      throw new ParseException( "Invalid definition of GeneralAccessRights: '" + definition + "'", 0 );
    }
    
    try {
      this.relativeAccess = Byte.parseByte( definition.substring( 0, 1 ));
      // substring(1) takes the rest of the string, which the length check above limits to one
      // character.
      this.friendAccess = Byte.parseByte( definition.substring( 1 ));
    } catch( NumberFormatException ex ) {
      throw new ParseException( "Invalid definition of GeneralAccessRights: '" + definition + "'", 0 );
    }
  }


  public byte getRelativeAccess() {
    return relativeAccess;
  }


  public void setRelativeAccess(byte relativeAccess) {
    this.relativeAccess = relativeAccess;
  }


  public byte getFriendAccess() {
    return friendAccess;
  }


  public void setFriendAccess(byte friendAccess) {
    this.friendAccess = friendAccess;
  }
  
  
  /** Returns for example "52".
   */
  public String format() {
    // Only bytes 0 to 9 round-trip; a value of 10 or a negative one makes the string longer than
    // two characters.
    return "" + relativeAccess + friendAccess;
  }


  /** Returns for example "52".
   */
  public String toString() {
    return format();
  }


  public int hashCode() {
    // Example: "52" hashes to 31*5+2 = 157.
    return 31 * relativeAccess + friendAccess;
  }


  /**
   * Returns false on null or a foreign type. hashCode is overridden to match.
   */
  public boolean equals(Object other) {
    if( !( other instanceof GeneralAccessRights )) {
      return false;
    }
    GeneralAccessRights otherRights =
      (GeneralAccessRights) other;
    
    return relativeAccess == otherRights.getRelativeAccess() && 
           friendAccess == otherRights.getFriendAccess();
  }
  
}
