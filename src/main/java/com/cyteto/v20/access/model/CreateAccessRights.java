/*
 * Holds four access bytes, for owner, relatives, friends and others, that are assigned to new
 * objects of a document type. format writes them as four concatenated digits and the String
 * constructor parses that form back. equals and hashCode compare all four bytes, so a parsed value
 * equals the one it was formatted from.
 */
package com.cyteto.v20.access.model;

import com.cyteto.v20.access.Access;

import java.io.Serializable;
import java.text.ParseException;

/** The access rights, objects of this document type will
  * be assigned when they are created.
  */
public class CreateAccessRights
    implements Serializable {


  private static final long serialVersionUID = 1L;


  /** Default: 5312
    */
  public final static CreateAccessRights DEFAULT = 
    new CreateAccessRights(
        Access.ALL_RIGHTS,
        Access.WRITE,
        Access.READ,
        Access.EXISTENCE ); 
  

  private byte ownerAccess;
  

  private byte relativesAccess;
  

  private byte friendsAccess;
  

  private byte othersAccess;
  

  public CreateAccessRights(
      
      byte ownerAccess,
      
      byte relativesAccess,
      
      byte friendsAccess,
      
      byte othersAccess ) {

    this.ownerAccess = ownerAccess;
    this.relativesAccess = relativesAccess;
    this.friendsAccess = friendsAccess;
    this.othersAccess = othersAccess;
  }

  
  /** Parse value as returned by format()
    */
  public CreateAccessRights( String definition )
    throws ParseException {
    
    // Exactly four characters are required, one digit per byte, so a null or other-length string
    // fails before any parsing.
    if( definition == null || definition.length() != 4 ) {
      throw new ParseException( "Invalid definition of CreateAccessRights: '" + definition + "'", 0 );
    }
    
    try {
      // Each character is parsed alone; a non-digit such as "-" or "x" throws
      // NumberFormatException, which is reported as a ParseException at offset 0.
      this.ownerAccess = Byte.parseByte( definition.substring( 0, 1 ));
      this.relativesAccess = Byte.parseByte( definition.substring( 1, 2 ));
      this.friendsAccess = Byte.parseByte( definition.substring( 2, 3 ));
      this.othersAccess = Byte.parseByte( definition.substring( 3, 4 ));
    } catch( NumberFormatException ex ) {
      throw new ParseException( "Invalid definition of CreateAccessRights: '" + definition + "'", 0 );
    }
  }


  public byte getOwnerAccess() {
    return ownerAccess;
  }


  public void setOwnerAccess(byte ownerAccess) {
    this.ownerAccess = ownerAccess;
  }


  public byte getRelativesAccess() {
    return relativesAccess;
  }


  public void setRelativesAccess(byte relativesAccess) {
    this.relativesAccess = relativesAccess;
  }


  public byte getFriendsAccess() {
    return friendsAccess;
  }


  public void setFriendsAccess(byte friendsAccess) {
    this.friendsAccess = friendsAccess;
  }


  public byte getOthersAccess() {
    return othersAccess;
  }


  public void setOthersAccess(byte othersAccess) {
    this.othersAccess = othersAccess;
  }
  
  
  /** Returns for example "5312".
   */
  public String format() {
    // Each byte is written in decimal, so only values 0 to 9 survive a round trip: a value of 10
    // adds a character and the parser would reject the result.
    return "" + ownerAccess + relativesAccess + friendsAccess + othersAccess;
  }


  /** Returns for example "5312".
   */
  public String toString() {
    return format();
  }


  /**
   * Returns false on null or on a foreign type.
   * hashCode is overridden to match.
   */
  public boolean equals(Object other) {
    if( !( other instanceof CreateAccessRights )) {
      return false;
    }
    CreateAccessRights otherRights = (CreateAccessRights) other;
    
    return ownerAccess == otherRights.getOwnerAccess() &&
           relativesAccess == otherRights.getRelativesAccess() &&
           friendsAccess == otherRights.getFriendsAccess() &&
           othersAccess == otherRights.getOthersAccess();
  }


  public int hashCode() {
    // Mixes the bytes in field order; for "5312" it is ((5*31+3)*31+1)*31+2 = 151871.
    return ((ownerAccess * 31 + relativesAccess) * 31 + friendsAccess) * 31 + othersAccess;
  }

  
}
