/*
 * Groups the filter components for one document type and creates executions that take their
 * values.
 */
package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.application.Application;

import java.util.List;

public interface FilterDefinition {

	public List<FilterComponent> getComponents();
	public FilterExecution createExecution(Application app);
	public String getDocumentType();
	
}
