/*
 * Translates each source value through a fixed map and falls back to the default value when no
 * mapping applies.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.Filter;

import java.util.Map;

public class SimpleMappingFilter implements Filter {

	private Map<Value, Value> mappings;
	private Value defaultValue;

	public SimpleMappingFilter( Map<Value, Value> mappings, Value defaultValue ) {
		this.defaultValue = defaultValue;
		this.mappings = mappings;
	}

	@Override
	public Value filter( Value source ) {
		// The lookup relies on Value equality. A key mapped explicitly to null also yields the
		// default.
		Value target = mappings.get( source );
		if ( target == null ) {
			target = defaultValue;
		}
		return target;
	}

}
