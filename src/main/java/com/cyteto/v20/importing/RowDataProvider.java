package com.cyteto.v20.importing;

import java.io.PrintWriter;
import java.util.List;

/**
 * Iterates over row data (e.g. from a csv file).
 * 
 *
 */
public interface RowDataProvider {

	/**
	 * Names of the tables that can be loaded.
	 */
	public List<String> getTablesNames();

	/**
	 * Selects the named table for import.
	 */
	public void loadTable( String name ); /* for dbdumps  */

	/**
	 * Selects the table at the given index for import
	 * @param fileindex fileindex (0 based) for index in the list of files
	 * @param tableindex tableindex (0 based) for index on the nth table in the given file
	 */
	public void loadTable( String fileindex, int tableindex ); /* for mdb  */

	/**
	 * Gets whether there are more elements from this provider
	 * @return True if there are more rows
	 */
	public boolean hasMore();

	/**
	 * Returns the next row; call only while hasMore() is true.
	 */
	public RowData next();

	/**
	 * Column names of the loaded table.
	 */
	public List<String> getColumnNames();

	/**
	 * Appends a preview of the data as HTML and returns an int count.
	 */
	public int generateHtmlPreview( StringBuffer html );

	/**
	 * Writes a preview of the data as HTML and returns an int count.
	 */
	public int generateHtmlPreview( PrintWriter out );

}
