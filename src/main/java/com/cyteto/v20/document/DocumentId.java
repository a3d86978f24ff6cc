package com.cyteto.v20.document;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;

/**
 * DocumentId
 */
public class DocumentId implements Serializable {


	private static final long serialVersionUID = 1L;


	private static final String SEP = "|";


	private String[] keys;


	private Long primaryKey;


	/**
	 * Constructed key data from FK reference.
	 * @param link link
	 */
	public DocumentId( DocumentLink link ) {
		keys = new String[link.getKeyCount()];
		for( int i = 0; i < keys.length; i++ )
			keys[i] = link.getKey( i );
		primaryKey = link.getPrimaryKey();
	}


	/**
	 * Key data from string.
	 * @param s the string
	 */
	public DocumentId( String s ) {
		// A leading "=" means a primary key, for example "=42" gives 42; other text holds keys
		// split at "|" and decoded from quoted-printable.
		if( s.startsWith( "=" ) )
			primaryKey = Value.toLong( s.substring( 1 ) );
		else {
			DataTokenizer t = new DataTokenizer( s, SEP );
			keys = new String[t.countTokens()];
			for( int i = 0; t.hasMoreTokens(); i++ )
				keys[i] = StringUtils.decodeQP( t.nextToken() );
		}
	}


	/**
	 * Key data from multiple strings.
	 * @param keys the string
	 */
	public DocumentId( String[] keys ) {
		this.keys = new String[keys.length];
		for( int i = 0; i < keys.length; i++ )
			this.keys[i] = keys[i];
	}


	/**
	 * Copy constructor.
	 * @param id id
	 */
	public DocumentId( DocumentId id ) {
		if( id.keys != null ) {
			keys = new String[id.size()];
			for( int i = 0; i < keys.length; i++ )
				keys[i] = id.get( i );
		}
		primaryKey = id.primaryKey;
	}


	/**
	 * @param id id
	 */
	public DocumentId( Long id ) {
		this.primaryKey = id;
	}


	/**
	 * @return number of key entries
	 */
	public int size() {
		// Valid only for key-list ids; a primary-key id has no key array.
		return keys.length;
	}


	/**
	 * One key
	 * @param index index
	 * @return key
	 */
	public String get( int index ) {
		return keys[index];
	}


	/**
	 * @param id id
	 * @return true if equal id
	 */
	public boolean equalId( DocumentId id ) {
		// Ids of the two different forms never count as equal, and comparing them is logged as
		// fatal.
		if( isStandardLink() != id.isStandardLink() ) {
			BsmLogger.logger.fatal( new RuntimeException( "Links with bsm id and old style should not be compared" ) );
			return false;
		}
		else if( isStandardLink() )
			return primaryKey.equals( id.primaryKey );
		if( keys.length != id.size() )
			return false;
		for( int i = 0; i < keys.length; i++ )
			if( !StringUtils.equal( keys[i], id.get( i ), true, true, false ) )
				return false;
		return true;
	}


	/**
	 * @return true, if standard datastore id
	 */
	public boolean isStandardLink() {
		return primaryKey != null;
	}


	/**
	 * @return hashcode
	 */
	public int hashCode() {
		// For key lists the hash is built from each key's hash joined by ":", with null keys left
		// empty, so ids that are equal give the same hash.
		if( primaryKey != null )
			return primaryKey.hashCode();
		StringBuffer s = new StringBuffer();
		for( int i = 0; i < keys.length; i++ ) {
			if( i > 0 )
				s.append( ':' );
			String key = keys[i];
			if( key != null )
				s.append( key.hashCode() + "" );
		}
		return s.toString().hashCode();
	}


	/**
	 * @param obj s
	 * @return equals
	 */
	public boolean equals( Object obj ) {
		if( !( obj instanceof DocumentId ) ) return false;
		return equalId( (DocumentId)obj );
	}


	/**
	 * @return format
	 */
	public String format() {
		// The reverse of the string constructor: a primary key becomes "=" plus the number,
		// otherwise the keys are encoded and joined with "|", with null keys written as empty
		// strings.
		if( isStandardLink() )
			return "=" + primaryKey;
		StringBuffer s = new StringBuffer();
		for( int i = 0; i < keys.length; i++ ) {
			if( i > 0 )
				s.append( SEP );
			String key = keys[i] == null ? "" : keys[i];
			s.append( StringUtils.encodeQP( key, SEP ) );
		}
		return s.toString();
	}


	/**
	 * @return keys
	 */
	public String toString() {
		return format();
	}


	/**
	 * @return key
	 */
	public Long getPrimaryKey() {
		return primaryKey;
	}


}
