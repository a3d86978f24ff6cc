/*
 * Entity realm over the application's default datastore, registered with the Layout type. Its
 * findPage looks up a Page by name through a datastore query.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

public class CMSDataRealm
	extends AbstractEntityRealm
	implements ApplicationComponent {

	public CMSDataRealm(
		Application application,
		RealmWorld realmWorld ) {
		
		super( 
			application.getDefaultDatastore(), 
			realmWorld, 
			CMSDataRealmType.LAYOUT );
	}
	

	public Page findPage( String name ) {
		
		// Queries the Page document type with one condition: Name equals the given name.
		Query query = Query.create( false, CMSDataRealmType.PAGE.getName() );
		query.add( Query.exp( "Name", "=", new Value( name ) ) );
		CollectionDocument documents = application.perform(
			query,
			datastore );
		
		// A name with no match returns null rather than throwing.
		if ( documents.getDocumentCount() == 0 ) {
			return null;
		}
		
		// When several documents match, only the first one is turned into a Page.
		return ( Page ) create( documents.getDocument( 0 ) );
	}

	
}
