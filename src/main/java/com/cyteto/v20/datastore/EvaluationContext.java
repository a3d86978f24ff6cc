/*
 * Carries the application, a client id and named lists of linked documents through an evaluation;
 * child contexts start with their parent's entries.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluationContext {
	
	
	private Application application;
	private Map<String,List<Document>> links = new HashMap<String,List<Document>>();
	private String clientId;

	
	public EvaluationContext( Application application ) {

		this( application, application.getClientId() );

    }


	public EvaluationContext( Application application, String clientId ) {

		this.application = application;
		this.clientId = clientId;

	}


	public EvaluationContext( EvaluationContext parent ) {

		this( parent.application, parent.clientId );
		// Only the map is copied and the lists are shared, so put on a name the parent already has
		// also appends to the parent's list.
		links.putAll( parent.links );

	}


	public Application getApplication() {

        return application;

    }


    public void put( String name, Document linkedDocument ) {

		List<Document> documents = links.get( name );
		if ( documents == null ) {
			documents = new ArrayList<Document>();
			links.put( name, documents );
		}
		documents.add( linkedDocument );

	}


	public Collection<Document> getLinkedDocuments( String name ) {

		// Returns null for a name never put, and otherwise the live list.
		return links.get( name );

	}


	public String getClientId() {
		
		return clientId;
		
	}


}
