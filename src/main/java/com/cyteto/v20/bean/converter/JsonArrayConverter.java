package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts json arrays into lists of strings.
 *
 */
public class JsonArrayConverter implements Converter {

	private boolean toJson;

	/**
	 * Creates a converter which supports conversions to and from json arrays.
	 * @param toJson <code>true</code>=convertes to json, <code>false</code>=converts
	 * from json.
	 */
	public JsonArrayConverter( boolean toJson ) {
		this.toJson = toJson;
	}

	@Override
	public Object convert( Class type, Object value ) {

		// Handle nulls
		if ( J.isNull( value ) ) {
			return null;
		}

		// The direction is fixed per instance in the constructor.
		if ( toJson ) {
			// Convert to json
			return toJson( type, value );
		} else {
			// Convert from json
			return fromJson( type, value );
		}
	}

	/**
	 * Converts from json to java: JSONArray -> List<String>
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object fromJson( Class type, Object value ) {
		Class<?> sourceType = value.getClass();
		if ( sourceType.equals( type ) ) {
			// No conversion
			return value;
		}
		// Exact class match only; a JSONArray subclass is rejected.
		if ( sourceType == JSONArray.class ) {
			JSONArray array = (JSONArray)value;
			int length = array.length();
			List<String> result = new ArrayList<>();
			for ( int i=0; i<length; i++ ) {
				try {
					// getString fails for a non-string element, which aborts the whole conversion.
					String entry = array.getString( i );
					result.add( entry );
				} catch ( JSONException ex ) {
					Class typeFound = null;
					try {
						// Only used to name the offending type in the message; if this lookup
						// fails too, the type is left out.
						typeFound = array.get( i ).getClass();
					} catch ( JSONException jsonException ) {
						// Ignore
					}
					throw new ConversionException( "Only strings are supported as json array entries." +
							( typeFound == null ? "" : " Found type: " + typeFound.getName() ) );
				}
			}
			return result;
		}
		// Not supported
		throw new ConversionException( "Source type " + sourceType + " not supported for target type " + type );
	}

	/**
	 * Converts from java to json: (not implemented, do not call this ;-)
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object toJson( Class type, Object value ) {
		// Returns the value as is, so no array is built in this direction.
		return value;
	}
}
