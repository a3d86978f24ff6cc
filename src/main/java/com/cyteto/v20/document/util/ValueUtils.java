/*
 * Converts between plain Java objects and Value. fromObject maps wrappers, dates, colours,
 * primitive and string arrays, lists and JSON arrays onto Value, recursing for list entries.
 * toObject maps a Value back to a requested Java type. matchCondition evaluates a comparison after
 * comparatorConstant turns a Comparator.Type into the byte constant Value uses. formatValue and
 * parseValue encode a single non-collection value as "type:text" and decode it again.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.util.Date;
import java.util.List;

public class ValueUtils
{


	/**
	 * Converts an object to a value. Only for object type, the "simple" value
	 * types. The object must not be complex, i.e. no Document.
	 * 
	 * @throws RuntimeException if a list entry could not be converted to a
	 *         document link
	 */
	public static Value fromObject( Object object, Byte listEntryType ) throws UnsupportedValueTypeException
	{

		// Checks run in this order; null fails every instanceof test, so it falls through to the
		// explicit null branch further down.
		if ( object instanceof Value )
		{
			return new Value ( (Value) object );
		}
		else if ( object instanceof ValueList )
		{
			return new Value ( (ValueList) object );
		}
		else if ( object instanceof List )
		{

			List<?> list = (List<?>) object;

			final ValueList result = new ValueList ();

			for ( Object colObj : list )
			{
				// listEntryType is unboxed for every list entry, so it must be non-null when the
				// list is non-empty. Link entries are parsed from their toString.
				if ( listEntryType.byteValue () == Value.DOCUMENT_LINK )
				{
					try
					{
						result.add ( new DocumentLink ( colObj.toString () ) );
					}
					catch ( MalformedDocumentLinkException ex )
					{
						throw new RuntimeException ( ex );
					}
				}
				else
				{
					// Nested lists recurse with the same entry type, so one entry type governs
					// every level.
					result.add ( fromObject ( colObj, listEntryType ) );
				}
			}

			return new Value ( result );

		}
		else if ( object instanceof Boolean )
		{
			return new Value ( ( (Boolean) object ).booleanValue () );
		}
		else if ( object instanceof String )
		{
			// Strings are trimmed, so " a " becomes "a".
			return new Value ( trim ( (String) object ) );
		}
		else if ( object instanceof Integer )
		{
			return new Value ( ( (Integer) object ).intValue () );
		}
		else if ( object instanceof Byte )
		{
			// Byte and Short values are widened to int values.
			return new Value ( ( (Byte) object ).intValue () );
		}
		else if ( object instanceof Short )
		{
			return new Value ( ( (Short) object ).intValue () );
		}
		else if ( object instanceof Long )
		{
			return new Value ( ( (Long) object ).longValue () );
		}
		else if ( object instanceof Float )
		{
			return new Value ( ( (Float) object ).floatValue () );
		}
		else if ( object instanceof Double )
		{
			return new Value ( ( (Double) object ).doubleValue () );
		}
		else if ( object instanceof DocumentLink )
		{
			return new Value ( (DocumentLink) object );
		}
		else if ( object instanceof DateTime )
		{
			return new Value ( (DateTime) object );
		}
		else if ( object instanceof Date )
		{
			// A java.util.Date is wrapped in a DateTime; a DateTime is tested first and kept as
			// is.
			return new Value ( new DateTime ( (Date) object ) );
		}
		else if ( object instanceof PureDate )
		{
			return new Value ( (PureDate) object );
		}
		else if ( object instanceof Color )
		{
			return new Value ( (Color) object );
		}
		else if ( object instanceof boolean[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (boolean[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (boolean[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof String[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (String[]) object ).length; ++i )
			{
				result.add ( new Value ( trim ( ( (String[]) object )[i] ) ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof byte[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (byte[]) object ).length; ++i )
			{
				// Each byte is widened to an int, keeping its sign; byte -1 becomes -1.
				result.add ( new Value ( (int) ( (byte[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof short[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (short[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (short[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof int[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (int[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (int[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof long[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (long[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (long[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof float[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (float[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (float[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof double[] )
		{
			ValueList result = new ValueList ();
			for ( int i = 0; i < ( (double[]) object ).length; ++i )
			{
				result.add ( new Value ( ( (double[]) object )[i] ) );
			}
			return new Value ( result );
		}
		else if ( object instanceof Gui5Ref )
		{
			// A Gui5Ref is stored as its text.
			return new Value ( object + "" );
		}
		else if ( object instanceof JSONArray )
		{
			JSONArray array = (JSONArray) object;
			int size = array.length ();
			ValueList list = new ValueList ();
			for ( int i = 0; i < size; ++i )
			{
				try
				{
					Object listEntry = array.get ( i );
					// For JSON arrays, an entry whose get fails with JSONException is logged and
					// left out. For example, a three-entry array failing at index 1 gives a
					// two-entry list. Conversion and link errors are rethrown as RuntimeException
					// instead.
					if ( listEntryType.byteValue () == Value.DOCUMENT_LINK )
					{
						list.add ( new DocumentLink ( listEntry.toString () ) );
					}
					else
					{
						list.add ( fromObject ( listEntry, listEntryType ) );
					}
				}
				catch ( UnsupportedValueTypeException ex )
				{
					throw new RuntimeException ( ex );
				}
				catch ( JSONException ex )
				{
					BsmLogger.log ( ex );
				}
				catch ( MalformedDocumentLinkException ex )
				{
					throw new RuntimeException ( ex );
				}
			}
			return new Value ( list );
		}
		else if ( object == null )
		{
			// null becomes a null STRING value, as JSONObject.NULL does below.
			return new Value ( Value.STRING );
		}
		else if ( object.getClass ().isEnum () )
		{ // Enum
			// An enum constant is stored by its toString.
			return new Value ( object + "" );
		}
		else if ( object == JSONObject.NULL )
		{
			return new Value ( Value.STRING );
		}
		else
		{
			throw new UnsupportedValueTypeException ( object.getClass () );
		}

	}


	public static Value fromObject( Object object ) throws UnsupportedValueTypeException
	{
		// Passes entry type 0, so list conversion always has a non-null entry type.
		return fromObject ( object, Byte.valueOf ( (byte) 0 ) );
	}


	private static String trim( String st )
	{
		return st == null ? null : st.trim ();
	}


	public static boolean matchCondition( Value currentValue, Comparator.Type comparator, Value value, boolean caseSensitive )
	{

		return matchCondition ( currentValue, comparatorConstant ( comparator ), value, caseSensitive );

	}


	public static boolean matchCondition( Value currentValue, byte comparatorType, Value comparator, boolean caseSensitive )
	{

		// A missing current value never matches.
		if ( currentValue == null )
			return false;

		// For collections, "contains text" against a null comparison value is false, and
		// CONTAINS_ONE tests membership through CollectionUtils.contains. Every other case goes to
		// Value.compareTo.
		if ( currentValue.getType () == Value.COLLECTION )
		{
			// A list never matches "contains text" against a null value
			if ( comparatorType == Value.CONTAINS &&
			     ( comparator == null || comparator.isNull () ) )
				return false;

			if ( comparatorType == Value.CONTAINS_ONE )
			{
				return CollectionUtils.contains ( currentValue.collectionValue (), comparator, true );
			}

		}

		return currentValue.compareTo ( comparatorType, comparator, caseSensitive );

	}


	public static byte comparatorConstant( Comparator.Type comparatorType )
	{

		// Each Comparator.Type maps to its Value byte constant. Any unlisted type, including null,
		// falls through to LINKS_TO.
		if ( comparatorType == Comparator.Type.Equal )
		{
			return Value.EQUAL;
		}
		else if ( comparatorType == Comparator.Type.NotEqual )
		{
			return Value.NOT_EQUAL;
		}
		else if ( comparatorType == Comparator.Type.Less )
		{
			return Value.LESS;
		}
		else if ( comparatorType == Comparator.Type.LessOrEqual )
		{
			return Value.LESS_OR_EQUAL;
		}
		else if ( comparatorType == Comparator.Type.Greater )
		{
			return Value.GREATER;
		}
		else if ( comparatorType == Comparator.Type.GreaterOrEqual )
		{
			return Value.GREATER_OR_EQUAL;
		}
		else if ( comparatorType == Comparator.Type.StartsWith )
		{
			return Value.STARTS_WITH;
		}
		else if ( comparatorType == Comparator.Type.EndsWith )
		{
			return Value.ENDS_WITH;
		}
		else if ( comparatorType == Comparator.Type.ContainsText )
		{
			return Value.CONTAINS;
		}
		else if ( comparatorType == Comparator.Type.ContainsElement )
		{
			return Value.CONTAINS_ONE;
		}
		else
		{
			return Value.LINKS_TO;
		}

	}

	/**
	 * Encodes a value as its type number, a colon, then its string value. A null value keeps only
	 * the type, so type 3 null gives "3:". Collections are rejected.
	 */
	public static String formatValue( Value value ){
		if( value.getType() == Value.COLLECTION ){
			throw new UnsupportedOperationException ( "Collection not supported" );
		}
		// Always store the type, even if null.
		if ( value.isNull () ){
			return value.getType() + ":";
		}
		else{
			return value.getType() + ":" + value.stringValue();
		}
	}

	public static Value parseValue( String value ){


		// The split is at the first colon, so the text may itself contain colons: "3:a:b" gives
		// type 3 and text "a:b". Input without a colon makes substring throw, and a non-numeric
		// prefix makes Byte.parseByte throw.
		int sep = value.indexOf ( ':' );
		byte type = Byte.parseByte ( value.substring ( 0,sep ) );
		// A colon at the end decodes as a null value of that type, matching how formatValue writes
		// nulls.
		if ( sep == value.length () - 1  ) {
			return new Value ( type );
		}
		else {
			return new Value ( value.substring ( sep + 1 ), type );
		}

	}


	public static Object toObject( Value value, Class<?> type ) throws UnsupportedValueTypeException
	{
		return toObject ( value, type, false );
	}


	public static Object toObject( Value value, Class<?> type, boolean useReferenceKeyOnly ) throws UnsupportedValueTypeException
	{

		// A null value returns null whatever the target type, including primitive types.
		if ( value.isNull () )
		{
			return null;
		}
		else if ( type == String.class )
		{ // String
			// With useReferenceKeyOnly, a document link becomes its primary key text for a
			// standard link, otherwise its id text. Without that flag, the string value is used.
			if ( value.getType () == Value.DOCUMENT_LINK && useReferenceKeyOnly )
			{
				DocumentLink link = value.documentLinkValue ();
				if ( link.isStandardLink () )
				{
					return "" + link.getPrimaryKey ();
				}
				else
				{
					return link.getId ().toString ();
				}
			}
			else
			{
				return value.stringValue ();
			}
		}
		else if ( type == Integer.class ||
		          type == Integer.TYPE )
		{
			return Integer.valueOf ( value.intValue () );
		}
		else if ( type == Long.class ||
		          type == Long.TYPE )
		{
			return Long.valueOf ( value.longValue () );
		}
		else if ( type == Float.class ||
		          type == Float.TYPE )
		{
			// The cast ensures a float is passed to Float.valueOf.
			return Float.valueOf ( (float) value.floatValue () );
		}
		else if ( type == Double.class ||
		          type == Double.TYPE )
		{
			return Double.valueOf ( value.doubleValue () );
		}
		else if ( type == Boolean.class ||
		          type == Boolean.TYPE )
		{
			return Boolean.valueOf ( value.booleanValue () );
		}
		else if ( type == PureDate.class )
		{
			return new PureDate ( value.dateValue () );
		}
		else if ( type == List.class )
		{

			return value.collectionValue ().toList ();

		}
		else if ( type == DocumentLink.class )
		{
			return value.documentLinkValue ();
		}
		else if ( type == Date.class )
		{
			// A Date is taken from the value's DateTime.
			return value.dateTimeValue ().getTime ();
		}
		else if ( type == Time.class )
		{
			return new Time ( value.timeValue () ); // todo: Timezone - test if
													// necessary
		}
		else
		{

			// Any other target type is rejected with the class that was requested.
			throw new UnsupportedValueTypeException ( type );

		}

	}

}
