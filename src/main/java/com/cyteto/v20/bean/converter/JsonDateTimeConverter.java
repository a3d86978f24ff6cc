package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts a Java object from and to json. Date objects are converted to/from
 * String objects in yyyy-MM-dd, yyyy-MM-dd'T'HH:mm:ss or HH:mm.
 *
 */
public class JsonDateTimeConverter implements Converter {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIME_FORMAT = "HH:mm";

	/**
	 * SimpleDateFormat is not thread safe and these are unsynchronized instance fields, so one
	 * instance must not be shared across threads.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT );
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat( DATETIME_FORMAT );
	private SimpleDateFormat timeFormat = new SimpleDateFormat( TIME_FORMAT );

	private boolean toJson;

	/**
	 * Creates a converter which supports conversions to and from json.
	 * @param toJson <code>true</code>=convertes to json, <code>false</code>=converts
	 * from json.
	 */
	public JsonDateTimeConverter( boolean toJson ) {
		this.toJson = toJson;
	}

	@Override
	public Object convert( Class type, Object value ) {

		// Handle nulls
		if ( J.isNull( value ) ) {
			return null;
		}

		if ( toJson ) {
			// Convert to json
			return toJson( type, value );
		} else {
			// Convert from json
			return fromJson( type, value );
		}
	}

	/**
	 * Converts from json to java: String -> Date/PureDate/Time
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object fromJson( Class type, Object value ) {
		Class<?> sourceType = value.getClass();
		// Already the target class, so nothing is parsed.
		if ( sourceType.equals( type ) ) {
			// No conversion
			return value;
		}
		// Runs before the source check, so an unsupported target type throws even for non-string
		// values.
		DateFormat format = getFormat( type );
		if ( sourceType == String.class ) {
			try {
				// parse accepts a prefix of the text; trailing characters after a valid date are
				// ignored.
				Date date = format.parse( (String)value );
				return createTarget( date, type );
			} catch ( ParseException ex ) {
				throw new ConversionException( ex );
			}
		}

		// Not supported
		throw new ConversionException( "Source type " + sourceType + " not supported for target type " + type );
	}

	/**
	 * Wraps the parsed Date in the requested class.
	 */
	private Object createTarget( Date date, Class<?> type ) {
		if ( type == Date.class ) {
			return date;
		} else if ( type == PureDate.class ) {
			return new PureDate( date );
		} else if ( type == Time.class ) {
			return new Time( date );
		}
		throw new ConversionException( "Target type " + type + " not supported" );
	}

	/**
	 * Converts from java to json: Date/PureDate/Time -> String
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object toJson( Class type, Object value ) {

		Class<?> sourceType = value.getClass();

		Date date = getDate( value, sourceType );
		// The format follows the target type, not the source; e.g. a Date with target PureDate
		// prints as "2020-01-31" and loses the time.
		DateFormat format = getFormat( type );

		if ( date != null ) {
			return format.format( date );
		}

		// Not supported
		throw new ConversionException( "Source type " + sourceType + " not supported for target type " + type );
	}

	/**
	 * Extracts a date from a Date/DateTime/PureDate/Time object
	 * @param value A value of one of the above object types
	 * @param sourceType The type of <code>value</code>
	 * @return A date, or <code>null</code> if <code>object</code> is of none of the listed types.
	 */
	private Date getDate( Object value, Class<?> sourceType ) {
		if ( sourceType == Date.class ) {
			return (Date)value;
		} else if ( sourceType == PureDate.class ) {
			return ((PureDate)value).getDate();
		} else if ( sourceType == DateTime.class ) {
			return ((DateTime)value).getTime();
		} else if ( sourceType == Time.class ) {
			// A Time is placed on the day of epoch 0 before formatting; only HH:mm is meaningful
			// then.
			return ((Time)value).createDate( new DateTime( 0L ) );
		} else {
			return null;
		}
	}

	/**
	 * Selects a SimpleDateFormat matching the desired target type
	 * @param type The target type
	 * @return The matching SimpleDateFormat
	 */
	private DateFormat getFormat( Class<?> type ) {
		// Date uses the full date and time format, e.g. "2020-01-31T13:05:00".
		if ( type == Date.class ) {
			return dateTimeFormat;
		} else if ( type == PureDate.class ) {
			return dateFormat;
		} else if ( type == Time.class ) {
			return timeFormat;
		}
		throw new ConversionException( "Target type " + type + " not supported" );
	}

}
