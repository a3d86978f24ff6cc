package com.cyteto.v20.document.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of documents resolved from a value list of document links, with one element per link in
 * link order.
 */
public class DocumentList extends ArrayList<Document> implements Serializable {

	
	
	private static final long serialVersionUID = 1L;

	
	
	public DocumentList() {
		super();
	}
	
	
	
	public DocumentList( CollectionDocument doc ) {
		// Uses the collection document's own application and links.
		this( doc.getApplication(), doc.getCollection() );
	}
	
	
	
	public DocumentList(Application application, ValueList documentLinks) {
		Document doc;
		DocumentLink link;
		for( Value value : documentLinks ) {
			link = value.documentLinkValue();
			doc = link==null ? null : link.checkDocument();
			// A load that fails with DataNotFoundException or AccessException adds a null element,
			// so positions still line up with the link list.
			if( doc==null ) {
				try { doc = application.getDocument(link); }
				catch(DataNotFoundException e) {}
				catch(AccessException e) {}
			}
			add( doc );
		}
	}


	
	public void resetApplication( Application application ) {
		// Null elements, which appear when loading fails, are skipped.
		for(Document doc : this) if( doc!=null ) doc.resetApplication(application);
	}
	
	
	
}
