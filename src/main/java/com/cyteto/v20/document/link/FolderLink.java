/*
 * Link to a "Folder" document in the "Flyer" datastore, identified by a primary key or by one
 * string key.
 */
package com.cyteto.v20.document.link;

public class FolderLink extends SingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DATASTORE_NAME = "Flyer";
	public static final String DOCUMENT_TYPE = "Folder";


	public FolderLink( Long primaryKey ) {
		super( primaryKey );
	}


	public FolderLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// Standard links clone only the primary key; others clone only the string key.
		return
				isStandardLink() ?
						new FolderLink( primaryKey ) :
						new FolderLink( key )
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
