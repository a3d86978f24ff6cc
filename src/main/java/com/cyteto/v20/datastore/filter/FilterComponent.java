/*
 * One filter criterion: its match type, target field and template, an optional link field when
 * linked, and the name used in queries.
 */
package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public interface FilterComponent {

	public FilterComponentType getType();
	public DocumentField getField();
	public DocumentTemplate getTemplate();
	
	public boolean isLinkedFilter();
	public DocumentField getLinkField();

	public String getQueryFieldName();
	
}
