/*
 * Builds the documentation view of a bean class: a description from the class-level ApiNote, with
 * fallback text, and the bean properties that ApiPropertyInfo marks valid. ActionDoc uses these
 * properties for query-string samples, and ClassDoc uses them for its property table.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.J;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;

/**
 * Information about an API class
 * 
 *
 */
public class ApiClassInfo {


	/**
	 * A description for this class
	 */
	private String description;

	/**
	 * The properties
	 */
	@SuppressWarnings("unchecked")
	private List< ApiPropertyInfo > properties = new ArrayList();


	/**
	 * Constructor
	 * 
	 * @param cls The class that we describe
	 */
	public ApiClassInfo( final Class< ? > cls ) {

		final ApiNote apiNote = cls.getAnnotation( com.cyteto.bsm.api.rest.annotations.ApiNote.class );
		if( apiNote != null ) {
			description = apiNote.value();
		}
		// Covers both a missing annotation and an annotation with an empty value.
		if( J.isEmpty( description ) ) {
			description = "Class has no description";
		}

		final WrapDynaClass wdc = WrapDynaClass.createDynaClass( cls );
		for( DynaProperty dp : wdc.getDynaProperties() ) {
			final ApiPropertyInfo api = new ApiPropertyInfo( wdc, dp );
			// Only valid properties are kept, in the order getDynaProperties returns them.
			if( api.isValid() ) {
				properties.add( api );
			}
		}

	}


	/**
	 * Returns the stored list itself, typed as Iterable.
	 */
	public Iterable< ApiPropertyInfo > getProperties() {
		return properties;
	}


	public String getDescription() {
		return description;
	}

}
