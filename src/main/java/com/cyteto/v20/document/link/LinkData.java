/*
 * A link seen as an indexed tuple of datastore, document type and keys, with an optional primary
 * key that marks a standard link.
 */
package com.cyteto.v20.document.link;

import java.io.Serializable;

public interface LinkData extends Serializable {


	/*
	 * Returns a deep copy of this instance.
	 */
	public LinkData cloneData();


	public int size();


	public String get( int index );
	public String getDatastore();
	public String getType();


	public String getKey( int index );


	public boolean isStandardLink();
	public Long getPrimaryKey();
	public void setPrimaryKey( long primaryKey );


}
