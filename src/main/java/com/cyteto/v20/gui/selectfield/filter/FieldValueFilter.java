/*
 * Acts as a parent category whose children come from the values of one field. loadChildren asks
 * the factory that Filters picks for type and typeParams to turn each row into filters, sorts them
 * by sort key and returns them keyed by name. The filter passes every row itself and leaves the
 * narrowing to its children.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Derives child categories from a given field and type.
 */
public class FieldValueFilter extends SelectFilter {
	
	private Application application;
	private String fieldName;
	private Filters.Type type;
	private String typeParams;
	
	/**
	 * Constructor.
	 * @param application application
	 * @param fieldName field name
	 * @param caption caption 
	 * @param sortKey sort key
	 * @param type field type
	 * @param typeParams type params, e. g. list of limits for intervals
	 */
	public FieldValueFilter( Application application,
			String fieldName,
			LocalizedString caption,
			Comparable sortKey,
			Filters.Type type,
			String typeParams ) {
		super( fieldName, caption, sortKey );
		this.application = application;
		this.fieldName = fieldName;
		this.type = type;
		this.typeParams = typeParams;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		// Returns false only for another FieldValueFilter on the same field.
		if( other == this ) {
			return true;
		}
		
		if( other instanceof FieldValueFilter ) {
			return ! ( (FieldValueFilter) other ).fieldName.equals( fieldName );
		}
		
		return true;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected OrderedMap loadChildren( final ListLoader loader ) {
		FilterFactory factory = Filters.createFactory( application, this.type, this.typeParams );
		// The TreeMap sorts children by sort key and keeps one filter per key; a later row with an
		// equal key replaces the earlier filter.
		SortedMap<Comparable,SelectFilter> categories = new TreeMap<Comparable,SelectFilter>();
		for( ListRow row : loader.getRows( -1 ) ) {
			Collection<SelectFilter> filters = factory.createFilter( row, fieldName );
			for( SelectFilter filter : filters ) {
				categories.put( filter.getSortKey(), filter );
			}
		}
		
		// ListOrderedMap keeps the sorted order while keying the result by filter name.
		OrderedMap children = new ListOrderedMap();
		for( SelectFilter filter : categories.values() ) {
			children.put( filter.getName(), filter );
		}
		
		return children;
	}

	@Override
	public boolean passes( ListRow listRow ) {
		return true;
	}

}
