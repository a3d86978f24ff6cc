/*
 * Groups rows by the leading characters of a field's string value. The Factory cuts each row's
 * value and localized caption to the same chars limit and wraps them in one filter. passes loads
 * the row's linked document and checks the field with StringUtils.startsWith. The name is the
 * compare value and the sort key its lower-case form.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.OrderedMap;

/**
 * Compares first n chars of a string value.
 */
public class FirstCharsFilter extends SelectFilter {
	
	private Application application;
	private String fieldName;
	private String compareValue;

	/**
	 * Constructor.
	 * @param application
	 * @param caption human readable caption
	 * @param fieldName name of the field; may be empty for the root object
	 * @param compareValue value to compare with
	 */
	public FirstCharsFilter( Application application,
			LocalizedString caption,
			String fieldName,
			String compareValue ) {
		// String concatenation turns a null compareValue into "null" rather than throwing on
		// toLowerCase.
		super( ""+compareValue, caption, (""+compareValue).toLowerCase() );
		this.application = application;
		this.fieldName = fieldName;
		this.compareValue = compareValue;
	}
	
	@Override
	public boolean passes( ListRow listRow ) {
		Value value = listRow.getValue();
		try {
			Document document = application.load( value.documentLinkValue() );
			try {
				// fieldName is resolved through getLinkedValue on the loaded document.
				Value linkedValue = document.getLinkedValue( document, fieldName, false );
				if( ! StringUtils.startsWith( linkedValue.stringValue(), compareValue, true ) ) {
					return false;
				}
			} catch( AccessException e ) {
				// Both an AccessException and a missing document make the row fail instead of
				// propagating.
				return false;
			}
		} catch( DataNotFoundException e ) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		if( other == this ) {
			return true;
		}
		
		if( other instanceof FirstCharsFilter ) {
			// Returns false only for another FirstCharsFilter on the same field.
			return ! ( (FirstCharsFilter) other ).fieldName.equals( fieldName );
		}
		
		return true;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected OrderedMap loadChildren( ListLoader loader ) {
		return null;
	}

	public static FilterFactory createFactory( Application application, String typeParams ) {
		return new Factory( application, typeParams );
	}
	
	private static class Factory implements FilterFactory {
		
		/**
		 * Number of leading characters kept; stays 1 when typeParams is empty.
		 */
		int chars = 1;
		private Application application;

		public Factory( Application application, String typeParams ) {
			this.application = application;
			if( ! StringUtils.isEmpty( typeParams ) ) {
				// typeParams is read as an integer and raised to 1 when smaller, e.g. "3" stays 3
				// while "0" or "-2" becomes 1.
				chars = Value.toInt( typeParams );
				if( chars < 1 ) {
					chars = 1;
				}
			}
		}
		
		@Override
		public Collection<SelectFilter> createFilter( ListRow row, String fieldName ) {
			Document document = row.loadAsDocument( application );
			String category = document.getLocalizedValue( fieldName );
			String value = document.stringValue( fieldName );
			
			// Caption and compare value are cut with the same limit and mode, so the shown label
			// and the tested prefix stay in step.
			category = StringUtils.cutToFit( category, chars, StringUtils.CUT_END, "" );
			value = StringUtils.cutToFit( value, chars, StringUtils.CUT_END, "" );
			
			Collection<SelectFilter> filters = new ArrayList<SelectFilter>();
			filters.add(
					new FirstCharsFilter(
							application,
							new LocalizedString( null, category ),
							fieldName,
							value ) );
			return filters;
		}
	}

}
