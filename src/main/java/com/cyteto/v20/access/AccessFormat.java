package com.cyteto.v20.access;

import com.cyteto.v20.document.Value;

import java.text.ParseException;

/**
 * Responsible for parsing and creating
 * string representations of access rights.<BR>
 * Structure of string representation:
 * <PRE>
 * ownerID:relativesID:friendsID:ownerRightsrelativesRightsfriendsRightsothersRights
 * ownerID, relativesID and friendsID are int-values.<BR>
 * ownerRights, relativesRights, friendsRights and othersRights
 * are the following single digit values:<BR>
 * 0: synonym for no rights.<BR>
 * 1: Allows to see that a document exists. The content is not visible.<BR>
 * 2: Read access. Documents may be loaded, but not saved.<BR>
 * 3: Write access. Documents may be saved, but not deleted.<BR>
 * 4: Full access. Documents may be deleted.<BR>
 * 5: All rights. May modify access rights.<BR>
 * If ownerRights is omitted, the owner gets all rights.<BR>
 * </PRE>
 * An example of an access information string is:<BR>
 * 2:4:5:4444 (ownerID=2, relativesID=4, friendsID=5)<BR>
 */

public class AccessFormat implements Access {

	public int owner;
	public int relatives;
	public int friends;
	public byte ownerAccess;
	public byte relativesAccess;
	public byte friendsAccess;
	public byte othersAccess;


	public AccessFormat() {

	}


	public AccessFormat(
		int ownerId, int relativesId, int friendsId,
		byte ownerAccess, byte relativesAccess, byte friendsAccess,
		byte othersAccess ) {

		owner = ownerId;
		relatives = relativesId;
		friends = friendsId;
		this.ownerAccess = ownerAccess;
		this.relativesAccess = relativesAccess;
		this.friendsAccess = friendsAccess;
		this.othersAccess = othersAccess;

	}


	/**
	 * Creates new instance from string representation.<BR>
	 * <B>NOTICE:</B> The method performs very weak
	 * syntax checks. Hence makes sure that accessString
	 * represents a valid access string.
	 */

	public AccessFormat( String accessString ) throws ParseException {

		parse( accessString );

	}


	/**
	 * Parses the access information string.<BR>
	 * <B>NOTICE:</B> The method performs very weak
	 * syntax checks. Hence makes sure that accessString
	 * represents a valid access string.
	 */

	public void parse( String accessString ) throws ParseException {

		boolean parsingOk = true;
		
		if (accessString==null) {
			throw new ParseException( "\"" + accessString + "\" is no valid access format", 0 );
		}

		int col1, col2, col3;
		// Finds the three colons that separate the ids from the rights block, e.g. "2:4:5:4444"
		// gives col1=1, col2=3, col3=5.
		col1 = accessString.indexOf( ":" );
		if (( col1 == -1 ) || ( col1 == 0 )) parsingOk = false;
		// When col1 is -1 the search restarts at 0, so later checks still run; parsingOk stays
		// false and the exception below is thrown.
		col2 = accessString.indexOf( ":", col1 + 1 );
		if (( col2 == -1 ) || ( col2 == col1 )) parsingOk = false;
		col3 = accessString.indexOf( ":", col2 + 1 );
		if (( col3 == -1 ) || ( col3 == col2 )) parsingOk = false;
		// Length after the third colon, counting the colon itself, is 4 for three rights or 5 for
		// four rights; "2:4:5:4444" has length 10, 10-5=5.
		if (( accessString.length() - col3 != 4 ) && ( accessString.length() - col3 != 5 )) parsingOk = false;
		if ( !parsingOk ) {
			throw new ParseException( "\"" + accessString + "\" is no valid access format", 0 );
		}
		// Ids are read through Value.toInt, so their format is only checked as far as that call
		// checks it.
		owner = Value.toInt( accessString.substring( 0, col1 ));
		relatives = Value.toInt( accessString.substring( col1 + 1, col2 ));
		friends = Value.toInt( accessString.substring( col2 + 1, col3 ));
		// With only three digits, the owner gets ALL_RIGHTS, as the class comment states.
		if ( accessString.length() - col3 == 4 ) {
			ownerAccess = ALL_RIGHTS;
			relativesAccess = toByte( accessString.charAt( col3 + 1 ));
			friendsAccess = toByte( accessString.charAt( col3 + 2 ));
			othersAccess = toByte( accessString.charAt( col3 + 3 ));
		}
		else {
			ownerAccess = toByte( accessString.charAt( col3 + 1 ));
			relativesAccess = toByte( accessString.charAt( col3 + 2 ));
			friendsAccess = toByte( accessString.charAt( col3 + 3 ));
			othersAccess = toByte( accessString.charAt( col3 + 4 ));
		}
		// toByte returns -1 for any character outside '0' to '5', which rejects the whole string
		// here.
		if (( ownerAccess != -1 ) && ( relativesAccess != -1 ) && ( friendsAccess != -1 ) && ( othersAccess != -1 )) return;
		
		throw new ParseException( "\"" + accessString + "\" is no valid access format:" +
		                          " one of the access rights '" + accessString.substring (col3 + 1) + "'" + " is out of range (0-5)", 0 );
	}


	public String toString() {

		// Always writes four right digits, so parsing the output takes the four-digit branch even
		// when ownerAccess came from a three-digit string.
		return owner + ":" + relatives + ":" + friends + ":" + ownerAccess + relativesAccess + friendsAccess + othersAccess;

	}


	private byte toByte( char right ) {

		if ( right == '0' ) return 0;
		if ( right == '1' ) return 1;
		if ( right == '2' ) return 2;
		if ( right == '3' ) return 3;
		if ( right == '4' ) return 4;
		if ( right == '5' ) return 5;
		return -1;

	}

}
