/*
 * Builds and parses composite string ids made of several keys. getId encodes each key with a
 * one-letter type prefix (s for string, d for date, e for entity, o for anything else) and joins
 * the parts with a separator. splitIds reverses this into Value objects, and createLink uses it to
 * turn an entity id back into a DocumentLink. collectionValue copies a collection value into a
 * list, resolving document links to entities where a resolver knows their type. A single shared
 * date formatter serves all date keys, so every use of it is synchronized.
 */
package com.cyteto.v20.entity.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityResolver;
import com.cyteto.v20.util.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class EntityUtils {
	
	/**
	 * SimpleDateFormat is not thread-safe, so formatId and parseDateKey lock on this instance; the
	 * pattern keeps whole seconds only, so milliseconds are lost in an id.
	 */
	private static final DateFormat dateKeyFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
	
	
	/**
	 * Null becomes an empty part; a Value is unwrapped by its type and formatted again, so a Value
	 * holding the string "abc" gives the same part as the plain string "abc".
	 */
	private static String formatId( Object key ) {
		
		if ( key == null ) return "";
		
		if ( key instanceof String ) {
			
			// For example, "abc" becomes "sabc".
			return "s" + key;
			
		} else if ( key instanceof Date ) {
			
			synchronized ( dateKeyFormat ) {
				// Gives "d" followed by 14 digits in yyyyMMddHHmmss order.
				return "d" + dateKeyFormat.format( (Date)key );
			}
			
		} else if ( key instanceof Entity ) {
			
			return "e" + ((Entity)key).getId();
			
		} else if ( key instanceof Value ) {
			
			Value value = (Value)key;
			// value types: 0 string, 4 date, 5 date + time, 6 time
			if (value.getType() == Value.STRING ) {
				return formatId( value.stringValue() );
			}
			if (value.getType() == Value.DATE ) {
				// Date-typed values are formatted by recursing on their getTime() result, so the
				// prefix follows whatever type that call returns.
				return formatId( value.dateValue().getTime() );
			}
			if (value.getType() == Value.DATETIME ) {
				return formatId( value.dateTimeValue().getTime() );
			}
			if (value.getType() == Value.TIME ) {
				return formatId( value.timeValue().getTime() );
			}

			return formatId( value.stringValue() );
			
		} else {
			// Any other key uses its toString, so an Integer 42 becomes "o42".
			return "o" + key;
		}
		
	}
	
	
	
	/**
	 * Reverses formatId for one part; an empty part gives an empty string-typed Value, matching
	 * formatId's handling of null. Entity and object parts come back as plain string Values, so
	 * only strings and dates regain a typed value.
	 */
	private static Value parseId( String id ) throws ParseException {
		
		if ( id == null || id.length() == 0 ) {
			
			// is null
			return new Value( Value.STRING );
			
		} else {
			char c = id.charAt( 0 );
			if ( c == 's' ) {  // string
				
				return new Value( id.substring( 1 ) );
				
			} else if ( c == 'd' ) { // date + time
				
				// Throws ParseException if the remainder does not match the yyyyMMddHHmmss
				// pattern.
				return new Value( new DateTime( parseDateKey( id.substring( 1 ) ) ) );
				
			} else if ( c == 'e' ) { // entity
				
				return new Value( id.substring( 1 ) );
				
			} else if ( c == 'o' ) { // object
				
				return new Value( id.substring( 1 ) );
				
			} else {
				// unknown type
				return new Value( id );
			}
		}
		
	}
	
	
	
	/**
	 * A key whose text contains this separator would be split into extra parts by splitIds.
	 */
	private static final String KEYSEP = "::-::";
	
	
	
	/**
	 * For example, getId("a", null) gives "sa::-::", which splitIds turns into two Values, the
	 * second one empty.
	 */
	public static String getId( Object key1, Object key2 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 );
	}
	
	
	
	public static String getId( Object key1, Object key2, Object key3 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 ) + KEYSEP + formatId( key3 );
	}

	
	
	public static String getId( Object key1, Object key2, Object key3, Object key4 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 ) + KEYSEP + formatId( key3 ) + KEYSEP + formatId( key4 );
	}

	
	
	public static String getId( Object key1, Object key2, Object key3, Object key4, Object key5 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 ) + KEYSEP + formatId( key3 ) + KEYSEP + formatId( key4 ) + KEYSEP + formatId( key5 );
	}

	
	
	public static String getId( Object key1, Object key2, Object key3, Object key4, Object key5, Object key6 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 ) + KEYSEP + formatId( key3 ) + KEYSEP + formatId( key4 ) + KEYSEP + formatId( key5 ) + KEYSEP + formatId( key6 );
	}

	
	
	public static String getId( Object key1, Object key2, Object key3, Object key4, Object key5, Object key6, Object key7 ) {
		return formatId( key1 ) + KEYSEP + formatId( key2 ) + KEYSEP + formatId( key3 ) + KEYSEP + formatId( key4 ) + KEYSEP + formatId( key5 ) + KEYSEP + formatId( key6 ) + KEYSEP + formatId( key7 );
	}

	
	
	/**
	 * Trailing empty strings are kept, so trailing null parts are preserved and the array has one
	 * entry per key.
	 */
	public static Value[] splitIds( String id ) throws ParseException {
		// With the limit of -1, "sa::-::" splits into "sa" and an empty string rather than into
		// "sa" alone.
		String[] ids = id.split( KEYSEP, -1 );
		Value[] keys = new Value[ ids.length ];
		for ( int i = 0; i < ids.length; i++ ) {
			keys[ i ] = parseId( ids[ i ] );
		}
		return keys;
	}
	
	
	
	/**
	 * Parses a {@link Date} known to be in the proper format.
	 * @param string 
	 * @return
	 * @throws ParseException
	 */
	public static Date parseDateKey( String string ) throws ParseException {
		// Locks the formatter shared with formatId.
		synchronized ( dateKeyFormat ) {
			return dateKeyFormat.parse( string );
		}
	}
	
	

	/**
	 * Entries stay as Values unless the entry type is DOCUMENT_LINK, a resolver is given and it
	 * knows the link's type; only then is the resolved entity added instead. On AccessException or
	 * DataNotFoundException the entry is left out, so the result can be shorter than the source
	 * list, and the logged index refers to the position in the source list.
	 */
	public static Collection collectionValue( String clientId, Value collectionValue, byte entryType, String fieldName, EntityResolver entityResolver ) {
	
		Collection<Object> result = new ArrayList<>();
		
		ValueList valueCollection = collectionValue.collectionValue();
		for ( int i = 0; i < valueCollection.size(); i++ ) {
			Value entryValue = valueCollection.get( i );
			// entry type 8: document link
			if ( entryType == Value.DOCUMENT_LINK && entityResolver != null ) {
				DocumentLink link = entryValue.documentLinkValue();
				if ( entityResolver.knowsType( link ) ) {
					
					try {
						Entity entity = entityResolver.resolve( clientId, link, false );
						result.add( entity );
					} catch ( AccessException e ) {
						// no permission, what can we do?
					} catch ( DataNotFoundException ex ) {
						BsmLogger.logger.error( "Canot load '" + fieldName + "' #" + i + ": " + link );
					}
					
				} else {
					
					result.add( entryValue );
					
				}
			} else {
			
				result.add( entryValue );
			}
		}
		
		return result;
	}	

	
	
	public static DocumentLink createLink( Entity entity, String datastore ) throws ParseException {

		// The entity id must be in getId format; its parts become the link keys in the same order,
		// and a malformed date part raises ParseException.
		Value[] keys = splitIds( entity.getId() );
		return new DocumentLink( datastore, entity.getEntityType().getName(), keys );
		
	}	
	
}
