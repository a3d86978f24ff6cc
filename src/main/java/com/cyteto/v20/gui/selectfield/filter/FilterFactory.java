package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.gui.selectfield.SelectFilter;

import java.util.Collection;

/**
 * Creates filters for document field.
 */
public interface FilterFactory {
	
	/**
	 * Creates filters for a row.
	 * 
	 * @return collection of filters for this field; the collection may
	 *         be empty
	 */
	public Collection<SelectFilter> createFilter( ListRow row, String fieldName );
	
}
