/*
 * Holds the list limit for a REST request, starting from the bsm.rest.list.maxEntryCount property
 * (1000 is the default passed to BSM.getProperty) and replaced by a maxEntryCount query value when
 * one is given.
 */
package com.cyteto.v20.rest.entity;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import org.restlet.resource.ServerResource;

/**
 * Default filter properties
 */
public class DefaultFilter {
	
	/**
	 * This initializer runs before the constructor body, so a query value always overrides the
	 * property.
	 */
	private Integer maxEntryCount = (int) BSM.getProperty( "bsm.rest.list.maxEntryCount", 1000 );

	
	@ApiNote( "Return max this amount of entries. Use -1 to return all." )
	@ApiSample( "1000" )
	public Integer getMaxEntryCount() {
		return maxEntryCount;
	}
	
	
	/**
	 * Constructor
	 */
	public DefaultFilter( ServerResource resource ) {
		// With a null resource the property-based limit is kept.
		if( resource != null ) {
			String parameter = decode( resource.getQueryValue( "maxEntryCount" ) );
			// For example, ?maxEntryCount=50 sets the limit to 50.
			if( J.notNull( parameter ) ) {
				maxEntryCount = Value.toInt( parameter );
			}
		}
	}
	
	
    /**
     * Query values are passed through unchanged.
     */
    protected static String decode( final String id ) {
        return id;
    }
	
}
