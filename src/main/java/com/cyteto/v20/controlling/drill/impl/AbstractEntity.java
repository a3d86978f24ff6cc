package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.controlling.drill.DrillEntity;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * Provide default implementations of some methods for a drill entity.
 * ToString and comparison base on the document's caption, equals on the
 * document link.
 */
public abstract class AbstractEntity implements DrillEntity {
	
	protected DocumentLink documentLink;
	protected Application application;
	protected Document document;
	/**
	 * A value of -1 means the hash code is not computed yet. A link whose hash really is -1 is
	 * simply recomputed on every call.
	 */
	private int hashCode = -1;
	

	public AbstractEntity( Application application, DocumentLink documentLink ) {
		this.application = application;
		this.documentLink = documentLink;
	}
	

	public AbstractEntity( Application application, Document document ) {
		this.application = application;
		this.document = document;
	}
	

	@Override
	public Document getDocument() throws DataNotFoundException {
		
		// The document is loaded lazily from the link and then cached.
		if ( document != null ) return document;
		
		// Access control is switched off on the shared link object itself before loading.
		documentLink.setAccessControl( false ); // load without access control
		
		try {
			document = application.getDocument( documentLink );
		}
		catch ( AccessException ex ) {
			throw new RuntimeException( "Access exception should not occur here", ex );
		}
		
		return document;
		
	}
	

	@Override
	public DocumentLink getDocumentLink() {
		if ( documentLink == null ) {
			// For entities built from a document, the link is created on first use and cached.
			return documentLink = document.createDocumentLink();
		} else {
			return documentLink;
		}
	}
	

	@Override
	public Value getValue() {
		return new Value( getDocumentLink() );
	}
	

	/**
	 * Convert to the document's caption
	 */
	@Override
	public String toString() {
		return application.getCaption( getDocumentLink() );
	}


	/**
	 * Compare alphabetically
	 */
	@Override
	public int compareTo( Object o ) {
		// Comparison is by caption, so two different documents with the same caption compare as 0.
		return toString().compareTo( ( (AbstractEntity) o ).toString() );
	}
	

	/**
	 * Equals for documents with the same document link is true
	 * @see Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {
		
		// The argument must be an AbstractEntity; null or any other type returns false.
		if ( !( obj instanceof AbstractEntity ) ) return false;
		final AbstractEntity entity = (AbstractEntity) obj;
		return getDocumentLink().equals( entity.getDocumentLink() );
		
	}
	

	/**
	 * The hashcode should be less expensive on repeated calls
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		if ( hashCode == -1 ) {
			// The hash code is cached after the first call, so the link must not change later.
			hashCode = getDocumentLink().hashCode();
		}
		return hashCode;
	}


}
