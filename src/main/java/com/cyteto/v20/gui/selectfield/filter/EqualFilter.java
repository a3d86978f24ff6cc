/*
 * Builds one filter per distinct value of a document field and tests rows by loading each row's
 * linked document and comparing that field with the stored value. The static Factory turns a list
 * row into filters: one per element when the field holds a collection, else a single one.
 * FieldValueFilter reaches this Factory through Filters when it builds its children. Name and sort
 * key both come from createName, so equal values give equal keys and end up as one child there.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.OrderedMap;

/**
 * A filter that compares field content (e. g. collection,
 * enumeration or string) with compare value. It passes
 * if collection contains the compare value or a string
 * value is equal to the compare value.
 */
public class EqualFilter extends SelectFilter {
	
	private Application application;
	private String fieldName;
	private Value compareValue;

	/**
	 * Constructor.
	 * @param application
	 * @param caption human readable caption
	 * @param fieldName name of the field; may be empty for the root object
	 * @param compareValue value to compare with
	 */
	public EqualFilter( Application application,
			LocalizedString caption,
			String fieldName,
			Value compareValue ) {
		// The same string serves as name and sort key, so children sort by their value text.
		super( createName( compareValue ), caption, createName( compareValue ) );
		this.application = application;
		this.fieldName = fieldName;
		this.compareValue = compareValue;
	}

	/**
	 * Creates name for a value.
	 * @param value
	 * @return value name
	 */
	private static String createName( Value value ) {
		
		// A null value maps to "_", so every null-valued row shares one name.
		if( value.isNull() ) {
			return "_";
		}

		// type 8: document link
		else if( value.getType() == Value.DOCUMENT_LINK ) {
			// Document links join their keys with "_", e.g. keys "a" and "7" give "a_7"; a link
			// with no keys gives the empty string.
			String name = "";
			DocumentLink link = value.documentLinkValue();
			int count = link.getKeyCount();
			String sep = "";
			for( int i = 0; i < count; i++ ) {
				name += sep + link.getKey( i );
				sep = "_";
			}
			return name;
		}
		
		else {
			return value.stringValue();
		}
		
	}
	
	@Override
	public boolean passes( ListRow listRow ) {
		Value value = listRow.getValue();
		try {
			// The row's value is read as a document link; a document that cannot be found makes
			// the row fail.
			Document document = application.load( value.documentLinkValue() );
			try {
				Value linkedValue = document.getLinkedValue( document, fieldName, false );
				// type 7: collection
				if( linkedValue.getType() == Value.COLLECTION ) {
					// For collection fields the row passes when the collection contains
					// compareValue; any other field type must equal it.
					return linkedValue.collectionValue().contains( compareValue );
				} else {
					if( ! linkedValue.equals( compareValue ) ) {
						return false;
					}
				}
			} catch( AccessException e ) {
				// A field the caller may not read counts as no match.
				return false;
			}
		} catch( DataNotFoundException e ) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		// Returns true for itself, false for another EqualFilter on the same field, and true for
		// anything else.
		if( other == this ) {
			return true;
		}
		
		if( other instanceof EqualFilter ) {
			return ! ( (EqualFilter) other ).fieldName.equals( fieldName );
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
		
		private Application application;

		public Factory( Application application, String typeParams ) {
			this.application = application;
		}
		
		@Override
		public Collection<SelectFilter> createFilter( ListRow row, String fieldName ) {
			// The caption of each filter is the document's localized text for that single value,
			// so collection elements get their own labels.
			Document document = row.loadAsDocument( application );
			Value value = document.getValue( fieldName );
			Collection<SelectFilter> filters = new ArrayList<SelectFilter>();
			// type 7: collection
			if( value.getType() == Value.COLLECTION ) {
				for( Value currentValue : value.collectionValue() ) {
					String category = document.getLocalizedValue( fieldName, currentValue );
					filters.add(
							new EqualFilter(
									application,
									new LocalizedString( null, category ),
									fieldName,
									currentValue ) );
				}
			} else {
				String category = document.getLocalizedValue( fieldName, value );
				filters.add(
						new EqualFilter(
								application,
								new LocalizedString( null, category ),
								fieldName,
								value ) );
			}
			return filters;
		}
	}

}
