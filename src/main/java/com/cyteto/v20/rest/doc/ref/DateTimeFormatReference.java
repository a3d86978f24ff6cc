/*
 * Renders the DateTimeFormat page: a table whose format column is read from the pattern constants
 * of JsonDateTimeConverter, so the page shows whatever patterns that converter holds.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * The formats of dates and times.
 */
public class DateTimeFormatReference extends Reference {
	
	
	
	public DateTimeFormatReference() {
		name = "DateTimeFormat";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		html.p( "Dates and times are strings of these formats (Java SimpleDateFormat patterns):" );
		html.s( "table" );
		html.titleRow( "Type", "Format", "XML schema type" );
		// Each row pairs a converter pattern with the XML schema type written beside it.
		html.row( "Date", JsonDateTimeConverter.DATE_FORMAT, "xsd:date" );
		html.row( "Date and time", JsonDateTimeConverter.DATETIME_FORMAT, "xsd:dateTime" );
		html.row( "Time", JsonDateTimeConverter.TIME_FORMAT, "xsd:time" );
		html.e( "table" );
		html.p( "Times are local times of the server. An empty value stands for no date." );
	}
	
	
	
}
