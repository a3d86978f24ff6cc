/*
 * Records one copied value with its source document and field, and the fields of each target
 * document it was pasted into. From the source field's BackLink property and the document the
 * value links to, it decides whether the paste is still missing its back link and whether the
 * linked document must be duplicated.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClipboardContext {
	
	private Value value;
	private Document sourceDocument;
	private String sourceField;
	/**
	 * Target document mapped to the names of the fields the value was pasted into.
	 */
	private Map<Document, List<String>> targets;

	public ClipboardContext( Value value, Document sourceDocument, String sourceField ) {
		targets = new HashMap<Document, List<String>>();	
		this.value = value;
		this.sourceDocument = sourceDocument;
		this.sourceField = sourceField;
	}


	public void addTarget( Document targetDocument, String targetField ) {
		List<String> targetFields = getTargets( targetDocument );
		targetFields.add( targetField );
	}


	/**
	 * A lookup for an unknown document stores and returns a new empty list, so calling this also
	 * registers the document.
	 */
	public List<String> getTargets( Document targetDocument ) {
		List<String> targetFields = targets.get( targetDocument );
		if( targetFields == null ) {
			targetFields = new ArrayList<String>();
			targets.put( targetDocument, targetFields );
		}
		return targetFields;
	}


	public void removeTargets( Document targetDocument ) {
		// Clears targets of the document passed only.
		targets.remove( targetDocument );
	}


	public Value getValue() {
		return this.value;
	}


	public Document getSourceDocument() {
		return this.sourceDocument;
	}


	public String getSourceField() {
		return this.sourceField;
	}


	/**
	 * A collection field counts as containing the value if any element matches; any other field
	 * must equal the value itself.
	 */
	public boolean existsInSource() {
		if( sourceDocument.getType( sourceField ) == Value.COLLECTION ) {
			return sourceDocument.getValue( sourceField ).collectionValue().contains( value );
		} 
		return sourceDocument.getValue( sourceField ).equals( value );
	}
	

	/**
	 * True when there is no back link or the linked document cannot be loaded. Otherwise the
	 * document is validated and passes if it is valid or its back-link field is set.
	 */
	public boolean isValid() {
		String backlink = getBackLink();
		Document document = getDocument();
		if( document != null && backlink != null ) {
			document.validate();
			Value linked = document.getValue( backlink );
			return document.isValid() || !linked.isNull();
		}
		return true;
	}


	/**
	 * Duplication is needed only while the value is still in its source, taken from a collection
	 * field, into a document whose back link holds a single link.
	 */
	public boolean needDuplicate() {
		String backlink = getBackLink();
		Document document = getDocument();
		if( document != null && backlink != null && existsInSource() ) {
			byte sourceType = sourceDocument.getField( sourceField ).getType();
			byte linkedType = document.getField( backlink ).getType();
			return sourceType == Value.COLLECTION && linkedType == Value.DOCUMENT_LINK;
		}
		return false;
	}


	public String getBackLink() {
		Value backlink = sourceDocument.getProperty( sourceField, "BackLink" );
		if( backlink != null ) {
			return backlink.stringValue();
		}
		return null;
	}


	/**
	 * Returns null when the linked document cannot be found.
	 */
	public Document getDocument() {
		try {
			return sourceDocument.getApplication().load( value.documentLinkValue() );
		} catch( DataNotFoundException e ) {
			return null;
		}
	}
	
}
