package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * A single result row of a find, whose values are read by field name.
 */
public interface FindRow {
	
	/** Add the given value at the given column index.
	 * 
	 * @param columnIndex
	 * @param value
	 */
	void add( int columnIndex, String value );
	

	/** Add the given value at the given column index.
	 * 
	 * @param columnIndex
	 * @param value
	 */
	void add( int columnIndex, Value value );
	
	
	/** Returns the value type of the field having the given index in the current row.
	 * 
	 * @param columnIndex Result index
	 * @param rowIndex Row index
	 * @return the value type (e.g. Value.INT).
	 */
	byte getType( int columnIndex, int rowIndex );


	public Value get( String name );


	public Long getPrimaryKey();


	public DocumentLink getOldLink();


	public String getClientId();


	public DocumentLink getDocumentLink();
	
}
