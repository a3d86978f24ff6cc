/*
 * Holds one list cell: a Value plus flags for whether it was resolved, access-denied, open-denied
 * or a broken link, and the optional ValueFormat and ValueBasedFormats used to render it. Static
 * factories build the special cells: placeholder, type, access-denied and broken-link. format
 * turns the value into browser-encoded text, getHAlign picks alignment from the value type, and
 * getValueBasedColor asks the value-based formats for a background colour. readOnly and
 * serverSideSum are set after construction, not through any constructor.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.awt.Color;
import java.util.Map;

public class ListCell {

	
	
	/**
	 * May be null; format and getHAlign check for that before using it.
	 */
	protected Value value;
	
	
	
	private boolean accessDenied = false;
	
	
	private boolean brokenLink = false;
	
	
	private boolean openDenied = false;
	
	
	/**
	 * Among the factories here, only createUnresolvedListCell passes false.
	 */
	private boolean resolved = true;
	

	private ValueFormat valueFormat;
	
	
	private ValueBasedFormats valueBasedFormats;
	
	
	/**
	 * Defaults to false; when true, format sends BOOLEAN values through valueFormat too.
	 */
	private boolean readOnly;
	
	
	
	public ListCell( Value value ) {

		this( value, true, false, false, false, null, null );
		
	}
	
	
	
	public ListCell( Value value, ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {

		this( value, true, false, false, false, valueFormat, valueBasedFormats );
		
	}
	
	
	
	public ListCell( Value value, boolean resolved, 
					 boolean accessDenied, boolean openDenied, boolean brokenLink,
					 ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {

		this.value = value;
		this.resolved = resolved;
		this.accessDenied = accessDenied;
		this.openDenied = openDenied;
		this.brokenLink = brokenLink;
		this.valueFormat = valueFormat;
		this.valueBasedFormats = valueBasedFormats;
		
	}
	
	
	
	/**
	 * The Value is copied through its copy constructor, while the two format objects are shared.
	 * readOnly and serverSideSum are not passed on, so the clone starts with false and null.
	 */
	public ListCell cloneCell() {
		
		return new ListCell( new Value( value ),
						   resolved,
						   accessDenied,
						   openDenied,
						   brokenLink,
						   valueFormat,
						   valueBasedFormats );
		
	}
	
	
	
	public Value getValue() {

		return value;
		
	}
	
	
	
	public boolean isResolved() {

		return resolved;
		
	}
	
	
	
	/**
	 * A null value, and any type other than the numeric and date/time ones, gives LEFT.
	 */
	public HAlign getHAlign() {
		
		if( value == null ) return HAlign.LEFT;
		
		// value types shown right-aligned
		switch( value.getType() ) {
		
			case Value.INTEGER:
			case Value.FLOAT:
			case Value.DATE:
			case Value.DATETIME:
			case Value.TIME:
				
				return HAlign.RIGHT;
			
			default:
			
				return HAlign.LEFT;
				
		}
		
	}
	

	
	/**
	 * Returns the background colour of whatever ValueBasedFormat evaluate picks for this value and
	 * the given variables. Returns null when no formats are set or evaluate returns null.
	 */
	public Color getValueBasedColor( Map<String,Value> variables ) {
		
		if( valueBasedFormats != null ) {
			
			ValueBasedFormat valueBasedFormat = valueBasedFormats.evaluate( value, variables ); 
			if( valueBasedFormat != null ) return valueBasedFormat.getBackgroundColor();
			
		}
		
		return null;
		
	}
	
	
	
	public boolean isAccessDenied() {

		return accessDenied;
		
	}
	
	
	
	public boolean isBrokenLink() {

		return brokenLink;
		
	}
	
	
	
	/**
	 * Was record readable, but not openable, i.e. listed, but
	 * icon deny was in place? 
	 */
	public boolean isOpenDenied() {

		return openDenied;
		
	}
	

	
	public boolean isTypeCell() {
		
		return false;
		
	}

	
	
	public boolean isReadOnly() {
		
		return readOnly;
		
	}
	


	public void setReadOnly( boolean readOnly ) {
		
		this.readOnly = readOnly;
		
	}

	
	
	
	
	/**
	 * Placeholder cell showing "..." with resolved false and no formats.
	 */
	public static ListCell createUnresolvedListCell() {
		
		return new ListCell( new Value( "..." ), false, 
							 false, false, false,
							 null, null );
		
	}
	
	
	
	/**
	 * For a non-null document link, the cell holds the linked document's type. For any other
	 * input, including a null link, it holds an empty string. The given formats are kept either
	 * way.
	 */
	public static ListCell createTypeListCell( Value value, 
											   ValueFormat valueFormat, 
											   ValueBasedFormats valueBasedFormats ) {
		
		Value cellValue = null;
		
		// type 8: document link
		if( ( value.getType() == Value.DOCUMENT_LINK ) && ( value.isNull() == false ) ) {

			cellValue = Value.create( value.documentLinkValue().getType() );

		} else {

			cellValue = Value.create( "" );
			
		}
		
		return new ListCell( cellValue, 
							 true, false, false, false,
							 valueFormat, valueBasedFormats );
		
	}
	

	
	public String toString() {
		
		return "" + value;
		
	}
	
	
	
	/**
	 * Example: a BOOLEAN value with a valueFormat set and readOnly false skips the format and uses
	 * value.toString(). With readOnly true it goes through valueFormat. A null value returns
	 * ".null." directly, without browser encoding.
	 */
	public String format( Translator translator ) {

		if( value == null ) return ".null.";
		String cellText = null;
		// valueFormat is used for every non-boolean value, and for booleans only when the cell is
		// read-only.
		if( ( valueFormat != null ) && ( readOnly || ( value.getType() != Value.BOOLEAN ) ) ) {
				
			cellText = valueFormat.format( translator, value );

		} else {

			// type 8: document link
			if( value.getType() == Value.DOCUMENT_LINK ) {

				cellText = translator.getCaption( value.documentLinkValue(), false );
				
			} else {

				cellText = value.toString();
				
			}

		}
		// Turns a null result from the formatter, the caption lookup or toString into an empty
		// string before encoding.
		if( cellText == null ) cellText = "";
		
		return EncodingManager.getInstance().unicode2browser( cellText );
		
	}
	
	
	
	/**
	 * Uses "*****" as the masking caption.
	 */
	public static ListCell createAccessDeniedListCell() {
		
		return createAccessDeniedListCell( "*****" );
		
	}
	
	
	
	public static ListCell createAccessDeniedListCell( String caption ) {

		return new ListCell( new Value( caption ), true, true, false, false, null, null );
		
	}
	
	
	
	public static ListCell createBrokenLinkListCell( String caption ) {

		return new ListCell( new Value( caption ), true, false, false, true, null, null );
		
	}

	
	
	/**
	 * Only stored and returned here; format does not read it.
	 */
	private String serverSideSum;
	
	public String getServerSideSum() {
		return serverSideSum;
	}

	
	
	public void setServerSideSum( String serverSideSum ) {
		this.serverSideSum = serverSideSum;
	}
	
		

}
