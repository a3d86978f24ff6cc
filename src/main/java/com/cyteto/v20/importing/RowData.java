package com.cyteto.v20.importing;

import com.cyteto.v20.document.Value;

/**
 * Provides column data for a row, usually obtained by a {@link RowDataProvider}.
 *
 */
public interface RowData {
	
	
	/**
	 * Get number of columns in this row.
	 * 
	 * @return Length of values
	 */
	public int size();
	
	
	/**
	 * Gets column value at index.</br>
	 * This method handle types parsing.
	 * 
	 * @param index Index
	 * @param preferredType Preferred type
	 * @return Value
	 * 
	 * @see {@link #getPreview(int)}
	 */
	public Value get( int index, byte preferredType );

	
	/**
	 * Gets preview of value at index. </br>
	 * This method encloses text values with " signs</br>
	 * This method expect file types and numbers</br>
	 * 
	 * @param index Index
	 * @return Preview string
	 */
	public String getPreview( int index );
	
	
	/**
	 * Is values empty (e.g. an empty line) ?
	 * 
	 * @return True if empty
	 */
	public boolean isEmpty();
	
	
	/**
	 * Is the key of this rowdata empty ?<br>
	 * In this case the row will be ignored during import.<br>
	 * 
	 * @param config ImportConfig
	 * @return True if keys are empty
	 */
	public boolean isKeyEmpty( ImportConfig config );
	
}
