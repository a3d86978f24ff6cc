package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.log.Log;

import java.util.List;

/**
 * Defines how a column/field of an imported table row can be mapped to documents.
 * 
 *
 */
public interface ColumnConfig {

	
	/**
	 * Generate html for this column-config(es).
	 * 
	 * @param html html output
	 * @param application Application
	 * @param template DocumentTemplate
	 * @param context Context
	 */
	public void generateHtmlPreview( StringBuffer html, Application application, DocumentTemplate template, List<String> context );
	
	
	/**
	 * Gets the fieldname.
	 * 
	 * @return Fieldname
	 */
	public String getFieldName();
	
	
	/**
	 * Gets the index of the data column to use for this field.
	 * 
	 * @return Index
	 */
	public int getDataIndex();
	
	
	
	/**
	 * In case that one DataColumn is mapped to multiple document fields,
	 * this key is used to identify the source column when loading preferred
	 * data type.
	 * 
	 * @return Column name
	 */
	public String getColumnName();
	

	
	/**
	 * Maps a value from the import source to the target field.
	 *
	 * @param value Raw value from source
	 * @param data Row data
	 * @param app App for which the import is executed
	 * @param context Context.
	 * @param result ImportResult to compute the mapping from
	 * @return Value Mapped value.
	 */
	public Value map( Value value, RowData data, Application app, Log context, ImportResult result );
	
	
	/**
	 * Does this field identify the row of the import (AND import connection)?  
	 * 
	 * @return True if this is a key for the import.
	 */
	public boolean isIdentifyingKey();
	
}
