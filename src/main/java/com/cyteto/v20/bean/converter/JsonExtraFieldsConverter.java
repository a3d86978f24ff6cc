package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts extra fields (Map&lt;String,Object&gt;) to and from json.
 *
 */
public class JsonExtraFieldsConverter implements Converter {

	private boolean toJson;

	/**
	 * Creates a converter which supports conversions to and from json and maps.
	 * @param toJson <code>true</code>=convertes to json, <code>false</code>=converts
	 * from json.
	 */
	public JsonExtraFieldsConverter( boolean toJson ) {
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
	 * Converts from json to java: JSONObject -> Map&lt;String,Object&gt;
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
		// Each JSON value is copied as is, so nested JSONObjects and JSONArrays stay json types.
		if ( sourceType == JSONObject.class ) {
			// Convert json into map
			JSONObject jsonObject = (JSONObject)value;
			Map<String,Object> result = new HashMap<>();
			// Assumes J.iterable copes with getNames returning null for an empty object.
			for ( String name: J.iterable( JSONObject.getNames( jsonObject ) ) ) {
				try {
					result.put( name, jsonObject.get( name ) );
				} catch ( JSONException ex ) {
					throw new ConversionException( ex );
				}
			}
			return result;
		}
		
		// Not supported
		throw new ConversionException( "Source type " + sourceType + " not supported for target type " + type );
	}

	/**
	 * Converts from java to json: returns the value as is
	 * @param type The target type
	 * @param value The source value
	 * @return The target value
	 */
	private Object toJson( Class type, Object value ) {
		// Returns the map as is in this direction.
		return value;
	}
}
