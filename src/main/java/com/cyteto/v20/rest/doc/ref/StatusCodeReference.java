/*
 * Renders the StatusCode page as a table with one row per constant of the StatusCode enum, in
 * declaration order, so new constants appear without a change here.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * The status codes of replies.
 */
public class StatusCodeReference extends Reference {
	
	
	
	public StatusCodeReference() {
		name = "StatusCode";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		html.p( "Each reply holds a StatusCode with CodeNumber, Name, IsError, IsWarning and Message:" );
		html.s( "table" );
		html.titleRow( "CodeNumber", "Name", "Error", "Warning", "Message" );
		for ( final StatusCode code : StatusCode.values() ) {
			// The enum's name() fills the Name column; number, flags and message come from the
			// constant's getters.
			html.row( code.getCodeNumber(), code.name(), code.isError(), code.isWarning(), code.getMessage() );
		}
		html.e( "table" );
	}
	
	
	
}
