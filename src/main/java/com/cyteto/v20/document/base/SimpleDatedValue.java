package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Date;

/**
 * Holds a value together with a timestamp and a validity flag. At construction, document links are
 * replaced by their clean() copies, including those nested in collections at any depth, so the
 * stored value carries no attached clients.
 */
public class SimpleDatedValue implements DatedValue {
	
	
	
	public SimpleDatedValue(Value value, Date timestamp) {
		// Values created through this constructor are always marked valid.
		this(value, timestamp, true);
	}


	public SimpleDatedValue(Value value, Date timestamp, boolean valid) {
		// A null value becomes a null Value, so getValue never returns null.
		this.value = value==null ? new Value((Value)null) : value;
		this.timestamp = timestamp;
		this.valid = valid;
		cleanDocumentLinks();
	}

	
	
	/**
	 * Clean document links, so no one clients attached to the links remain
	 * in object tree of the value.
	 */
	private void cleanDocumentLinks() {
		if( !value.isNull() ) {
			// 8: document link, 7: collection
			if( value.getType()==Value.DOCUMENT_LINK ) {
				value = new Value( value.documentLinkValue().clean() );
			}
			else if( value.getType()==Value.COLLECTION ) {
				value = new Value(cleanCollectionLinks( value.collectionValue() ) );
			}
		}
	}

	
	
	/**
	 * Builds a new list rather than changing the given one, recursing into nested collections;
	 * null entries are copied unchanged.
	 */
	private ValueList cleanCollectionLinks(ValueList collectionValue) {
		ValueList cleanList = new ValueList();
		for(Value value : collectionValue ) {
			if( !value.isNull() ) {
				if( value.getType()==Value.DOCUMENT_LINK ) {
					value = new Value( value.documentLinkValue().clean() );
				}
				else if( value.getType()==Value.COLLECTION ) {
					value = new Value(cleanCollectionLinks( value.collectionValue() ) );
				}
			}
			cleanList.add(value);
		}
		return cleanList;
	}



	public SimpleDatedValue(DatedValue datedValue) {
		// Copies the source value and marks the result valid whatever the source's flag, since the
		// two-argument constructor passes true.
		this(new Value(datedValue.getValue()), datedValue.getTimestamp());
	}

	
	
	public Value getValue() {
		return value;
	}


	
	public Date getTimestamp() {
		return timestamp;
	}
	
	
	
	private Value value;
	
	
	private Date timestamp;


	private boolean valid;

	
	
	public boolean isValid() {
		return valid;
	}
	
	

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Compares only the value, ignoring timestamp and validity.
		if( !( obj instanceof DatedValue ) ) return false;
		return value.equals( ((DatedValue)obj).getValue() );
	}



	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses the value alone, consistent with equals.
		return value.hashCode();
	}



	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return value + (timestamp==null ? "" : " "+timestamp);
	}

}
