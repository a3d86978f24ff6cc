package com.cyteto.v20.importing;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Log;

import java.util.Iterator;

/**
 * Imports a RowData set into a document.
 * 
 * Before calling 'load' and 'save', the result must be initialized:
 * (1) The ImportConfig must be set calling {@link #loadTarget(ImportConfig)}.
 * (2) Values must be added by means of {@link #set(String, Value)}
 * (3) Apply source-to-target mapping using {@link #save(boolean)}
 * 
 * @see {@link Importer}
 * 
 *
 */
public interface ImportResult {
	
	
	/**
	 * Names of the fields that hold values in this result.
	 */
	public Iterator<String> getFieldNames();
	
	
	/**
	 * Sets a field value/.
	 * 
	 * @param name Name of the field
	 * @param value Value to set
	 * @return True if value was set
	 */
	public boolean set( String name, Value value );


	/** 
	 * Get document field value. 
	 *  
	 * @param name Name of field 
	 * @return Value or null
	 */
	public Value get(  String name );
	
	
	/**
	 * Document after applying the import.
	 * 
	 * @return Document.
	 */
	public Document getDocument();
	
	
	/**
	 * Get the preferred type of a field. 
	 * 
	 * @param fieldName Fieldname.
	 * @return Type.
	 */
	public byte getPreferredType( String fieldName );
	
	
	/**
	 * Load target document (connected via {@link ImportConfig}) and apply 
	 * source to target mapping. Target document can be obtained via {@link #getDocument()}.
	 */
	public void loadTarget( ImportConfig config );
	
	
	/**
	 * Is a new document created by the import?
	 * 
	 * @return True if creating new document.
	 */
	public boolean isNewDocument();


	/**
	 * Confirm import.
	 */
	void setImported( boolean imported );

	/**
	 * Is import confirmed? Get the value stored using {@link #setImported(boolean)}.
	 * @return True if import is confirmed
	 */
	boolean getImported();


	/**
	 * Save results.
	 */
	public void save(boolean biDirectional);


	/**
	 * Clears the values set so far.
	 */
	void resetValues();

	/**
	 * True if the named field exists in this result.
	 */
	public boolean hasField( String name );

	/**
	 * Get affiliated log.
	 * @return Log
	 */
	public Log getLog();

	
	
}
