/*
 * Link of type "Group" whose datastore comes from RightsSingleKey; BsmLinkDataFactory builds it
 * for the "Rights" datastore.
 */
package com.cyteto.v20.document.link;

public class GroupLink extends RightsSingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DOCUMENT_TYPE = "Group";


	public GroupLink( Long primaryKey ) {
		super( primaryKey );
	}


	public GroupLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// Clones either the primary key or the string key, not both.
		return
				isStandardLink() ?
						new GroupLink( primaryKey ) :
						new GroupLink( key )
				;
	}


	@Override
	public String getType() {
		return DOCUMENT_TYPE;
	}


}
