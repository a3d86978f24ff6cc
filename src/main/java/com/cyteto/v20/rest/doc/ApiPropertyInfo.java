package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;

/**
 * Information about a property with ApiNote annotation
 * 
 *
 */
public class ApiPropertyInfo {


	/**
	 * Name of the property
	 */
	private String name;

	/**
	 * Type of the property
	 */
	private Class< ? > type;

	/**
	 * Description of the property
	 */
	private String description;

	/**
	 * Is this a valid property?
	 */
	private boolean valid = false;

	/**
	 * A sample value
	 */
	private String sampleValue;


	/**
	 * Constructor
	 * 
	 * @param wdc The class the property belongs to
	 * @param dynaProperty The property
	 */
	public ApiPropertyInfo( final WrapDynaClass wdc, final DynaProperty dynaProperty ) {

		name = dynaProperty.getName();
		type = dynaProperty.getType();

		// The getter is where the ApiNote and ApiSample annotations are read; a property without a
		// getter stays invalid.
		final PropertyDescriptor pd = wdc.getPropertyDescriptor( name );

		final Method m = pd.getReadMethod();
		if( m != null ) {
			final ApiNote apiNote = m.getAnnotation( com.cyteto.bsm.api.rest.annotations.ApiNote.class );
			if( apiNote != null ) {
				valid = true;
				description = apiNote.value();
				final ApiSample apiSample = m.getAnnotation( ApiSample.class );
				if( apiSample != null ) {
					sampleValue = apiSample.value();
				} else {
					try {
						// With no ApiSample, the text of a default instance of the type is used as
						// the sample; if the type cannot be created or its text is empty, "1" is
						// used instead.
						sampleValue = "" + type.newInstance();
					} catch( Exception e ) {
						// no default instance, fall back below
					}
					if( J.isEmpty( sampleValue ) ) {
						sampleValue = "1";
					}
				}
			}
		}

	}


	/**
	 * Getter
	 * 
	 * @return Whether or not we have a valid property
	 */
	public boolean isValid() {
		return valid;
	}


	/**
	 * Getter
	 * 
	 * @return The name of the property
	 */
	public String getName() {
		return name;
	}


	/**
	 * Getter
	 * 
	 * @return The type of the property
	 */
	public Class< ? > getType() {
		return type;
	}


	/**
	 * Getter
	 * 
	 * @return The description of the property
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * Getter
	 * 
	 * @return The sample value for this property
	 */
	public String getSampleValue() {
		return sampleValue;
	}

}
