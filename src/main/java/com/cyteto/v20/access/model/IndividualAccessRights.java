/*
 * Holds who an item belongs to and how much each audience may do with it. It stores three numeric
 * ids for the owner, relatives and friends, plus one access byte each for the owner, relatives,
 * friends and everyone else. The text form built by format is the three ids separated by colons,
 * then a colon and the four access values written back to back. The text constructor reads that
 * form back through parse. parseWithTolerance repairs two looser spellings of the text before
 * handing it to the same constructor, and equals and hashCode compare all seven fields.
 */
package com.cyteto.v20.access.model;

import com.cyteto.v20.access.AccessFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class IndividualAccessRights implements Serializable

{


    private static final long serialVersionUID = 1L;
	/**
	 * The ids are boxed, so they can be null when set through the setters or the Integer
	 * constructors; hashCode treats null as 0 and format writes the word null, which parse then
	 * rejects.
	 */
	private Integer owner;
    private Integer relatives;
    private Integer friends;
    /**
     * Access levels are stored as bytes, but only values 0 to 9 survive a format and parse round
     * trip, because parse reads exactly one character per level.
     */
    private byte ownerAccess;
    private byte relativesAccess;
    private byte friendsAccess;
    private byte othersAccess;


    public IndividualAccessRights( Integer owner, Integer relatives, Integer friends, byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess )

    {

        this.owner = owner;
        this.relatives = relatives;
        this.friends = friends;
        this.ownerAccess = ownerAccess;
        this.relativesAccess = relativesAccess;
        this.friendsAccess = friendsAccess;
        this.othersAccess = othersAccess;

    }


    /**
     * Boxes the primitive ids; otherwise identical to the Integer constructor.
     */
    public IndividualAccessRights( int owner, int relatives, int friends, byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess )

    {

        this.owner = new Integer( owner );
        this.relatives = new Integer( relatives );
        this.friends = new Integer( friends );
        this.ownerAccess = ownerAccess;
        this.relativesAccess = relativesAccess;
        this.friendsAccess = friendsAccess;
        this.othersAccess = othersAccess;

    }


    /**
     * The four access levels are copied out of createAccessRights once, so later changes to that
     * object are not seen here.
     */
    public IndividualAccessRights( Integer owner, Integer relatives, Integer friends, CreateAccessRights createAccessRights )

    {

        this.owner = owner;
        this.relatives = relatives;
        this.friends = friends;
        this.ownerAccess = createAccessRights.getOwnerAccess();
        this.relativesAccess = createAccessRights.getRelativesAccess();
        this.friendsAccess = createAccessRights.getFriendsAccess();
        this.othersAccess = createAccessRights.getOthersAccess();

    }


    public IndividualAccessRights( int owner, int relatives, int friends, CreateAccessRights createAccessRights )

    {

        this.owner = new Integer( owner );
        this.relatives = new Integer( relatives );
        this.friends = new Integer( friends );
        this.ownerAccess = createAccessRights.getOwnerAccess();
        this.relativesAccess = createAccessRights.getRelativesAccess();
        this.friendsAccess = createAccessRights.getFriendsAccess();
        this.othersAccess = createAccessRights.getOthersAccess();

    }


    /**
     * Malformed or null text ends in a ParseException thrown from the constructor, so no
     * half-filled instance is ever handed out.
     */
    public IndividualAccessRights( String text )

    throws ParseException
    
    {
        
        parse( text );
        
    }
    

    public IndividualAccessRights( IndividualAccessRights accessRights )

    {

        // Integer is immutable, so sharing the id objects with the source already gives an
        // independent copy.
        this.owner = accessRights.getOwner();
        this.relatives = accessRights.getRelatives();
        this.friends = accessRights.getFriends();
        this.ownerAccess = accessRights.getOwnerAccess();
        this.relativesAccess = accessRights.getRelativesAccess();
        this.friendsAccess = accessRights.getFriendsAccess();
        this.othersAccess = accessRights.getOthersAccess();

    }
    

    public IndividualAccessRights( AccessFormat accessFormat )

    {
        
        // Delegates to the seven-argument constructor that matches the field types of
        // accessFormat.
        this( accessFormat.owner, accessFormat.relatives, accessFormat.friends, accessFormat.ownerAccess, accessFormat.relativesAccess, accessFormat.friendsAccess, accessFormat.othersAccess );

    }
    

    public Integer getOwner()
    {
        return owner;
    }


    public void setOwner( Integer owner )
    {
        this.owner = owner;
    }


    public Integer getRelatives()
    {
        return relatives;
    }


    public void setRelatives( Integer relatives )
    {
        this.relatives = relatives;
    }


    public Integer getFriends()
    {
        return friends;
    }


    public void setFriends( Integer friends )
    {
        this.friends = friends;
    }


    public byte getOwnerAccess()
    {
        return ownerAccess;
    }


    public void setOwnerAccess( byte ownerAccess )
    {
        this.ownerAccess = ownerAccess;
    }


    public byte getRelativesAccess()
    {
        return relativesAccess;
    }


    public void setRelativesAccess( byte relativesAccess )
    {
        this.relativesAccess = relativesAccess;
    }


    public byte getFriendsAccess()
    {
        return friendsAccess;
    }


    public void setFriendsAccess( byte friendsAccess )
    {
        this.friendsAccess = friendsAccess;
    }


    public byte getOthersAccess()
    {
        return othersAccess;
    }


    public void setOthersAccess( byte othersAccess )
    {
        this.othersAccess = othersAccess;
    }


    public String format()

    {

        // Example: owner 5, relatives 6, friends 7 and levels 3, 1, 1, 0 give 5:6:7:3110, since
        // the four bytes are appended as numbers with no separator between them.
        return owner + ":" + relatives + ":" + friends + ":" + ownerAccess + relativesAccess + friendsAccess + othersAccess;

    }
    
    
    private void parse( String text )

    throws ParseException

    {
        
        if ( text == null )
        
            throw new ParseException( "Invalid format for IndividualAccessRights: null", 0 );
        
        try
        {
        
            // StringTokenizer skips empty tokens, so doubled colons collapse, and a text with too
            // few parts makes nextToken throw NoSuchElementException, which the catch below turns
            // into a ParseException.
            StringTokenizer tokens = new StringTokenizer( text, ":" );
            
            Integer owner = new Integer( Integer.parseInt( tokens.nextToken() ) );
            Integer relatives = new Integer( Integer.parseInt( tokens.nextToken() ) );
            Integer friends = new Integer( Integer.parseInt( tokens.nextToken() ) );
            // Only the first four characters of this token are read, so extra characters and any
            // further colon-separated tokens are ignored; fewer than four characters make
            // substring throw.
            String accessRights = tokens.nextToken();
            byte ownerAccess = Byte.parseByte( accessRights.substring( 0, 1 ) );
            byte relativesAccess = Byte.parseByte( accessRights.substring( 1, 2 ) );
            byte friendsAccess = Byte.parseByte( accessRights.substring( 2, 3 ) );
            byte othersAccess = Byte.parseByte( accessRights.substring( 3, 4 ) );
            
            // Fields are assigned only after every value has parsed, so a failure leaves the
            // object unchanged.
            setOwner( owner );
            setRelatives( relatives );
            setFriends( friends );
            setOwnerAccess( ownerAccess );
        setRelativesAccess( relativesAccess );
        setFriendsAccess( friendsAccess );
        setOthersAccess( othersAccess );

        }
        
        catch ( Exception ex )

        {
            
            // Any failure, including NumberFormatException and index errors, is reported as the
            // same ParseException with offset 0 and the whole text.
            throw new ParseException( "Invalid format for IndividualAccessRights: '" + text + "'", 0 );
            
        }
        
    }


    public String toString()

    {

    return format();

    }


    public boolean equals( Object other )

    {

    if ( !( other instanceof IndividualAccessRights ) )

        return false;

    IndividualAccessRights otherRights = ( IndividualAccessRights ) other;

    // Ids are compared with equals and access bytes with ==.
    return owner.equals( otherRights.getOwner() ) && relatives.equals( otherRights.getRelatives() ) && friends.equals( otherRights.getFriends() )

    && ownerAccess == otherRights.getOwnerAccess() && relativesAccess == otherRights.getRelativesAccess()

    && friendsAccess == otherRights.getFriendsAccess() && othersAccess == otherRights.getOthersAccess();

    }


    public int hashCode()

    {

    // Combines all seven fields with the usual factor 31; a null id contributes 0.
    int hash = owner == null ? 0 : owner.hashCode();
    hash = 31 * hash + ( relatives == null ? 0 : relatives.hashCode() );
    hash = 31 * hash + ( friends == null ? 0 : friends.hashCode() );
    hash = 31 * hash + ownerAccess;
    hash = 31 * hash + relativesAccess;
    hash = 31 * hash + friendsAccess;
    hash = 31 * hash + othersAccess;

    return hash;

    }
    
    
    /*

     * Also accepts texts where the colon before the four access digits is

     * missing, and access parts shorter than four digits (padded with zeros).

     * Returns null if the text cannot be parsed.

     */

    public static IndividualAccessRights parseWithTolerance( String text )

    {

        IndividualAccessRights result = null;     
                
        // Two colons means the colon before the access digits is assumed missing, so the last four
        // characters become the access part, for example 5:6:71234 becomes 5:6:7:1234. For a null
        // text countMatches gives 0, so it falls through to the null result.
        if ( StringUtils.countMatches( text, ":" ) == 2 && text.length() > 4 )

        {
            
            String orfo = text.substring( text.length() - 4 );
            
            text = text.substring( 0, text.length() - 4 ) + ":" + orfo;
            
            try
            {

                // Parse errors are swallowed so that failure shows up only as a null result.
                result = new IndividualAccessRights( text );
            
            }
            catch ( ParseException e )
            {
                
                // ignored
                
            }
            
        }

        else if ( StringUtils.countMatches( text, ":" ) == 3 )
        
        {
        
            try
            {
            
            // Three colons: the ids are parsed again, so they are written back in plain integer
            // form; for example 05 becomes 5.
            StringTokenizer tokens = new StringTokenizer( text, ":" );
            
            Integer owner = new Integer( Integer.parseInt( tokens.nextToken() ) );
            Integer relatives = new Integer( Integer.parseInt( tokens.nextToken() ) );
            Integer friends = new Integer( Integer.parseInt( tokens.nextToken() ) );
            String accessRights = tokens.nextToken();
            
            // A short access part is padded on the right with zeros, so 12 becomes 1200. An empty
            // last part never reaches this point, because the tokenizer drops it and nextToken
            // throws.
            if ( accessRights.length() < 4 )
            
                accessRights = ( accessRights + "0000" ).substring( 0, 4 );
                
            // The rebuilt text goes through the strict constructor, so non-digit access characters
            // still lead to null.
            result = new IndividualAccessRights( owner + ":" + relatives + ":" + friends + ":" + accessRights );
                
            }
            
            catch ( Exception e )

            {
                
                // ignored
                
            }
            
        }
        
        // Null for any other colon count or any parse failure.
        return result;

    }
  

}
