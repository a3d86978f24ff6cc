/*
 * Link to an "Action" document in the "Actions" datastore, identified either by a numeric primary
 * key or by one string key.
 */
package com.cyteto.v20.document.link;

public class ActionLink extends SingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DATASTORE_NAME = "Actions";
	public static final String DOCUMENT_TYPE = "Action";


	public ActionLink( Long primaryKey ) {
		super( primaryKey );
	}


	public ActionLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// A standard link clones only its primary key; otherwise only the string key is copied.
		return
				isStandardLink() ?
						new ActionLink( primaryKey ) :
						new ActionLink( key )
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
