/*
 * The grid contract MatrixView builds on: axis sizes, per-cell presence, value get and set, axis
 * and per-index captions, and saving or reloading the backing data.
 */
package com.cyteto.v20.gui.matrix;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Value;

/**
 * DataModel for a MatrixView.
 * 
 */
public interface MatrixDataModel {

	public int getXCount();
	public int getYCount();
	/**
	 * MatrixView never reads, writes or shows an editable field for a cell that answers false.
	 */
	public boolean has( int x, int y );
	public Value get( int x, int y );
	public void set( int x, int y, Value value );
	public void save() 
	throws ApplicationException, 
			DatastoreException;
	public void reload();
	public String getXAxisCaption();
	public String getYAxisCaption();
	public String getXCaption( int x );
	public String getYCaption( int y );
	
}
