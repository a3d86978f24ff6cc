/*
 * Concrete subclass whose seven constructors each forward to the matching CollectionDocument
 * constructor and add nothing else. The parent's defaults therefore apply: the current date-time
 * as description when no name is given, hard references unless softReferences is passed, and an
 * empty entry list when none is supplied.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class CollectionDocumentImpl extends CollectionDocument {

	public CollectionDocumentImpl( Document original ) {
		super( original );
	}
	
	
	public CollectionDocumentImpl( Application application, String name, ValueList collection, boolean softReferences ) {
		super( application, name, collection, softReferences );
	}


	public CollectionDocumentImpl( Application application, String name, ValueList collection ) {
		super( application, name, collection );
	}


	public CollectionDocumentImpl( Application application, String name, boolean softReferences ) {
		super( application, name, softReferences );
	}


	public CollectionDocumentImpl( Application application, String name ) {
		super( application, name );
	}


	public CollectionDocumentImpl( Application application, boolean softReferences ) {
		super( application, softReferences );
	}


	public CollectionDocumentImpl( Application application ) {
		super( application );
	}

}
