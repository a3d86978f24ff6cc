package com.cyteto.v20.report;

/**
 * Exposes the name and default report type of a report definition.
 *
 */
public interface ReportDefinitionAdapter {

	/**
	 * Name of the definition  
	 */
	public String getName();
	
	/**
	 * Is this report definition a "default" report definition, or a user - defined,
	 * saved definition?
	 */
	public boolean isDefaultReport();
	
	/**
	 * In case isDefaultReport() is true, specifies which default report this is
	 */
	public DefaultReport getDefaultReportType();
	
}
