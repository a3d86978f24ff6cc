package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Helpers for checking templates for filter settings.
 */
public class FilterUtils {

	
	/**
	 * Test for filters.
	 * @param tmpl The template to test
	 * @return Returns true if the template contain filter elements.
	 */
	public static boolean containsFilters(DocumentTemplate tmpl) {

		for( int i=0; i<tmpl.size(); i++ ) {
			DocumentField field = tmpl.getField(i);
			// A field counts if it has its own filter type or any linked filters.
			if( field.getFilterType() != null
					|| field.getLinkedFilters() != null ) {
				return true;
			}
		}

		return false;

	}
	
	
}
