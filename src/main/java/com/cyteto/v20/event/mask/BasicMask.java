/*
 * Holds an event mask made of an optional event type and up to six names, where null or "*" means
 * any value. A mask can be built from parts, copied from another mask, or parsed from a
 * "/"-separated text form that format writes back out. Every construction path ends in normalize,
 * which drops trailing wildcards and fixes size. isIncluded tests this mask against a broader one,
 * while equalMask, equals and hashCode give exact comparison so masks can key hash maps.
 */
package com.cyteto.v20.event.mask;

import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.constants.EventType;
import com.cyteto.v20.util.ParseableQP;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Basic implementation of an EventMask.
 */
public class BasicMask implements EventMask, ParseableQP {

	
	
	static final String WILDCARD = "*";
	private static final String SEPARATOR = "/";
	
	private EventType eventType;
	/**
	 * Number of name slots: indexes 1..MAX address the names, while slot 0 stands for the event
	 * type.
	 */
	private static int MAX = 6;
	private String name1;
	private String name2;
	private String name3;
	private String name4;
	private String name5;
	private String name6;
	/**
	 * One more than the highest index in use, counting the type as slot 0; a typed mask with no
	 * names has size 1, and an all-wildcard mask has size 0.
	 */
	private int size;
	
	
	
	public BasicMask() {		
	}
	
	
	
	public BasicMask( EventType eventType ) {
		
		this.eventType = eventType;
		normalize();
	}
	
	
	
	public BasicMask( EventType eventType, String name1 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		normalize();
	}
	
	
	
	/**
	 * Walks down from the last slot, clearing wildcards until it meets a real name; for example,
	 * names a, *, b, *, *, * stop the loop at index 3 and leave size 4. If every name is a
	 * wildcard the loop ends at 0, and size then depends only on whether a type is set.
	 */
	private void normalize() {
		
		// Find the highest non-empty name field.
		// All fields higher than that are discarded.
		int i;
		for( i = MAX; i > 0; i-- ) {
			size = i + 1;
			String name = get( i );
			if( name != null )
				break;
			set( i, null );
		}
		if( i == 0 )
			size = eventType == null ? 0 : 1;
	}
	
	

	public BasicMask( EventType eventType, String name1, String name2 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		set( 2, name2 );
		normalize();
	}
	
	
	
	public BasicMask( EventType eventType, String name1, String name2, String name3 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		set( 2, name2 );
		set( 3, name3 );
		normalize();
	}
	
	
	
	public BasicMask( EventType eventType, String name1, String name2, String name3, String name4 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		set( 2, name2 );
		set( 3, name3 );
		set( 4, name4 );
		normalize();
	}
	
	
	
	public BasicMask( EventType eventType, String name1, String name2, String name3, String name4, String name5 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		set( 2, name2 );
		set( 3, name3 );
		set( 4, name4 );
		set( 5, name5 );
		normalize();
	}
	
	
	
	public BasicMask( EventType eventType, String name1, String name2, String name3, String name4, String name5, String name6 ) {
		
		this.eventType = eventType;
		set( 1, name1 );
		set( 2, name2 );
		set( 3, name3 );
		set( 4, name4 );
		set( 5, name5 );
		set( 6, name6 );
		normalize();
	}
	
	
	
	public BasicMask( String maskString ) throws ParseException {
		
		parse( maskString );		
	}		
	
	
	
	public void parse( String data ) throws ParseException {
		
		// Split separate fields and decode QP encoded fields
		StringTokenizer tokens = new StringTokenizer( data, SEPARATOR );
		
		// StringTokenizer skips empty tokens, so a leading or doubled "/" is ignored and the first
		// token is always the type; "*" leaves the type null.
		if( tokens.hasMoreTokens() ) {
			String typeName = tokens.nextToken().trim();
			if( ! typeName.equals( WILDCARD ) ) {
				try {
					eventType = EventType.forName( typeName );
				} catch( ClassNotFoundException ex ) {
					// An unknown type name surfaces as a ParseException at offset 1.
					throw new ParseException( ex.getMessage(), 1 );
				}
			}								
		}
		
		int i = 1;
		// The remaining tokens fill names from 1 upward; more than six raise
		// ArrayIndexOutOfBoundsException from set rather than a ParseException.
		while( tokens.hasMoreTokens() ) {
			set( i, StringUtils.decodeQP( tokens.nextToken() ) );
			i++;
		}
		normalize();
	}
	
	
	
	public BasicMask( EventMask eventMask ) {
		
		this.eventType = eventMask.getEventType();
		// Names run from 1 to size - 1 because size counts the type slot.
		for( int i = 1; i < eventMask.size(); i++ ) {
			set( i, eventMask.get( i ) );
		}
		normalize();
	}
	
	
	
