package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.document.legacy.LegacyValueType;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FixDateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Represents a value which can be used in a document or expression.
*/
public class Value implements Expressions, Comparable<Value>, Nullable, Serializable, LegacyValueType {

	private static final long   serialVersionUID  = 1L;

	/** Equality comparison. */
	public final static byte EQUAL             = 0;

	/** Non-equality comparison. */
	public final static byte NOT_EQUAL         = 1;

	/** Lesser comparison. */
	public final static byte LESS              = 2;

	/** Lesser-or-equality comparison. */
	public final static byte LESS_OR_EQUAL     = 3;

	/** Greater comparison. */
	public final static byte GREATER           = 4;

	/** Greater-or-equality comparison. */
	public final static byte GREATER_OR_EQUAL  = 5;

	/** Prefix test. */
	public final static byte STARTS_WITH       = 6;

	/** Suffix test. */
	public final static byte ENDS_WITH         = 7;

	/** Containment test. */
	public final static byte CONTAINS          = 8;

	/** Single containment test. */
	public final static byte CONTAINS_ONE      = 9;

	/** Link test. */
	public final static byte LINKS_TO          = 10;
	
	
	protected byte type;

	protected Object value;

	protected boolean changed = false;

	/**
	 * This one formatter is shared by every Value and used for both parsing and formatting. The
	 * German locale makes the comma the decimal separator and the dot the grouping separator, so
	 * 1234.5 formats as "1.234,5" and "1,5" parses as 1.5. NumberFormat instances are not
	 * thread-safe, so every use is wrapped in synchronized on this object.
	 */
	protected static NumberFormat numberFormat =
		NumberFormat.getNumberInstance( Locale.GERMAN);

	static {
		// Allows up to ten fraction digits when formatting. Anything smaller than that is rounded
		// away in stringValue.
		numberFormat.setMaximumFractionDigits( 10 );
	}

	
	
	
	// creation methods
	// ---------------------------------------------------------------------------------------------
	
