/*
 * Looks up the first document matching a single query and returns a link built from its
 * primary-key values, or null when no row matches. findFirst asks the datastore for only the
 * template's primary-key columns and keeps the first row through a FindFirst iterator. The
 * Application overload only picks the datastore: the one named in the query, or the default one
 * when that name is empty.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.FindFirst;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public class Find {

	
	public static DocumentLink findFirst( Datastore datastore, SingleQuery query ) {
		Application application = datastore.getApplication();
		DocumentTemplate template = application.getTemplate( datastore, query.getDocumentType() );

		// find the primary keys
		
		FindFields fields = FindFields.primaryKeys( template );

		FindFirst findFirst = new FindFirst();
		datastore.find( query, fields, findFirst );

		FindRow row = findFirst.getRow();
		if ( row == null ) {
			return null;
		}

		return createDocumentLink( row, template );
	}


	public static DocumentLink createDocumentLink( FindRow row, DocumentTemplate template ) {

		// The link starts with no keys and gets one value per primary key, in the template's key
		// order, so its key order follows the template rather than the row's column order.
		DocumentLink documentLink = new DocumentLink( template.getDatastore(), template.getType(), new Value[0] );
		for ( DocumentField keyfield : template.getPrimaryKeys() ) {
			documentLink.addKey( row.get( keyfield.getName() ) );
		}
		return documentLink;
	}


	public static DocumentLink findFirst( Application application, SingleQuery query ) {
		Datastore datastore = application.getDefaultDatastore();
		String datastoreName = query.getDatastore();
		if ( J.notEmpty( datastoreName ) ) {
			datastore = application.getDatastore( datastoreName );
		}
		return findFirst( datastore, query );
	}

}
