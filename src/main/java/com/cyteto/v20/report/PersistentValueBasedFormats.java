/*
 * Keeps value-based formats tied to a document: the first constructor hands the document's
 * "Formats" string to the superclass, and save writes format() back to that field and saves the
 * document.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;

import java.text.ParseException;

/**
 * Persists formats to the document
 */
public class PersistentValueBasedFormats extends ValueBasedFormatsImpl {


	private Document document;



	public PersistentValueBasedFormats( Document document ) throws ParseException {
		super( document.stringValue( "Formats" ) );
		this.document = document;
	}



	/**
	 * The copy refers to the same document object, so saving either copy writes to that one
	 * document.
	 */
	public PersistentValueBasedFormats( PersistentValueBasedFormats formats ) {
		super( formats );
		this.document = formats.getDocument();
	}



	/**
	 * The whole Formats field is replaced by the current formats before save(true);
	 * DatastoreException and ApplicationException reach the caller.
	 */
	public void save() throws DatastoreException, ApplicationException {
		document.setValue( "Formats", format() );
		document.save( true );
	}



	public Document getDocument() {
		return document;
	}



	public void setDocument( Document document ) {
		this.document = document;
	}


}
