/*
 * Link to a "Module" document in the "Config" datastore, identified by a primary key or by one
 * string key.
 */
package com.cyteto.v20.document.link;

public class ModuleLink extends SingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DATASTORE_NAME = "Config";
	public static final String DOCUMENT_TYPE = "Module";


	public ModuleLink( Long primaryKey ) {
		super( primaryKey );
	}


	public ModuleLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// Standard links clone only the primary key; others clone only the string key.
		return
				isStandardLink() ?
						new ModuleLink( primaryKey ) :
						new ModuleLink( key )
				;
	}


	@Override
	public String getType() {
		return DOCUMENT_TYPE;
	}


	@Override
	public String getDatastore() {
		return DATASTORE_NAME;
	}


}
