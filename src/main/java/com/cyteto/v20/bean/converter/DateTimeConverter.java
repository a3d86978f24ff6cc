/*
 * Converts values among Date, PureDate and Time for BeanUtils, and also accepts DateTime and Value
 * as sources. A value whose class is exactly the target type is returned unchanged, and null input
 * gives null. Any other target, or any source not listed for a target, ends in a
 * ConversionException.
 */
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public class DateTimeConverter implements Converter {

	@Override
	public Object convert( Class type, Object value ) {

		if ( J.isNull( value ) ) {
			return null;
		}

		Class<?> sourceType = value.getClass();
		// Classes are compared by identity, so a subclass such as java.sql.Timestamp is not
		// treated as a Date by any branch.
		if ( sourceType == type ) {
			// Return the value as is
			return value;
		}

		// Branches are selected by target type first, then by exact source class.
		if ( type == Date.class ) {
			// Date target
			if ( sourceType == PureDate.class ) {
				return ((PureDate)value).getDate();
			} else if ( sourceType == Time.class ) {
				// The time of day is applied to Date(0), the epoch instant.
				return ((Time)value).createDate( new Date( 0 ) );
			} else if ( sourceType == DateTime.class ) {
				return ((DateTime)value).getTime();
			} else if ( sourceType == Value.class ) {
				return ((Value)value).dateValue().getTime();
			}
		} else if ( type == PureDate.class ) {
			// PureDate target
			if ( sourceType == Date.class ) {
				return new PureDate( (Date)value );
			} else if ( sourceType == Time.class ) {
				return new PureDate( new Date( 0 ) );
			} else if ( sourceType == DateTime.class ) {
				return new PureDate( (DateTime)value );
			} else if ( sourceType == Value.class ) {
				return new PureDate( ((Value)value).dateValue() );
			}
		} else if ( type == Time.class ) {
			// Time target
			if ( sourceType == Date.class ) {
				return new Time( (Date)value );
			} else if ( sourceType == PureDate.class ) {
				return new Time( 0, 0 );
			} else if ( sourceType == DateTime.class ) {
				return new Time( ((DateTime)value).getTime() );
			} else if ( sourceType == Value.class ) {
				return new Time( ((Value)value).timeValue() );
			}
		}

		// Not supported
		throw new ConversionException( "Cannot convert value " + value + " from " + sourceType + " into " + type );
	}

}