	private void set( int index, String name ) {
		
		if( name != null ) {
			// Both set and get treat "*" (ignoring surrounding spaces) as null, so a wildcard is
			// stored and read back the same as an absent name.
			if( name.trim().equals( WILDCARD ) ) {
				name = null;				
			}
		}

		if( index < 1 || index > MAX )
			throw new ArrayIndexOutOfBoundsException( "Index must be 1 <-> " + MAX );
		if( index == 1 )
			this.name1 = name;
		else if( index == 2 )
			this.name2 = name;
		else if( index == 3 )
			this.name3 = name;
		else if( index == 4 )
			this.name4 = name;
		else if( index == 5 )
			this.name5 = name;
		else
			this.name6 = name;
		// size only grows here; normalize is what shrinks it back over trailing wildcards.
		size = size < index + 1 ? index + 1 : size;
	}



	/**
	 * True when this mask lies within the given one: a null type or null name in the other mask
	 * matches anything, while each named slot must match this mask's name at that index. For
	 * example, /T/a is not within /T/a/b, because at index 2 this size of 2 is less than 3.
	 */
	public boolean isIncluded( EventMask eventMask ) {

		// Types are compared by reference, so a typed mask matches only the identical EventType
		// instance.
		if( eventMask.getEventType() != null && eventType != eventMask.getEventType() ) {
			return false;
		}
		
		for( int i = 1; i < eventMask.size(); i++ ) {
			if( size < i + 1 ) {
				return false;
			}
			String otherName = eventMask.get( i );
			if( otherName == null ) {
				continue;
			}
			if( ! isElementIncluded( i, otherName ) ) {
				return false;
			}								
		}		
		
		return true;		
	}
	
	
	
	/**
	 * Subclasses can override this to change how one name is matched; here the other mask's name
	 * is compared with this mask's name at the same index through StringUtils.equal.
	 */
	protected boolean isElementIncluded( int element, String including ) {
		
		return StringUtils.equal( 
				including, 
				get( element ), 
				true, true, false );  		
	}
	
	
	
	public boolean equalMask( EventMask otherMask ) {
		
		if( eventType != otherMask.getEventType() ) {
			return false;
		}

		if( size != otherMask.size() ) {
			return false;
		}
		
		for( int i = 1; i < size; i++ ) {
			
			if( ! StringUtils.equal( get( i ), otherMask.get( i ), false, true, false ) ) {
				return false;
			}
		}

		return true;
	}
	
	
	
	public int size() {
		return size;
	}

	

	public String get( int index ) {
		
		String result = null;			
		
		if( index < 1 || index > MAX )
			throw new ArrayIndexOutOfBoundsException( "Index must be 1 <-> " + MAX );
		else {
			if( index == 1 )
				result = name1;
			else if( index == 2 )
				result = name2;
			else if( index == 3 )
				result = name3;
			else if( index == 4 )
				result = name4;
			else if( index == 5 )
				result = name5;
			else
				result = name6;
			if( result != null ) {
				if( result.trim().equals( WILDCARD ) ) 				
					result = null;
			}
		}
		return result;
	}



	public EventType getEventType() {
		return eventType;
	}
	
	
	
	public boolean equals( Object obj ) {
		
		if( !( obj instanceof EventMask ) ) return false;
		return equalMask( (EventMask)obj );
	}
	
	
	
	/**
	 * Built from the event type and size only, which equalMask compares exactly, so equal masks
	 * share a hash code.
	 */
	public int hashCode() {
		
		return ( eventType == null ? 0 : eventType.hashCode() ) * 31 + size;
	}
	
	
	
	public String format() {
		
		StringBuffer result = new StringBuffer();
		result.append( SEPARATOR );
		if( eventType != null ) {
			result.append( eventType.getName() );
		} else if( size > 0 ) {
			result.append( WILDCARD );
		}
		for( int i = 1; i < size; i++ ) {			
			result.append( SEPARATOR );
			String name = get( i );
			// Names pass through encodeQP with the separator, the counterpart of the decodeQP step
			// in parse.
			result.append( name == null ? WILDCARD : StringUtils.encodeQP( name, SEPARATOR ) );
		}
		return result.toString();
	}
	
	
	
	public String toString() {
		return format();
	}

	
	
	public boolean isWildcard( int index ) {
		
		// Index 0 asks about the event type; other indexes go through get, so out-of-range ones
		// throw.
		if( index == 0 ) {
			return eventType == null;
		} else {					
			return get( index ) == null;
		}
	}
	
	
		
}
