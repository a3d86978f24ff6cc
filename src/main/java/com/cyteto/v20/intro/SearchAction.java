/*
 * Callback that runs a search from a name, search text and datastore flyer.
 */
package com.cyteto.v20.intro;

public interface SearchAction {
	
	
	public void search ( String name, String searchText, String datastoreFlyer );
	

}