	/** Creates a new <code>Value</code> object.
		@param  newType  The internal data type number of the value.
	*/
	public static Value create( byte newType ) {

		return new Value( newType );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( Value original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( String original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( int original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( long original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( double original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( boolean original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( DateTime original ) {

		return new Value( original );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( DocumentLink original ) {

		// The link is duplicated by default, so this Value never shares the caller's object.
		return create( original, true );

	}


	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( DocumentLink original, boolean createDuplicate ) {

		return new Value( original, createDuplicate );

	}

	
	/** Creates a new <code>Value</code> object.
		@param  original  The value to copy.
	*/
	public static Value create( ValueList original ) {

		return new Value( original );

	}
	
	
	
	
	
	// constructor and set methods
	// ---------------------------------------------------------------------------------------------
	
	/** Creates a new <code>Value</code> object with an emtpy value.
		@param  newType  The internal data type number of the value.
	*/
	public Value( byte newType ) {

		this.type            = newType;
		value                = null;
		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a String.
	*/
	public Value( String newValue ) {

		type  = STRING;
		value = null;

		// Null or empty text leaves the value null, so isNull is true.
		if ( newValue != null && newValue.length() > 0 ) {

			setValueImpl( newValue );

		}

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a long value.
	*/
	public Value( long value ) {
	
		type  = INTEGER;
		
		setValueImpl( value );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from an int value.
	*/
	public Value( int value ) {
	
		type  = INTEGER;

		setValueImpl( value );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a Color value.
	*/
	public Value( Color color ) {

		type  = INTEGER;

		if ( color != null ) {

			// getRGB includes the alpha byte, so opaque colours are stored as negative numbers:
			// opaque white is -1.
			setValueImpl( color.getRGB() );

		}

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a double value.
	*/
	public Value( double value ) {
	
		type  = FLOAT;
		
		setValueImpl( value );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a boolean value.
	*/
	public Value( boolean value ) {
	
		type  = BOOLEAN;
		
		setValueImpl( value );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a DateTime value.
	*/
	public Value( DateTime value ) {
	
		type  = DATETIME;
		
		setValueImpl( value );

		setUnchanged();

	}

	
	/** Creates a new <code>Value</code> object from a FixDateTime value.
	*/
	public Value( FixDateTime value ) {
	
		type  = DATETIME;
		
		setValueImpl( new DateTime( value ) );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object which is a collection Value and contains the given
		list. The content of the given <code>ValueList</code> is stored in a new <code>ValueList</code>
		which is used internally.
		@param  value  A list object containing the Values of the collection.
	*/
	public Value( ValueList value ) {

		type = COLLECTION;

		setValueImpl( value );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object which contains a single embedded document
		reference. The <code>DocumentLink</code> is used internally.
		@param  value  A <code>DocumentLink</code> containing the information about the 
		               embedded document.
	*/
	public Value( DocumentLink value ) {

		this( value, true );

	}


	/** Creates a new <code>Value</code> object which contains a single embedded document
		reference. 
		@param  value  A <code>DocumentLink</code> containing the information about the 
		               embedded document.
		@param  createDuplicate  If true, then a deep copy of the <arg>value</arg> is 
		                         created and used.
	*/
	public Value( DocumentLink value, boolean createDuplicate ) {

		type = DOCUMENT_LINK;

		setValueImpl( value, createDuplicate );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from an existing value.
	*/
	public Value( Value original ) {

		// With a null original the type stays at the byte default 0.
		if ( original != null ) {
			type = original.type;
		}

		setValueImpl( original );

		setUnchanged();

	}
	
	
	
	
	/** Creates a new <code>Value</code> object from a string lexem.
		@param  value  The original value as a string.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( String value, byte newType ) {
			
		// The type is preset so that setValue restores STRING, and convertTo then moves to the
		// requested type.
		type = STRING;
	
		setValue( value );
		
		convertTo( newType );

		// Called last because setValue and convertTo set the change flag during construction.
		setUnchanged();

	}



	/** Creates a new <code>Value</code> object from a long value.
		@param  value  The original value as a long.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( long value, byte newType ) {
			
		type = INTEGER;
			
		setValue( value );
		
		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from an int value.
		@param  value  The original value as an int.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( int value, byte newType ) {
			
		type = INTEGER;
			
		setValue( value );
		
		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a Color value.
		@param  color  The original value as a Color.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( Color color, byte newType ) {

		type = INTEGER;

		setValue( color.getRGB() );

		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a double value.
		@param  value  The original value as a double.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( double value, byte newType ) {
			
		type = FLOAT;
			
		setValue( value );
		
		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from a boolean value.
		@param  value  The original value as a boolean.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( boolean value, byte newType ) {
			
		type = BOOLEAN;
			
		setValue( value );
		
		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object from one of the DATE_ type values.
		@param  value  The original value in DATE_ format.
	    @param  newType  Type for the new <code>Value</code>.
	*/
	public Value( DateTime value, byte newType ) {
			
		type = DATETIME;

		setValue( value );

		convertTo( newType );

		setUnchanged();


    }


	/** Creates a new <code>Value</code> object from a collection.
		@param  value  The original value as a <code>ValueList</code>.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( ValueList value, byte newType ) {

		type = COLLECTION;

		setValue( value );

		convertTo( newType );

		setUnchanged();

	}


	/** Creates a new <code>Value</code> object which contains a single embedded document
		reference.
		@param  value  A <code>DocumentLink</code> containing the information about the 
		               embedded document.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( DocumentLink value, byte newType ) {

		type = DOCUMENT_LINK;

		setValue( value );

		convertTo( newType );

		setUnchanged();

	}


	/** Creates a copy of an existing <code>Value</code> object.
		@param  original  The original value.
		@param  newType  Type for the new <code>Value</code>.
	*/
	public Value( Value original, byte newType ) {

		type = original.type;

		setValue( original );

		convertTo( newType );

		setUnchanged();

	}






	/** Creates a new <code>Value</code> object from dates.
	*/
	public Value( Date value ) {
		this( new DateTime( value ) );
	}


	/** Creates a new <code>Value</code> object from dates.
	*/
	public Value( PureDate value ) {
		// A PureDate becomes a DATE, not a DATETIME.
		this( new DateTime( value ), DATE );
	}


	/** Creates a new <code>DOCUMENT_LINK</code> value with a link to the given document.
	*/
	public Value( Document document ) {
		this( new DocumentLink( document ) );
	}
	

	
	
	
	
	

	
	// parsing and converting
	// ---------------------------------------------------------------------------------------------
	
	/** Creates a <code>Value</code> object from the given string. The method tries to identify
	    the propper type (e.g. number) and creates a <code>Value</code> object with this type and
		the appropriate value. If it is not possible to identify a type, the string is used unchanged.
		@param  inputValue  string value
	*/
	public static Value createMostLikely( String inputValue ) {

		// The order of attempts matters. Document links come first, then time-only, date-time and
		// date-only text, then hex, and finally German-format numbers. Anything left stays a
		// STRING.
		if ( inputValue == null ) {

			return new Value( STRING );
		
		} else {

			try {

				DocumentLink documentLink = DocumentLink.parse( inputValue );

				return new Value( documentLink );

			} catch ( Exception ignore ) {

			}

			// Milliseconds are cleared so a parsed value can equal one stored through setValue,
			// which also drops milliseconds.
			DateTime dateTime = new DateTime();
																   
			dateTime.set( Calendar.MILLISECOND, 0 );

			try {

				dateTime.setTimeFromTimeString( inputValue, true );

				return new Value( dateTime );

			} catch ( Exception ignore ) {}
			
			try {

				dateTime.setTimeFromDateTimeString( inputValue, true );

				return new Value( dateTime );

			} catch ( Exception ignore ) {}

			try {

				dateTime.setTimeFromDateString( inputValue );

				return new Value( dateTime );

			} catch ( Exception ignore ) {}

			try {

				Long hex = parseHexImpl( inputValue );

				if ( hex != null ) {

					// Hex text becomes INTEGER, but decimal text always becomes FLOAT: "#1f" gives
					// INTEGER 31, while "42" gives FLOAT 42.0.
					return new Value( hex.longValue() );

				}

				synchronized ( numberFormat ) {

					String trimmed = inputValue.trim();
					ParsePosition position = new ParsePosition( 0 );
					Number number = numberFormat.parse( trimmed, position );

					if ( number == null || position.getIndex() < trimmed.length() ) {

						throw new ParseException( trimmed, position.getIndex() );

					}

					return new Value( number.doubleValue() );

				}

			} catch ( ParseException ignore ) {

				// An empty string reaches this point and ends up as a STRING whose value is null,
				// because the String constructor stores nothing for empty text.
				return new Value( inputValue );
			
			}
		
		}
	
    }




	/** Converts a Color to a hex string.
		@param  c  Color to convert.
		@return  The hex representation of <arg>c</arg>.
	*/
	public static String toHex( Color c ) {

		// The alpha byte is dropped and the result always has six hex digits, so opaque red
		// gives "ff0000".
		return Integer.toHexString( ( c.getRGB() & 0xffffff ) | 0x1000000 ).substring( 1 );

	}

	/** Converts an int to a hex string.
		@param  i  int value to convert.
		@return  The hex representation of <arg>i</arg>.
	*/
	public static String toHex( int i ) {

		return Integer.toHexString( i );

	}

	/** Converts a long to a hex string.
		@param  i  int value to convert.
		@return  The hex representation of <arg>i</arg>.
	*/
	public static String toHex( long i ) {

		return Long.toHexString( i );

	}

	
	/** Converts the given <code>String</code> to a boolean value.
	    <br/><br/>The values "false", "no" and "0" evaluate to <code>false</code>, all other values
		to <code>true</code>.
		@param input Input to parse
		@return The data type's representation of the input value.
    */
	public static boolean toBoolean( String input ) {

		input = input.trim().toLowerCase();

		if ( input.equals( "true" ) || input.equals( "yes" ) ) {

			return true;

		} else if ( input.equals( "false" ) || input.equals( "no" ) ) {
		
			return false;
		
		} else {
		
			// everything except "0" results in true!
			return !input.equals( "0" );
		
		}
		
	}
	
	
	/** Converts a String to an integer value.
	*/
	public static int toInt( String input ) {

		int result = 0;

		try {

			Long hex = parseHexImpl( input );

			if ( hex != null ) {

				// The cast keeps only the low 32 bits, so "#100000000" gives 0.
				result = (int) hex.longValue();

			} else {

				synchronized ( numberFormat ) {

					// NumberFormat.parse reads only as far as the number goes, so "12,7 kg" gives
					// 12. intValue truncates the fraction.
					result = numberFormat.parse( input.trim() ).intValue();

				}

			}

		} catch ( ParseException ignore ) {}
		
		return result;

	}


	/** Converts a String to a long value.
	*/
	public static long toLong( String input ) {

		long result = 0;

		try {

			Long hex = parseHexImpl( input );

			if ( hex != null ) {

				result = hex.longValue();

			} else {

				synchronized ( numberFormat ) {

					result = numberFormat.parse( input.trim() ).longValue();

				}

			}

		} catch ( ParseException ignore ) {}
		
		return result;

	}


	/** Converts a String to a floating point value.
	*/
	public static double toDouble( String input ) {

		double result = 0d;

		try {

			Long hex = parseHexImpl( input );

			if ( hex != null ) {

				result = hex.longValue();

			} else {

				synchronized ( numberFormat ) {
				
					result = numberFormat.parse( input.trim() ).doubleValue();

				}

			}

		} catch ( ParseException ignore ) {}
		
		return result;
		
	}


	/** Converts a hex String to a long.
	*/
	public static long parseHex( String input ) {

		Long hex = parseHexImpl( input );

		if ( hex == null ) {

			return 0;

		} else {

			return hex.longValue();

		}

	}


	/**
	 * Returns null for anything that is not written as hex, so callers can fall back to decimal
	 * parsing. Accepted forms are an optional leading '-', then either '#' or "0x"/"0X", then the
	 * hex digits: "#ff" gives 255 and "-0x10" gives -16. "10", an empty or null input, a bare
	 * "0x", and digits beyond the range of a long all give null.
	 */
	private static Long parseHexImpl( String input ) {

		try {

			boolean minus = false;

			input = input.trim();

			if ( input.charAt( 0 ) == '-' ) {

				minus = true;
				input = input.substring( 1 );

			}

			char c0 = input.charAt( 0 );

			if ( c0 == '#' ) {

				input = input.substring( 1 );

			} else if ( input.length() > 2 && c0 == '0' ) {

				char c1 = input.charAt( 1 );

				if ( c1 == 'x' || c1 == 'X' ) {

					input = input.substring( 2 );

				} else {

					return null;

				}

			} else {

				return null;

			}

			// Long.parseLong with radix 16 throws for digits that do not fit a signed long. The
			// catch below turns that into null.
			long result = Long.parseLong( input, 16 );

			if ( minus ) {

				result = -result;

			}

			return new Long( result );

		} catch ( Exception ignore ) {

			return null;

		}

	}
	
	
	
	
	
	
	
	
	
	
	
	// getting/setting value
	// ---------------------------------------------------------------------------------------------
	
	/** Sets a new string value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( String newValue ) {

		String stringValue = stringValue();

		boolean thisEmpty = stringValue == null || stringValue.length() == 0;
		boolean newEmpty = newValue == null || newValue.length() == 0;

		if ( thisEmpty && newEmpty ) {

			return false;

		} else if ( !thisEmpty && !newEmpty ) {

			if ( !stringValue.equals( newValue ) ) {

				// The text is replaced whenever it differs exactly. The change flag and the return
				// value follow StringUtils.equal with the flags given, so a difference that this
				// test treats as equal is stored without being reported.
				changed = !StringUtils.equal( stringValue, newValue, true, true, false );
				// Every setter keeps the declared type. The new data is stored under its own type,
				// then converted back, so an INTEGER Value given "12" still holds the Long 12
				// afterwards.
				byte realType = type;
				setValueImpl( newValue );
				convertTo( realType );
				return changed;

			} else {

				return false;

			}										  

		} else {

			changed = true;
			byte realType = type;
			setValueImpl( newValue );
			convertTo( realType );
			return true;

		}

	}


	/** Sets a new string value. The type of the <code>Value</code>
	    is set to STRING.
	*/
	private void setValueImpl( String newValue ) {
		
		type = STRING;
		value = newValue;
	
	}





	/** Sets a new int value.
	*/
	public boolean setValue( int newValue ) {
		return setValue( (long) newValue ); 
	}


	/** Sets a new number value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( long newValue ) {

		// A FLOAT compares as a double and every other type compares as a long. So a STRING "abc"
		// (long 0) given 0 reports no change and keeps "abc".
		if ( value == null ||
			 ( type == FLOAT && doubleValue() != newValue )   ||
			 ( type != FLOAT && longValue() != newValue ) ) {

			changed = true;
			byte realType = type;
			setValueImpl( newValue );
			convertTo( realType );
			return true;

		} else {

			return false;

		}

	}


	/** Sets a new number value. The type of the <code>Value</code>
	    is set to INTEGER.
	*/
	private void setValueImpl( long newValue ) {

    	type = INTEGER;
    	value = new Long( newValue );							

	}





	/** Sets a new number value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( double newValue ) {

		// NaN never equals itself, so setting NaN always counts as a change.
		if ( value == null || newValue != doubleValue() ) {

			changed = true;
			byte realType = type;
			setValueImpl( newValue );
			convertTo( realType );
			return true;

		} else {

			return false;
		}
		
	}


	/** Sets a new floating-point number value. The type of the <code>Value</code>
	    is set to FLOAT.
	*/
	private void setValueImpl( double newValue ) {

	    type = FLOAT;
	    value = new Double( newValue );							

	}





	/** Sets a new Boolean value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( boolean newValue ) {

		// The comparison goes through booleanValue, so a STRING "yes" given true reports no change
		// and keeps its text.
		if ( value == null || newValue != booleanValue() ) {

			changed = true;

			byte realType = type;
			setValueImpl( newValue );
			convertTo( realType );
			return true;
		
		} else {
		
			return false;

		}

	}


	/** Sets a new Boolean value. The type of the <code>Value</code>
	    is set to BOOLEAN.
	*/
	private void setValueImpl( boolean newValue ) {

		type = BOOLEAN;
		value = new Boolean( newValue );							

	}




	
	
	/** Sets a new date value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( DateTime newValue ) {

		boolean thisIsNull = isNull();
		boolean newValueIsNull = newValue == null || newValue.isNull();

		if ( thisIsNull && newValueIsNull ) {

			return false;

		} else {

			// This clears the milliseconds of the caller's own DateTime object, not only of the
			// stored copy.
			if ( newValue != null ) {
			
				newValue.set( Calendar.MILLISECOND, 0 );

			}

			if ( thisIsNull || newValueIsNull ) {

				changed = true;
				byte realType = type;
				setValueImpl( newValue );
				convertTo( realType );
				return true;
			
			} else { // ( !thisIsNull && !newValueIsNull )

				DateTime dateTime = dateTimeValue();

				// TIME values compare only as Time and DATE values only as PureDate. A new
				// DateTime on another day with the same time-of-day counts as no change for TIME.
				if ( type == TIME ) {

					Time time1 = new Time( dateTime );
					Time time2 = new Time( newValue );

					if ( time1.equals( time2 ) ) {
						return false;
					} else {
						changed = true;
						byte realType = type;
						setValueImpl( newValue );
						convertTo( realType );
						return true;
					}
					
				} else if ( type == DATE ) {
				
					PureDate date1 = new PureDate( dateTime );
					PureDate date2 = new PureDate( newValue );
					
					if ( date1.equals( date2 ) ) {
						return false;
					} else {
						changed = true;
						byte realType = type;
						setValueImpl( newValue );
						convertTo( realType );
						return true;
					}
					
				} else {
				
					if ( dateTime.equals( newValue ) ) {

						return false;

					} else {

						changed = true;
						byte realType = type;
						setValueImpl( newValue );
						convertTo( realType );
						return true;

					}
					
				}

			}

		}

	}


	/** Sets a new date value. The type of the <code>Value</code>
	    is set to DATETIME.
	*/
	private void setValueImpl( DateTime newValue ) {

		type = DATETIME;

		if ( newValue == null ) {

			value = null;

		} else {

			// Stores a copy with the milliseconds cleared, so the caller's later changes do not
			// reach this Value.
			value = new DateTime( newValue );
			((DateTime)value).set( Calendar.MILLISECOND, 0 );

		}								  

	}
	
	
	
	


	/** Sets a new collection value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( Collection<Value> newValue ) {

		ValueList collection = new ValueList();

		// The elements are copied into a fresh ValueList before the change test.
		collection.addAll( newValue );

		return setValue( collection );

	}


	/** Sets a new collection value. The original type of the <code>Value</code>
	    is restored and the new value is converted to it.
	    @return  true, if the value was actually modified
	*/
	public boolean setValue( ValueList newValue ) {

		// The identity test skips the case where the caller passes the list this Value already
		// holds. setValueImpl would otherwise clear that list before copying from it.
		if ( value == null || newValue == null || ( newValue != collectionValue() &&
		     !newValue.equals( collectionValue() ) ) ) {

			changed = true;
			byte realType = type;
			setValueImpl( newValue );
			convertTo( realType );
			return true;

		}

		return false;

	}


	/** Sets a new collection value. The type of the <code>Value</code>
	    is set to COLLECTION.
	*/
	private void setValueImpl( ValueList newValue ) {

		// The existing list is reused, so anyone holding the result of collectionValue sees the
		// new content. Any other current value is replaced by a new list.
		type = COLLECTION;

		if ( newValue == null ) {

			value = null;

		} else if ( !( value instanceof ValueList ) ) {

			value = new ValueList( newValue );

		} else {

			((ValueList)value).clear();
			
			((ValueList) value).add( newValue, false );

		}

	}


	/** Sets a new DocumentLink representing an embedded document.
	*/
	public boolean setValue( DocumentLink newValue ) {

		DocumentLink documentLinkValue = documentLinkValue();

		// The first equals call, with its flag set to true, decides whether anything is stored.
		// The second, with its flag set to false, decides whether a change is reported. So a link
		// can be replaced while this method returns false.
		if ( value == null && newValue == null ||
		     ( value != null && newValue != null && newValue.equals( documentLinkValue, true ) ) ) {

			// pointing to the same document so we don't need to change anything
  			return false;

		} else {

			boolean hasChanged = false;

			if ( ( value == null && newValue != null ) || 
		    	 ( value != null && newValue == null ) ) {

		    	changed = true;
		    	hasChanged = true;
    	
			} else

			if ( documentLinkValue != null && 
		    	 !newValue.equals( documentLinkValue, false ) ) {

		    	changed = true;
		    	hasChanged = true;

			}

			byte realType = type;

			setValueImpl( newValue, true );

			convertTo( realType );

			return hasChanged;

		}

	}


	/** Sets a new DocumentLink representing an embedded document.
		Not checking if there really is a change.
	*/
	private void setValueImpl( DocumentLink newValue, boolean createDuplicate ) {

			type = DOCUMENT_LINK;

			if ( newValue == null ) {

    	   		value = null;
    	
			} else
    	
			if ( createDuplicate ) {

    	   		// The copy keeps later changes to the caller's link out of this Value.
    	   		value = ( ( newValue == null ) ? null : newValue.createCopy() );

			} else {

				value = newValue;

			}

	}


	/** Sets a new value object.
		@return  true, if the new value differs from the old one.
	*/
	public boolean setValue( Value newValue ) {

		if ( newValue == this ) {

			return false;

		} else

		if ( newValue == null || newValue.value == null ) {

			// The type stays as it was. The return is the accumulated change flag, so it can be
			// true even when this call changed nothing.
			if ( value != null ) {

				changed = true;
				value = null;

			}

			return changed;

		} else

		if ( newValue.type == INTEGER ) {

			return setValue( newValue.longValue() );

		} else

		if ( newValue.type == FLOAT || newValue.type == FLOAT ) {

			return setValue( newValue.doubleValue() );

		} else

		if ( newValue.type == BOOLEAN ) {

			return setValue( newValue.booleanValue() );

		} else

		if ( newValue.type == DATE || newValue.type == TIME || newValue.type == DATETIME ) {

			return setValue( (DateTime) newValue.value );

		} else

		if ( newValue.type == COLLECTION ) {

			return setValue( (ValueList) newValue.value );

		} else

		if ( newValue.type == DOCUMENT_LINK ) {

			return setValue( (DocumentLink) newValue.value );

		} else {

    		return setValue( newValue.stringValue() );

		}

	}


	/** Assigns a new value. The type of the current <code>Value</code> is changed
	    if the new Value has another type.
	*/
	public void setValueImpl( Value newValue ) {

		if ( newValue == this ) {

			return;
		
		} else


		if ( newValue == null || newValue.value == null ) {

			if ( value != null ) {
			
				value = null;

			}

			// Copying an empty Value still takes over its type.
			if ( newValue != null ) {

				type = newValue.type;

			}

			return;

		} else

		if ( newValue.type == INTEGER ) {

			setValueImpl( newValue.longValue() );

		} else

		if ( newValue.type == FLOAT || newValue.type == FLOAT ) {

			setValueImpl( newValue.doubleValue() );
		
		} else

		if ( newValue.type == BOOLEAN ) {

			setValueImpl( newValue.booleanValue() );

		} else

		if ( newValue.type == DATE || newValue.type == TIME || newValue.type == DATETIME ) {

			setValueImpl( (DateTime) newValue.value );
			// setValueImpl always sets DATETIME, so the real date kind is restored here.
			type = newValue.type;  // DateTime can be Date, Time or DateTime

		} else

		if ( newValue.type == COLLECTION ) {

			setValueImpl( (ValueList) newValue.value );

		} else

		if ( newValue.type == DOCUMENT_LINK ) {

			setValueImpl( (DocumentLink)newValue.value, true );

		} else {


    		setValueImpl( newValue.stringValue() );

		}

	}



	
	
	
	
	
	
	
	
	
	
	
	
	
	/** Converts the internal value to a new type.
	*/
	public void convertTo( byte newType ) {
	
		if ( type == newType ) {

			return;

		}

		// The change flag is set even when the value is null and only the type changes. This is
		// why constructors call setUnchanged last.
		changed = true;

		if ( isNull() ) {
		
			value = null;

		} else {
			
			// Each branch reads the old representation through the getters, so the type field must
			// be updated only after the new value is built.
			if ( newType == STRING ) {

				value = stringValue();

			} else 

			if ( newType == INTEGER ) {

				value = new Long( longValue() );

			} else 

			if ( newType == FLOAT ) {

				value = new Double( doubleValue() );

			} else

			if ( newType == BOOLEAN ) {

				value = new Boolean( booleanValue() );

			} else

			if ( newType == DATE ) {

				value = new DateTime( dateValue() );
				((DateTime)value).set( Calendar.MILLISECOND, 0 );

			} else

			if ( newType == DATETIME ) {

				value = new DateTime( dateTimeValue() );
				((DateTime)value).set( Calendar.MILLISECOND, 0 );

			} else

			if ( newType == TIME ) {

				value = new DateTime( timeValue() );
				((DateTime)value).set( Calendar.MILLISECOND, 0 );

			} else

			if ( newType == COLLECTION ) {
			
				ValueList collectionValue = collectionValue();
				
				if ( collectionValue == null ) {
					value = new ValueList();
				} else {
					value = new ValueList( collectionValue );
				}
				
			} else

			if ( newType == DOCUMENT_LINK ) {
			
				value = new DocumentLink( documentLinkValue() );
			
			}

		}
		
		type = newType;
		
	}
	
	
	
	
	
	/** Returns the type of value.
	*/
	public byte getType() {
	
		return type;
		
	}



	
	
	
	/** Checks if this object is NULL, which means no <code>value</code> found.
	*/
	public boolean isNull() {

		// An empty collection and a DateTime that reports itself null both count as no value.
		return value == null ||
		       ( value instanceof ValueList && ((ValueList)value).size() == 0 ) ||
		       ( value instanceof DateTime && ((DateTime)value).isNull() );

	}
	
	
	
	
	
	
	
	
	
	
	
	/** 
	 * Returns a String representation of the value.
	*/
	public String stringValue() {
		
		String result = null;

        if ( value != null ) {

            if ( type == STRING ) {

                result = (String) value;

            } else 

            if ( type == INTEGER ) {

                result = ((Long) value).toString();

            } else 

            if ( type == FLOAT ) {

				if ( !Double.isInfinite( ((Double) value).doubleValue() ) &&
					 !Double.isNaN( ((Double) value).doubleValue() ) ) {
						 
					synchronized ( numberFormat ) {

						result = numberFormat.format( (Double) value );

						// A tiny negative number formats as "-0" once cut to ten fraction digits;
						// for example -0.00000000001 gives "-0". It is shown as "0" so it matches
						// the text for zero.
						if ( result.equals( "-0" ) ) {

							result = "0";

						}

					}

				} else {

					result = "Invalid value " + value.toString();
						
				}

            } else 

            if ( type == BOOLEAN ) {

                result = ((Boolean) value).booleanValue() ? "1" : "0";

            } else

            if ( type == DATE ) {

				result = ((DateTime) value).getDateString();

            } else

            if ( type == DATETIME ) {

    			result = ((DateTime) value).getDateTimeString();

            } else

			if ( type == TIME ) {

				result = ((DateTime) value).getTimeString();

			} else

			if ( type == COLLECTION ) {

				result = ((ValueList) value).toString();

			} else

			if ( type == DOCUMENT_LINK ) {

				result = ((DocumentLink) value).toString();	

			}

        }

		return result;

	}


	/** 
	 * Returns a number value.
	*/
	public long longValue() {

		long result = 0;

		if ( value != null ) {

    		if ( type == STRING ) {   

    			// Unparseable text yields 0, and the German format reads a leading number and
    			// ignores the rest, so "12abc" gives 12.
    			result = toLong( (String) value );

    		} else 

    		if ( type == INTEGER ) {

    			result = ( (Long) value ).longValue();

    		} else 

    		if ( type == FLOAT ) {

    			// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
    			result = ( (Double) value ).longValue();

    		} else 

    		if ( type == BOOLEAN ) {

    			result = ((Boolean) value).booleanValue() ? 1 : 0;

    		} else

    		if ( type == DATE ) {

    			result = ((DateTime) value).getTime().getTime();
    			
    		} else

   			if ( type == DATETIME ) {

	    		result = ((DateTime) value).getTime().getTime();

       		} else

			if ( type == TIME ) {

				// A TIME reads as minutes since midnight, so 14:30 gives 870. Seconds are dropped,
				// and doubleValue returns the same number.
				result = 60 * ((DateTime) value).get( Calendar.HOUR_OF_DAY );
				result += (long) ((DateTime) value).get( Calendar.MINUTE );

      		} else

			if ( type == COLLECTION ) {

				result = ((ValueList) value).size();

			} else

			if ( type == DOCUMENT_LINK ) {



			}

		}

		return result;
		
	}


	public Date javaDateValue() {
		
		Date result = null;

		if ( value != null ) {

    		if ( type == DATE ) {

    			result = ((DateTime) value).getTime();
    			
    		} else

   			if ( type == DATETIME ) {

	    		result = ((DateTime) value).getTime();

       		} else

			if ( type == TIME ) {

				result = ((DateTime) value).getTime();

      		}

		}

		return result;
		
	}
	

	public int intValue() {

		return (int) longValue();

	}
	
	
	public Color colorValue() {

		// new Color(int) ignores the top byte and always gives an opaque colour.
		return new Color( (int) longValue() );

	}


	public double doubleValue() {

		double result = 0;
			
		if ( value != null ) {

			if ( type == STRING ) {   

			    result = toDouble( (String) value );

			} else

            if ( type == FLOAT ) {

			    result = ( (Double) value ).doubleValue();

			} else {

				result = longValue();

            }
                
        }

		return result;

    }


	public double floatValue() {
	
		return doubleValue();
	
	}

		
	

	
	public boolean booleanValue() {

		boolean result = false;

		if ( value != null ) {

			if ( type == STRING ) {   

				// Only the first character decides "0…" and "1…". So "01" is false and "10" is
				// true. Unlike toBoolean, "no" counts as true here.
				if ( ( (String) value ).length() == 0 ) {
					
					result = false;

				} else

				if ( ( (String) value ).charAt( 0 ) == '0' ) {
				
					result = false;

				} else 

				if ( ( (String) value ).charAt( 0 ) == '1' ) {
				
					result = true;

				} else 

				if ( ( (String) value ).toLowerCase().equals( "false" ) ) {
				
					result = false;
					
				} else

				if ( ( (String) value ).toLowerCase().equals( "true" ) ) {
					
					result = true;

				} else {
					
					// any string is counted as true
					result = true;

				}

			} else

    		if ( type == INTEGER ) {

    			result = intValue() != 0;

    		} else

    		if ( type == FLOAT ) {

    			result = doubleValue() != 0.0;

    		} else

    		if ( type == BOOLEAN ) {

    			result = ((Boolean) value).booleanValue();

    		} else

			if ( type == DATE ) {

			} else

    			if ( type == DATETIME ) {

				} else

				if ( type == TIME ) {

      			} else

				if ( type == COLLECTION ) {

				} else

				if ( type == DOCUMENT_LINK ) {

				}

		}

		return result;

    }
	
	
	
	
	
	
	public DateTime dateValue() {

		DateTime result = null;

		if ( value != null ) {
		 
			if ( type == STRING ) {
			 
				try {
				 
					// Text that fails to parse gives null rather than an exception. Numbers are
					// read as epoch milliseconds.
					result = new DateTime( stringValue(), false );
				
				} catch ( Exception ignore ) {}
			
			} else

        	if ( type == INTEGER ) {

        	    result = new DateTime( longValue() );

			} else

        	if ( type == FLOAT ) {

        	    result = new DateTime( (long) doubleValue() );

        	} else

     		if ( type != BOOLEAN ) {

        		if ( type == DATE ) {

        		    result = new DateTime( (DateTime)value );

        		} else {
			
        			if ( type == DATETIME ) {

        			    result = new DateTime( (DateTime)value );

        			} else

        			if ( type == TIME ) {

        			    // A TIME has no date of its own, so its date is taken as the current day.
        			    result = new DateTime();

        		    } 

        		}

      		}

		}

		// Only the calendar day is kept; the time of day is set to midnight.
		if ( result != null ) {

			result.set( Calendar.HOUR_OF_DAY, 0 );
			result.set( Calendar.MINUTE, 0 );
			result.set( Calendar.SECOND, 0 );
			result.set( Calendar.MILLISECOND, 0 );

		}

		return result;

	}
	
	
	
	
	
	public DateTime dateTimeValue() {

		DateTime result = null;

		if ( value != null ) {
		 
			if ( type == STRING ) {
			 
				try {
				 
					result = new DateTime( stringValue(), false );
				
				} catch ( Exception ignore ) {}
			
			} else

        	if ( type == INTEGER ) {

        	    result = new DateTime( longValue() );

        	} else

        	if ( type == FLOAT ) {

        	    result = new DateTime( (long) doubleValue() );

        	} else

     		if ( type != BOOLEAN ) {

        		if ( type == DATE ) {

        		    result = new DateTime( (DateTime)value );

        		} else {
			
        			if ( type == DATETIME ) {

        			    result = new DateTime( (DateTime)value );

        			} else

        			if ( type == TIME ) {

        			    result = new DateTime( (DateTime)value );

        		    } 

				}

			}

		}

		if ( result != null ) {

			result.set( Calendar.MILLISECOND, 0 );

		}

		return result;

	}
	
	
	
	
	
	public DateTime timeValue() {

		DateTime result = null;

		if ( value != null ) {
		 
			if ( type == STRING ) {

				try {
			 
					result = new DateTime( stringValue(), false );
			
				} catch ( Exception ex ) {
			
					// If the text is not a full date, it is parsed as a one-point period "t-t",
					// and its start is taken. An exception from this second parse is passed on.
					String timeString = this.stringValue();
					result = TimePeriod.parse( timeString + "-" + timeString ).getStart();
				
				}
			
			} else

        	if ( type == INTEGER ) {

        		result = new DateTime( longValue() );

        	} else

        	if ( type == FLOAT ) {

        		result = new DateTime( (long) doubleValue() );

        	} else

     		if ( type != BOOLEAN ) {

        		if ( type == DATE ) {

        		    result = new DateTime( this.dateTimeValue() );

        		} else {
			
        			if ( type == DATETIME ) {

        				result = new DateTime( this.dateTimeValue() );

        			} else

        			if ( type == TIME ) {

        			    result = new DateTime( this.dateTimeValue() );

        		    } 

				}

			}

		}

		// Whatever the source, the result sits on the current day with milliseconds cleared. A
		// DATETIME on any day becomes today at the same hour, minute and second.
		if ( result != null ) {

			DateTime today = new DateTime();
			today.set( Calendar.HOUR_OF_DAY, result.get( Calendar.HOUR_OF_DAY ) );
			today.set( Calendar.MINUTE, result.get( Calendar.MINUTE ) );
			today.set( Calendar.SECOND, result.get( Calendar.SECOND ) );
			today.set( Calendar.MILLISECOND, 0 );
			result = today;

		}

		return result;

	}
	
	
	
	
	
	public ValueList collectionValue() {

		// This returns the live list, not a copy. A COLLECTION with no value gets an empty list
		// created on demand, which takes over this Value's change flag.
		if ( type == COLLECTION ) {

			if ( value == null ) {
			
				value = new ValueList();

				if ( changed ) {
					
					((ValueList) value).setChanged();

				} else {

					((ValueList) value).setUnchanged();
				
				}
				
			}

			return (ValueList) value;

		} else {
			
			return null;

		}

	}


	public List<Value> listValue() {

		// An empty collection counts as null here, so the result is never an empty list.
		if ( isNull() ) {

			return null;

		}

		return collectionValue().toList();

	}


	public DocumentLink documentLinkValue() {

		if ( type == DOCUMENT_LINK ) {

			if ( value == null ) {

				return null;

			} else {
		
				// This returns a copy, so changing the result never alters this Value. A STRING is
				// parsed as a link, and unparseable text gives null.
				return ( (DocumentLink)value ).createCopy();
			
			}

		} else

		if ( type == STRING ) {

			try {

				if ( value == null ) {

					return null;

				} else {

					return DocumentLink.parse( stringValue() );

				}

			} catch ( MalformedDocumentLinkException ex1 ) {

				return null;

			}

		} else {

			return null;

		}

	}




	/** Rounds a number to the given number of decimal places.
	*/
	public void round( int precision ) {

		if ( !isNull() && !Double.isInfinite( doubleValue() ) && !Double.isNaN( doubleValue() ) ) {

			double before = doubleValue();
			// BigDecimal.valueOf goes through the shortest decimal text of the double, so 2.675 is
			// rounded as exactly 2.675 and gives 2.68 at two places. HALF_UP rounds halves away
			// from zero, so -2.5 at zero places gives -3.
			BigDecimal bd = BigDecimal.valueOf( before );
			bd = bd.setScale( precision, RoundingMode.HALF_UP );
			double after = bd.doubleValue();
			setValue( after );
			// A change made before rounding stays flagged; rounding that moves the number flags one
			// too.
			changed = changed || before != after;

		}

	}


	/** Rounds a number to the given number of decimal places.
	*/
	public static double round( double v, int precision ) {
		
		if ( !Double.isInfinite( v ) &&
			 !Double.isNaN( v ) &&
			 v != 0.0 ) {
			
			// The power of ten is cast to int, so the precision must stay within what an int can
			// hold, which is at most nine places.
			int pow = (int) Math.pow( 10, precision );

			double dv = v * pow;

			// Rescaling to six places first removes binary noise before rounding. For example,
			// 1.005 * 100 is 100.49999999999999, which becomes 100.5 and then rounds to 101,
			// giving 1.01. Math.round rounds halves toward positive infinity, so -0.125 at two
			// places gives -0.12.
			BigDecimal bd = BigDecimal.valueOf( dv );
			bd = bd.setScale( 6, RoundingMode.HALF_UP );
			dv = bd.doubleValue();
			dv = (double) Math.round( dv );

			return dv / pow;

		} else {

			return v;

		}

	}


	public boolean containsFreetext( String freetext, boolean caseSensitive ) {
		
		if ( type == COLLECTION ) {
		
			boolean found = false;
		
			for ( int i = 0; value != null && i < ((ValueList) value).size(); i ++ ) {
				
				String stringValue = ((ValueList) value).get( i ).stringValue();
				
				if ( stringValue != null &&
					 ( ( caseSensitive && stringValue.indexOf( freetext ) > -1 ) ||
			  		   ( !caseSensitive && stringValue.toUpperCase().indexOf( freetext.toUpperCase() ) > -1 ) ) ) {

					found = true;
					break;
					
				}

			}

			return found;

		} else {

			String stringValue = stringValue();
		
			if ( stringValue == null ) {

				return false;

			} else
			
			if ( caseSensitive ) {

				return stringValue.indexOf( freetext ) > -1;

			} else {

				return stringValue.toUpperCase().indexOf( freetext.toUpperCase() ) > -1;

			}
			
		}
		
	}
	
	
	
	
	
	
	
	
	
	// comparation
	// ---------------------------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo( Value other ) {

		if ( isNull() ) {

			if ( other.isNull() ) {

				return 0;

			} else {

				return -1;

			}

		} else if ( other.isNull() ) {

			return 1;

		}

		if ( type == STRING ) {
	
			if ( other.type == DOCUMENT_LINK ) {

				String otherString = other.documentLinkValue().toString();

				return StringUtils.compare( (String)value, otherString, true, true, false );

			} else {

				return StringUtils.compare( (String)value, other.stringValue(), true, true, false );

			}

		} else if ( type == INTEGER ) {

			// Both sides are read as long. A FLOAT on the right is truncated, so INTEGER 2 versus
			// FLOAT 2.9 gives 0.
			return Long.compare( longValue(), other.longValue() );
	
		} else if ( type == FLOAT ) {

			double diff = doubleValue() - other.doubleValue();

			if ( diff < 0 ) {

				return -1;

			} else if ( diff > 0 ) {

				return  1;

			} else {

				return  0;

			}

		} else if ( type == BOOLEAN ) {

			if ( booleanValue() ) {

				if ( other.booleanValue() ) {

					return 0;

				} else {

					return 1;

				}

			} else {

				if ( other.booleanValue() ) {

					return -1;

				} else {

					return 0;

				}

			}
		
		} else if ( type == DATE || type == DATETIME ) {

			// A date compared with a non-date type gives -1 whichever side it is on. This ordering
			// is only consistent among values of one type.
			if ( other.type == DATE || other.type == DATETIME ) {
			
			   return ((DateTime)value).compare( other.dateTimeValue() );

			} else {

				return -1;

			}

		} else if ( type == TIME ) {

			if ( other.type == TIME ) {

			   return ((DateTime)value).compareTo( other.dateTimeValue() );

			} else {

				return -1;

			}

		} else if ( type == COLLECTION ) {

			if ( other.type == COLLECTION ) {

			   return ((ValueList)value).size() - other.collectionValue().size();

			} else {

				return -1;

			}

		} else if ( type == DOCUMENT_LINK ) {

			String thisString = ( (DocumentLink)value ).toString();
			String otherString = null;

			if ( other.type == DOCUMENT_LINK ) {

				otherString = other.documentLinkValue().toString();

			} else {

				otherString = other.stringValue();

			}

		    return thisString.compareTo( otherString );

		} else {

			return -1;

		}

	}
 
	
	/** Compares two values. 
	*/
	public boolean compareTo( Comparator.Type comparator, Value second ) {
		return compareTo( Comparator.toByte( comparator ), second );
	}


	/** Compares two values. 
	*/
	public boolean compareTo( Comparator.Type comparator, Value second, boolean caseSensitive ) {
		return compareTo( Comparator.toByte( comparator ), second, caseSensitive );
	}


	/** Compares two values. 
	*/
	public boolean compareTo( byte comparator, Value second ) {

		return compareTo( comparator, second, true );

	}

	/** Compares two values. 
	*/
	public boolean compareTo( byte comparator, Value second, boolean caseSensitive ) {


		// Null operands are settled first: a null value sorts below any value. CONTAINS,
		// CONTAINS_ONE and GREATER_OR_EQUAL treat a missing right side as matched. When both sides
		// hold values, control falls through to the type-based comparison below.
		if ( comparator == EQUAL ) {

			// A case-sensitive EQUAL uses equals(), with its mixed-type text rules. A
			// case-insensitive EQUAL goes through stringCompare, numberCompare and the other
			// comparisons below.
			if ( caseSensitive|| type == BOOLEAN ) {
			
				return equals( second );

			} else {
			
				if ( this.isNull() ) {
				
					return second == null || second.isNull();
				
				} else {
				
					if ( second == null || second.isNull() ) {
					
						return this.isNull();
					
					}

				}
			
			}

		} else

		if ( comparator == NOT_EQUAL ) {

			if ( type == BOOLEAN ) {
			
				return !equals( second );

			} else {
			
				if ( this.isNull() ) {
				
					return second != null && !second.isNull();
				
				} else {
				
					if ( second == null || second.isNull() ) {
					
						return !this.isNull();
					
					}

				}
			
			}

		} else

		if ( comparator == LESS ) {

			if ( this.isNull() ) {
			
				return second != null && !second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return false;

				}

			}

		} else

		if ( comparator == LESS_OR_EQUAL ) {

			if ( this.isNull() ) {
			
				return true;
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return this.isNull();

				}

			}

		} else

		if ( comparator == GREATER ) {

			if ( this.isNull() ) {
			
				return false;
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return !this.isNull();

				}

			}

		} else
		
		if ( comparator == GREATER_OR_EQUAL ) {

			if ( this.isNull() ) {
			
				return second == null || second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return true;

				}

			}

		} else

		if ( comparator == STARTS_WITH ) {

			if ( this.isNull() ) {
			
				return second == null || second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return this.isNull();

				}

			}

		} else 

		if ( comparator == ENDS_WITH ) {

			if ( this.isNull() ) {
			
				return second == null || second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return this.isNull();

				}

			}

		} else 

		if ( comparator == CONTAINS ) {

			if ( this.isNull() ) {
			
				return second == null || second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return true;

				}

			}

		} else 

		if ( comparator == CONTAINS_ONE ) {

			if ( this.isNull() ) {
			
				return second == null || second.isNull();
			
			} else {
			
				if ( second == null || second.isNull() ) {
				
					return true;

				}

			}

		}
		
		
		
		// fields and expressions which cannot be compared never match
		if ( !comparable( this, second ) ) {
			
			return false;

		}
		
		
		
		byte type2 = second.type;
		boolean result = false;

		// primitive value LEFT and collection value RIGHT
		if ( type != COLLECTION && type2 == COLLECTION ) {
		
			return collectionCompare( comparator, this, second, caseSensitive );
		
		} else

		// collection value LEFT
		if ( type == COLLECTION ) {
		
			return collectionCompare( comparator, this, second, caseSensitive );
		
		} else

		// link value LEFT and link value RIGHT
		if ( type == DOCUMENT_LINK && type2 == DOCUMENT_LINK && 
			 this.documentLinkValue() != null && second.documentLinkValue() != null &&
			 ( comparator == EQUAL || comparator == NOT_EQUAL ) ) {
		
			if ( comparator == EQUAL ) {

				result = this.documentLinkValue().equals( second.documentLinkValue() );

			} else {

				result = !this.documentLinkValue().equals( second.documentLinkValue() );

			}
		
	   	} else

		// string value LEFT
		if ( type == STRING ) {

			// string value left and link value right
			if ( second.type == DOCUMENT_LINK ) {

				String otherString = second.documentLinkValue().toString();

				result = stringCompare( comparator, this.toString(), otherString, caseSensitive );

			} else {

			   	// string value left and primitive types right
			   	result = stringCompare( comparator, this, second, caseSensitive );

			}
		
		} else

		// integer or float or boolean value LEFT
		if ( type == INTEGER || type == FLOAT || type == BOOLEAN ) {

		   	result = numberCompare( comparator, this, second, caseSensitive );

		} else {

			// date, date-time, and time values
			if ( type == DATE || type == DATETIME || type == TIME ) {
			
				result = dateTimeCompare( comparator, this, second, caseSensitive );

			} else {

				// link value LEFT and primitive value RIGHT
				if ( type == DOCUMENT_LINK ) {

					String thisString = this.documentLinkValue().toString();
					String otherString = null;
			
					if ( second.type == DOCUMENT_LINK ) {

						otherString = second.documentLinkValue().toString();

					} else {

						otherString = second.stringValue();

					}

					result = stringCompare( comparator, thisString, otherString, caseSensitive );

				}

			}

		}
      	
		return result;

	}










	private static boolean stringCompare( byte comparator,
		                                  Value value1, 
		                                  Value value2, 
		                                  boolean caseSensitive ) {
			
		// toString is stringValue, so a FLOAT is compared as its German text, for example "1,5".
		return stringCompare( comparator, value1.toString(), value2.toString(), caseSensitive );
		
	}


	private static boolean stringCompare( byte comparator,
		                                  String string1, 
		                                  String string2, 
		                                  boolean caseSensitive ) {
		
		boolean result = false;

		// The last argument turns on case-insensitive ordering. STARTS_WITH, ENDS_WITH and
		// CONTAINS below always match case-sensitively, and CONTAINS_ONE always gives false here.
		int resultInt = StringUtils.compare( string1, string2, true, true, !caseSensitive );

		if ( comparator == EQUAL ) {
			
			result = resultInt == 0;
			
		} else
				
		if ( comparator == NOT_EQUAL ) {
			
			result = resultInt != 0;
			
		} else
				
		if ( comparator == LESS ) {
			
			result = resultInt < 0;
			
		} else
				
		if ( comparator == LESS_OR_EQUAL ) {
			
			result = resultInt <= 0;
			
		} else
				
		if ( comparator == GREATER ) {
			
			result = resultInt > 0;
			
		} else
				
		if ( comparator == GREATER_OR_EQUAL ) {

			result = resultInt >= 0;
						
		} else
				
		if ( comparator == STARTS_WITH ) {

			result = string1.startsWith( string2 );
			
		} else
				
		if ( comparator == ENDS_WITH ) {
			
			result = string1.endsWith( string2 );
			
		} else
					
		if ( comparator == CONTAINS ) {
				
			result = string1.indexOf( string2 ) > -1;
						
		}
		
		return result;

	}


	private static boolean numberCompare( byte comparator,
		                                  Value value1, 
										  Value value2, 
										  boolean caseSensitive ) {
		
		double number1 = value1.doubleValue();
		double number2 = value2.doubleValue();
		boolean result = false;

		if ( comparator == EQUAL ) {
		
			// Equality allows a tolerance of 1e-06, so 0.1 + 0.2 equals 0.3. Text that does not
			// parse reads as 0 and therefore equals 0.
			result = MathUtils.equal( number1, number2, 1e-06 );
		
		} else
		
		if ( comparator == NOT_EQUAL ) {
		
			result = !MathUtils.equal( number1, number2, 1e-06 );
		
		} else
		
		if ( comparator == LESS ) {
		
			result = number1 < number2;
		
		} else
		
		if ( comparator == LESS_OR_EQUAL ) {
		
			result = number1 <= number2;
		
		} else
		
		if ( comparator == GREATER ) {
		
			result = number1 > number2;
		
		} else
		
		if ( comparator == GREATER_OR_EQUAL ) {
		
			result = number1 >= number2;
		
		} else
		
		if ( comparator == STARTS_WITH ||
		     comparator == ENDS_WITH ||
			 comparator == CONTAINS ) {
			
			result = stringCompare( comparator, value1, value2, caseSensitive );
				
		}
		
		return result;
		
	}


	private static boolean dateTimeCompare( byte comparator, 
		                                   	Value value1, 
											Value value2, 
											boolean caseSensitive ) {

		long mseconds1 = 0;
			
		// A DATE counts from its midnight and a TIME from today's date. A side that yields no date
		// stays at 0 milliseconds.
		if ( value1.type == DATE && value1.dateValue() != null && value1.dateValue().getTime() != null ) {
				
			mseconds1 = value1.dateValue().getTime().getTime();
				
		} else if ( value1.type == DATETIME && value1.dateTimeValue() != null && value1.dateTimeValue().getTime() != null ) {
				
			mseconds1 = value1.dateTimeValue().getTime().getTime();
				
		} else if ( value1.type == TIME && value1.timeValue() != null && value1.timeValue().getTime() != null ) {
				
			mseconds1 = value1.timeValue().getTime().getTime();
				
		} else
		if ( value1.type == STRING && value1.dateTimeValue() != null && value1.dateTimeValue().getTime() != null ) {

			mseconds1 = value2.dateTimeValue().getTime().getTime();

		}
			
		long mseconds2 = 0;
		
		if ( value2.type == DATE && value2.dateValue() != null && value2.dateValue().getTime() != null ) {
				
			mseconds2 = value2.dateValue().getTime().getTime();
				
		} else if ( value2.type == DATETIME && value2.dateTimeValue() != null && value2.dateTimeValue().getTime() != null ) {
				
			mseconds2 = value2.dateTimeValue().getTime().getTime();
				
		} else if ( value2.type == TIME && value2.timeValue() != null && value2.timeValue().getTime() != null ) {
				
			mseconds2 = value2.timeValue().getTime().getTime();
			
		} else
		if ( value2.type == STRING && value2.dateTimeValue() != null && value2.dateTimeValue().getTime() != null ) {

			mseconds2 = value2.dateTimeValue().getTime().getTime();

		}
			
		boolean result = false;

		if ( comparator == EQUAL ) {
		
			result = mseconds1 == mseconds2;
		
		} else
		
		if ( comparator == NOT_EQUAL ) {
		
			result = mseconds1 != mseconds2;
		
		} else
		
		if ( comparator == LESS ) {
		
			result = mseconds1 < mseconds2;
		
		} else
		
		if ( comparator == LESS_OR_EQUAL ) {
		
			result = mseconds1 <= mseconds2;
		
		} else
		
		if ( comparator == GREATER ) {
		
			result = mseconds1 > mseconds2;
		
		} else
		
		if ( comparator == GREATER_OR_EQUAL ) {
		
			result = mseconds1 >= mseconds2;
		
		} else
		
		if ( comparator == STARTS_WITH ||
		     comparator == ENDS_WITH ||
			 comparator == CONTAINS ) {
			
			result = stringCompare( comparator, value1, value2, caseSensitive );
			
		}

		return result;
		
	}


	/** Check, if to <code>Value</code>s can be compared
		@return  true, if compareable; false if not compareable
	*/
	public static boolean comparable( Value documentValue,
		                              Value expressionValue ) {

		if ( expressionValue == null ) {

			return false;

		} else {

			return comparable( documentValue.getType(),
				               expressionValue.getType() );

		}

	}


	/** Check, if to <code>Value</code>s can be compared
		@return  true, if compareable; false if not compareable
	*/
	public static boolean comparable( byte fieldType,
		                              byte expressionType  ) {

		// The matrix is not symmetric. A STRING field accepts a TIME expression, but a TIME field
		// accepts only TIME, and a COLLECTION on either side is always accepted.
		if ( fieldType == expressionType ) {

			return true;

		} else if ( fieldType == STRING &&
			      ( expressionType == DOCUMENT_LINK ||
				    expressionType == INTEGER ||
				    expressionType == FLOAT ||
				    expressionType == BOOLEAN ||
				    expressionType == DATE ||
				    expressionType == DATETIME ||
				    expressionType == TIME ) ) {

			return true;

		} else if ( fieldType == DOCUMENT_LINK &&
			      ( expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == INTEGER &&
			      ( expressionType == FLOAT ||
				    expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == FLOAT &&
			      ( expressionType == INTEGER ||
				    expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == DATE &&
			      ( expressionType == DATETIME ||
				    expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == DATETIME &&
			      ( expressionType == DATE ||
				    expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == BOOLEAN &&
			      ( expressionType == INTEGER ||
				    expressionType == STRING ) ) {

			return true;

		} else if ( fieldType == COLLECTION ||
			        expressionType == COLLECTION ) {

			return true;

		} else {

			return false;

		}

	}
	
	
	
	/**  
	 * Returns, if this object has changed since created or last 
	 * <code>setChanged()</code> or <code>setUnchanged()</code> call.
	*/
	public boolean hasChanged() {

		// For collections the list's own flag is the only source, and this Value's flag is
		// ignored.
		if ( value instanceof ValueList ) {

			return ( (ValueList) value ).hasChanged();
			
		} else {
	
			return changed;
			
		}

	}
	

	/** 
	 * Sets this object changed.
	*/
	public void setChanged() {
	
		changed = true;

		if ( value instanceof ValueList ) {
		
			((ValueList) value).setChanged();

		}
	
	}
	

	/** 
	 * Resets the changed state.
	 */
	public void resetChangeState() {
		
		setUnchanged();
		
	};


	/** Sets this object unchanged.
	*/
	public void setUnchanged() {
	
		changed = false;

		if ( value instanceof ValueList ) {
		
			((ValueList) value).setUnchanged();

		}
	
	}






	
	/** Compares values where at least one is a <code>COLLECTION</code> value.
		@param  comparator  Comparation type
		@param  value1  first value
		@param  value2  second value
		@param  caseSensitive  case sensitive string comparation
		@return  true on success (comparation result), or <code>false</code>
	*/
	private static boolean collectionCompare( byte comparator,
		                                      Value value1, 
											  Value value2, 
											  boolean caseSensitive ) {
		
		if ( comparator == CONTAINS_ONE ) {

			if ( value1.getType() != COLLECTION ) {

				return value2.collectionValue().contains( value1, caseSensitive );
			
			} else

			if ( value2.getType() != COLLECTION ) {
			
				return value1.collectionValue().contains( value2, caseSensitive );

			} else {
			
				return value1.collectionValue().containsAny( value2.collectionValue() );

			}

		}	else

		if ( comparator == CONTAINS ) {

			if ( value1.getType() != COLLECTION ) {

				// A scalar contains a collection only if the collection is empty, or has one
				// element equal to the scalar. Two or more elements never match.
				if ( value2.collectionValue().size() > 1 ) {

					return false;

				} else

				if ( value2.collectionValue().size() == 0 ) {

					return true;

				} else {

					return value2.collectionValue().contains( value1, caseSensitive );

				}

			} else

			if ( value2.getType() == COLLECTION ) {

				return value1.collectionValue().containsAll( value2.collectionValue() );

			}
			
		}
		
		if ( comparator == NOT_EQUAL ) {

			return !collectionCompare( EQUAL, value1, value2, caseSensitive );

		}

		if ( ( comparator == LESS || comparator == GREATER ||
		       comparator == LESS_OR_EQUAL || comparator == GREATER_OR_EQUAL ) &&
		     value1.getType() == COLLECTION && value2.getType() == COLLECTION ) {

			int order = value1.compareTo( value2 );

			return comparator == LESS ? order < 0 : comparator == GREATER ? order > 0 :
			       comparator == LESS_OR_EQUAL ? order <= 0 : order >= 0;

		}

		if ( comparator == EQUAL ) {
		
			// EQUAL with a collection means containment in both directions.
			return collectionCompare( CONTAINS, value1, value2, caseSensitive ) &&
			       collectionCompare( CONTAINS, value2, value1, caseSensitive );
		
		}


		else if ( comparator == STARTS_WITH || comparator == ENDS_WITH || comparator == CONTAINS ) {

			ValueList collection = value1.collectionValue();

			if ( collection != null ) {

				for ( Value value : collection ) {

					// The elements are compared case-sensitively whatever caseSensitive says,
					// because this call takes the default.
					if ( value.compareTo( comparator, value2 ) ) {

						return true;

					}

				}

			}
		
		}
		

		return false;

	}






	/** Returns the String representation of this object.
	*/
	@Override
	public String toString() {
	
		return stringValue();

	}





	/** Returns the default <code>Object</code> String representation of this object.
	*/
	public String toAdressString() {

		return super.toString();

	}
	
	


	/** Returns the debugging String representation of this object.
	*/
	public String debug() {
	
		return typeName( type ) + " \"" + toString() + "\"";

	}
	

	/** Compare two <code>Value</code> objects. 
    	<ul>
			<li>If one value is <code>BOOLEAN</code>, then compare <code>booleanValue()</code> only.</li>
        	<li>If one <code>Value</code> is NULL and the other is not, then <code>false</code> is returned.</li>
        	<li>If one <code>Value</code> is <code>STRING</code> and the other is another type, then the 
	    		<code>stringValue()</code>s are compared using <code>String.equals()</code>.</li>
        	<li>Else the <code>value</code>s are compared using <code>Object.equals()</code>.</li>
		</ul>
* 	*/
	@Override
	public boolean equals( Object object ) {
	
		if ( object == null ) {

			return false;

		}

		if ( object instanceof Value ) {

			Value other = (Value) object;

			// A BOOLEAN on either side compares only truth values, so BOOLEAN true equals the
			// STRING "yes".
			if ( type == BOOLEAN || other.type == BOOLEAN ) {

				return booleanValue() == other.booleanValue();

			} else {
				

				if ( isNull() ) {

					return other.isNull();

				} else {

					if ( other.isNull() ) {

						return false;

					}
					
					// Mixed types compare as text only when one side is STRING: STRING "1" equals
					// INTEGER 1. INTEGER 1 and FLOAT 1.0 compare as Long against Double and are
					// not equal.
					if ( type != other.type && ( type == STRING || other.type == STRING ) ) {

						return stringValue().equals( other.stringValue() );

					} else {

						return value.equals( other.value );

					}

				}

			}

		} else {

			return false;

		}

	}




	public static byte comparator( String operatorName ) {

		try {

			return Comparator.toByte( Comparator.fromShort( operatorName ) );

		} catch ( Exception ex ) {

			// Wraps any lookup failure so that the message names the operator that was asked for.
			throw new RuntimeException( "Illegal comparator " + operatorName, ex );

		}

	}


	public static String comparatorName( byte operator ) {

		return Comparator.toShort( Comparator.fromByte( operator ) );

	}


	public static byte type( String typeName ) {

		if ( typeName.equals( "STRING" ) ) {

			return STRING;

		} else if ( typeName.equals( "INTEGER" ) ) {

			return INTEGER;

		} else if ( typeName.equals( "FLOAT" ) ) {

			return FLOAT;

		} else if ( typeName.equals( "BOOLEAN" ) ) {

			return BOOLEAN;

		} else if ( typeName.equals( "DATE" ) ) {

			return DATE;

		} else if ( typeName.equals( "DATETIME" ) ) {

			return DATETIME;

		} else if ( typeName.equals( "TIME" ) ) {

			return TIME;

		} else if ( typeName.equals( "COLLECTION" ) ) {

			return COLLECTION;

		} else if ( typeName.equals( "DOCUMENT_LINK" ) ) {

			return DOCUMENT_LINK;

		} else {
			// An unknown name is reported as a NullPointerException that carries the offending
			// name.
			throw new NullPointerException( "Assertion failed: '" + typeName + "' is not a valid type." );
		}

	}


	public static String typeName( byte type ) {

		if ( type == STRING ) {

			return "STRING";

		} else if ( type == INTEGER ) {

			return "INTEGER";

		} else if ( type == FLOAT ) {

			return "FLOAT";

		} else if ( type == BOOLEAN ) {

			return "BOOLEAN";

		} else if ( type == DATE ) {

			return "DATE";

		} else if ( type == DATETIME ) {

			return "DATETIME";

		} else if ( type == TIME ) {

			return "TIME";

		} else if ( type == COLLECTION ) {

			return "COLLECTION";

		} else if ( type == DOCUMENT_LINK ) {

			return "DOCUMENT_LINK";

		} else {
			throw new NullPointerException( "Assertion failed: '" + type + "' is not a valid type." );
		}

	}


	public Value apply( String operatorName ) {
		return apply( Expression.operator( operatorName ) );
	}

	public Value apply( byte operator ) {
		return apply( ExpressionOperator.forLegacy( operator ) );
	}

	public Value apply( ExpressionOperator operator ) {
		
		// Unary operators change this Value in place and return it. A null value is returned
		// untouched, and operators that do not fit the type are no-ops.
		if ( isNull() ) {
		
			return this;
		
		} else

		if ( operator == ExpressionOperator.SUB ) {

			if ( type == INTEGER ) {

				// Negation goes through intValue, so only the low 32 bits of the stored long are
				// negated.
				setValue( -intValue() );

			} else {

				if ( type == FLOAT ) {
			
					setValue( -doubleValue() );
					
				}
				
			}
		
		} else

		if ( operator == ExpressionOperator.NEG ) {
		
			if ( type == BOOLEAN ) {

				setValue( !booleanValue() );

			}
			
		} else

		if ( operator == ExpressionOperator.LOWER ) {

			if ( type == STRING ) {

				setValue( stringValue().toLowerCase() );
			
			}
		
		} else  

		if ( operator == ExpressionOperator.UPPER ) {

			if ( type == STRING ) {

				setValue( stringValue().toUpperCase() );
			
			}
		
		} else

		if ( operator == ExpressionOperator.TRIM ) {
	
			if ( type == STRING ) {

				setValue( stringValue().trim() );
			
			}
		
		}
		
		return this;
		
	}


	public Value apply( String operatorName, Value operand ) {
		return apply( Expression.operator( operatorName ), operand );
	}


	public Value apply( byte operator, Value operand ) {
		return apply( ExpressionOperator.forLegacy( operator ), operand );
	}


	/**
	 * Binary operators also change this Value in place and return it. A null operand leaves
	 * everything as it is.
	 */
	public Value apply( ExpressionOperator operator, Value operand ) {

		if ( operand == null ) {

			return this;
		
		} else

		if ( operator == ExpressionOperator.ADD ) {
			
			if ( type == STRING ) {

				setValue( stringValue() + operand.stringValue() );
			
			} else

			if ( type == INTEGER ) {

				// An INTEGER result is truncated toward zero: 5 + 2.7 gives 7.
				setValue( (int) MathUtils.add( intValue(), operand.doubleValue() ) );
			
			} else

			if ( type == FLOAT ) {

				setValue( MathUtils.add( doubleValue(), operand.doubleValue() ) );
			
			} else

			if ( type == DATE ) {

				DateTime date = dateValue();

				if ( date != null ) {

					// For DATE and DATETIME the operand counts days; for TIME it counts minutes. A
					// TIME result lands on the current day.
					date.add( Calendar.DAY_OF_MONTH, operand.intValue() );

				}

				setValue( date );
			
			} else

			if ( type == DATETIME ) {

				DateTime dateTime = dateTimeValue();

				if ( dateTime != null ) {

					dateTime.add( Calendar.DAY_OF_MONTH, operand.intValue() );

				}

				setValue( dateTime );
			
			} else

			if ( type == TIME ) {

				DateTime time = timeValue();

				if ( time != null ) {

					time.add( Calendar.MINUTE, operand.intValue() );

				}

				setValue( time );
			
			} else

			if ( type == COLLECTION ) {

				// This appends to the live list, so the change shows through the list's own change
				// flag.
				collectionValue().add( operand );
			
			}
		
		} else

		if ( operator == ExpressionOperator.SUB ) {

			if ( type == INTEGER ) {

				setValue( (int) MathUtils.add( intValue(), - operand.doubleValue() ) );
			
			} else

			if ( type == FLOAT ) {

				setValue( MathUtils.add( doubleValue(), - operand.doubleValue() ) );
			
			} else

			if ( type == DATE ) {

				DateTime date = dateValue();

				if ( date != null ) {

					date.add( Calendar.DAY_OF_MONTH, - operand.intValue() );

				}

				setValue( date );
			
			} else

			if ( type == DATETIME ) {

				DateTime dateTime = dateTimeValue();

				if ( dateTime != null ) {

					dateTime.add( Calendar.DAY_OF_MONTH, - operand.intValue() );

				}

				setValue( dateTime );
			
			} else

			if ( type == TIME ) {

				DateTime time = timeValue();

				if ( time != null ) {

					time.add( Calendar.MINUTE, - operand.intValue() );

				}

				setValue( time );
			
			}
		
		} else

		if ( operator == ExpressionOperator.MUL ) {

			if ( type == STRING ) {

				String string = stringValue();
				String result = "";

				// A count of zero or less gives an empty string. "ab" times 3 gives "ababab".
				for ( int i = 0; i < operand.intValue(); i++ ) {
					
					result += string;

				}

				setValue( result );

			} else if ( type == INTEGER ) {

				setValue( (int) MathUtils.multiply( intValue(), operand.doubleValue() ) );

			} else if ( type == FLOAT ) {

				setValue( MathUtils.multiply( doubleValue(), operand.doubleValue() ) );

			}

		} else

		if ( operator == ExpressionOperator.DIV ) {

			if ( type == INTEGER ) {

				// Integer division truncates: 7 / 2 gives 3. Dividing by 0 casts Infinity to int,
				// which gives Integer.MAX_VALUE.
				setValue( (int) ( intValue() / operand.doubleValue() ) );

			} else if ( type == FLOAT ) {

				// Dividing a FLOAT by zero stores Infinity or NaN, which stringValue renders as
				// "Invalid value ...".
				setValue( doubleValue() / operand.doubleValue() );

			}

		} else

		if ( operator == ExpressionOperator.MOD ) {

			if ( type == INTEGER ) {

				setValue( (int) ( intValue() % operand.doubleValue() ) );

			} else if ( type == FLOAT ) {

				setValue( doubleValue() % operand.doubleValue() );

			}

		} else

		if ( operator == ExpressionOperator.POW ) {

			if ( type == INTEGER ) {
				
				// The result is truncated to int, so 2 to the power 0.5 gives 1.
				setValue( (int) Math.pow( doubleValue(), operand.doubleValue() ) );

			} else if ( type == FLOAT ) {

				setValue( Math.pow( doubleValue(), operand.doubleValue() ) );

			}

		}
		
		return this;
		
	}


	@Override
	public int hashCode() {
		
		if ( isNull() ) {
			
			return 0;

		} else {
			
			// Dates hash by their instant, as equals compares them, so a DATE and a DATETIME of one
			// instant hash alike.
			return type == DATE || type == DATETIME ? value.hashCode() : String.valueOf( stringValue() ).hashCode();
			
		}
		
	}
	
	
	public static Value TRUE() {
		
		return new Value( true );
		
	}
	
	
	public static Value FALSE() {
		
		return new Value( false );
		
	}


	public Value getValue() {

		return this;

	}


	public static boolean isDate( Value value ) {

		return isDate( value.getType() );

	}


	public static boolean isDate( byte type ) {

		return type == Value.DATE || type == Value.DATETIME || type == Value.TIME;

	}

	
	
	public Value( ValueType fieldType ) {
		
		this( fieldType.toLegacy() );
		
	}


	
	public Value( Enum<?> value ) {

		this( value.name() );

	}

	
	
	public void setValue( Enum<?> value ) {

		setValue( value.name() );

	}
	

	
	public Enum<?> enumValue( Class<? extends Enum<?>> returnType ) {
	
		try {
			
			// Enum.valueOf matches the constant name exactly, including case. Any failure,
			// including a null value, is rethrown as a RuntimeException naming the enum.
			Method valueOf = returnType.getMethod( "valueOf", String.class );
			
			return (Enum<?>) valueOf.invoke( null, this.stringValue() );
		
		} catch ( Exception ex ) {

			throw new RuntimeException( "Cannot parse enum (" + returnType.getSimpleName() + "): " + this.value );

		}

	}




	public Value unlink() {

		Value unlinked = null;

		if ( !isNull() ) {

			if ( getType() == Value.DOCUMENT_LINK ) {

				// The result is always a new Value. Other types are copied unchanged below.
				DocumentLink documentLink = documentLinkValue().unlink();

				unlinked = new Value( documentLink );

			} else if ( getType() == Value.COLLECTION ) {

				ValueList collection = new ValueList( collectionValue() );

				collection.unlink();

				unlinked = new Value( collection );

			}

		}

		if ( unlinked == null ) {

			unlinked = new Value( this );

		}

		return unlinked;

	}




	public void replaceWith( Value otherValue ) {

		if ( otherValue == null || otherValue.value == null ) {

			if ( value != null ) {

				changed = true;
				value = null;

			}

		} else {

			// This shares the other Value's object instead of copying it, so later changes to a
			// mutable value show up in both. A null source clears the value but keeps this type.
			changed = otherValue.changed;
			type = otherValue.type;
			value = otherValue.value;

		}

	}




	/**
	 * The DateTime is stored as given, with its milliseconds kept and without touching the change
	 * flag.
	 */
	public void replaceWith( DateTime date, byte type ) {

		this.type = type;
		this.value = date;

	}









	/** Returns the typed value for this datafield.
    */
	public Object unbox() {

		// Unboxed types are: INTEGER gives Long, DATETIME gives java.util.Date, DATE gives
		// PureDate, TIME gives Time, and DOCUMENT_LINK gives the id text. An empty collection
		// gives null.
		if ( isNull() ) {

			return null;

		} else {

			if ( type == STRING ) {								  
		
				return stringValue();
			
			} else 
		
			if ( type == INTEGER ) {								  
		
				return longValue();
			
			} else 
		
			if ( type == FLOAT ) {								  
		
				return doubleValue();
			
			} else 
		
			if ( type == BOOLEAN ) {								  
		
				return booleanValue();
			
			} else 
		
			if ( type == DATE ) {						  
		
				return new PureDate( dateValue() );
			
			} else 
		
			if ( type == DATETIME ) {							

				return dateTimeValue().getTime();
			
			} else 
		
			if ( type == TIME ) {								  
		
				return new Time( timeValue() );
				
			} else 
		
			if ( type == DOCUMENT_LINK ) {
				
				return documentLinkValue().getId().toString();

			} else

			if ( type == COLLECTION ) {

				return collectionValue().unbox();

			} else {

				throw new RuntimeException( "Value has unknwon type" );

			}

		}

	}
	






	public static Value boxValue( Object object, 
   								  byte type,
   								  String allowedDatastore,
   								  String allowedDocumentType,
   								  byte collectionEntryType ) {

		// A null object gives an empty Value of the requested type, not null.
		if ( object == null ) {

			return new Value( type );

		} else if ( object instanceof Value ) {
			
			// do conversion to given type
			Value value = new Value( (Value) object );
			value.convertTo( type );
			return value;

		} else if ( type == Value.STRING ) {

			return new Value( object.toString() );			
			
		} else if ( type == Value.INTEGER ) {			
			
			if ( object instanceof Number ) {
			
				return new Value( ( (Number) object ).longValue() );

			} else {

				throw new RuntimeException( "Cannot convert to INTEGER from type " + object.getClass() );

			}
			
		} else if ( type == Value.FLOAT ) {
		
			if ( object instanceof Number ) {

				return new Value( ((Number)object).doubleValue() );
							
			} else {

				throw new RuntimeException( "Cannot convert to FLOAT from type " + object.getClass() );

			}
			
		} else if ( type == Value.BOOLEAN ) {
		
			if ( object instanceof Boolean ) {				  
	
				return new Value( ((Boolean)object).booleanValue() );

			} else if ( object instanceof String ) {

				return new Value( toBoolean( (String) object ) );

			} else {

				throw new RuntimeException( "Cannot convert to BOOLEAN from type " + object.getClass() );

			}
			
		} else if ( type == Value.DATE ) {			
			
			if ( object instanceof PureDate ) {				  
	
				return new Value( (PureDate)object );

			} else if ( object instanceof Date ) {
				
				return new Value( new PureDate( (Date)object ) );

			} else if ( object instanceof DateTime ) {

				return new Value( new PureDate( (DateTime)object ) );
				
			} else if ( object instanceof String ) {
				
				Value value = new Value( (String) object );
				value.convertTo( type );
				return value;

			} else {

				throw new RuntimeException( "Cannot convert to DATE from type " + object.getClass() );

			}
			
		} else if ( type == Value.DATETIME ) {		
			
			if ( object instanceof PureDate ) {				  
	
				return new Value( new DateTime( (PureDate)object ) );

			} else if ( object instanceof Date ) {
	
				return new Value( (Date)object );

			} else if ( object instanceof DateTime ) {
		
				return new Value( (DateTime)object );
				
			} else if ( object instanceof String ) {

				Value value = new Value( (String) object );
				value.convertTo( type );
				return value;

			} else {

				throw new RuntimeException( "Cannot convert to DATETIME from type " + object.getClass() );

			}
			
		} else if ( type == Value.TIME ) {
			
			if ( object instanceof Time ) {				  
	
				Value value = new Value( ((Time) object).toDate( new Date() ) );
				value.convertTo( type );
				return value;

			} else if ( object instanceof Date ) {
		
				Value value = new Value( (Date) object );
				value.convertTo( type );
				return value;
				
			} else if ( object instanceof DateTime ) {

				Value value = new Value( (DateTime) object );
				value.convertTo( type );
				return value;

			} else if ( object instanceof String ) {

				Value value = new Value( (String) object );
				value.convertTo( type );
				return value;

			} else {

				throw new RuntimeException( "Cannot convert to TIME from type " + object.getClass() );

			}
			
		} else if ( type == Value.DOCUMENT_LINK ) {		
				
			if ( object instanceof DocumentLink ) {
	
				return new Value( (DocumentLink)object );
			
			} else if ( object instanceof DocumentId ) {
		
				DocumentLink documentLink = new DocumentLink( allowedDatastore,
					                                          allowedDocumentType,
															  (DocumentId)object );

				return new Value( documentLink );
		

			} else if ( object instanceof String ) {

				String string = (String) object;

				// Text starting with "^" is tried as a full link first. Anything else, or a failed
				// parse, is taken as a document id within the allowed datastore and document type.
				if ( string.startsWith( "^" ) ) {

					try {
				
						DocumentLink documentLink = new DocumentLink( string );
	  
						return new Value( documentLink );

					} catch ( MalformedDocumentLinkException ignore ) {

					}

				}

				// interprete string value as DocumentID

				DocumentLink documentLink = new DocumentLink( allowedDatastore,
					                                          allowedDocumentType,
															  new Value( (String)object ) );

				return new Value( documentLink );
		
			} else {

				throw new RuntimeException( "Illegal type constant: " + type );

			}
			
		} else if ( object instanceof ValueList ) {
		
			return new Value( new ValueList( (ValueList)object ) );
		
		} else if ( object instanceof Collection ) {

			if ( collectionEntryType == Value.COLLECTION ) {

				throw new RuntimeException( "Nested collection values are not supported." );

			}

			ValueList result = new ValueList();

			for ( Object entry : (Collection<?>)object ) {				  

				// boxing is possible for all other datatypes
				Value value = boxValue( entry, collectionEntryType, 
					                    allowedDatastore, allowedDocumentType, collectionEntryType );

				result.add( value );

			}

			return new Value( result );


		} else {

			throw new RuntimeException( "Illegal type constant: " + type );
			
		}

	}

	
}
