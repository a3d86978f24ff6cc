/*
 * Extends the default list filter with the caption ids taken from every "id" query parameter, so
 * one request can ask for several captions.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.rest.entity.DefaultFilter;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ServerResource;

/**
 * Caption filter properties
 */
@ApiNote( "Filter criteria for captions" )
public class CaptionFilter extends DefaultFilter {
	
	private List<String> id  = new ArrayList<String>();

	
    @ApiNote( "List of caption ids. Id is composed of Category|Caption. You can specify multiple ids " +
              "id=Document|Project&id=Document|Employee&id=System|Document"
    ) 
    @ApiSample( "Document|Project" )
	public List<String> getId() {
		return id;
	}
	
	
	/**
	 * Constructor 
	 */
	public CaptionFilter( ServerResource resource ) {
		// Unlike DefaultFilter, this constructor needs a non-null resource, because getQuery is
		// called on it directly.
		super( resource );
		id.clear();
		// Repeated id values are added in query order; id=Document|Project&id=System|Document
		// gives two entries.
		for( String i : J.iterable( resource.getQuery().getValuesArray( "id" ) ) ) {
			id.add( i );
		}
	}

}
