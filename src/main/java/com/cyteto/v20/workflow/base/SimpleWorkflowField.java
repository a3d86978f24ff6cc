/*
 * Mutable WorkflowField pairing a property name with its DocumentField, plus three flags for
 * showing the field in the short message, the long message and the ballot view.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.workflow.WorkflowField;

public class SimpleWorkflowField implements WorkflowField {

	private String propertyName;
	private DocumentField documentField;
	private boolean showInShortMessage;
	private boolean showInLongMessage;
	private boolean showInBallotView;


	/**
	 * All three display flags start false until their setters are called.
	 */
	public SimpleWorkflowField( String propertyName, DocumentField documentField ) {
		this.propertyName = propertyName;
		this.documentField = documentField;
	}


	@Override
	public String getPropertyName() {
		return propertyName;
	}


	public void setPropertyName( String propertyName ) {
		this.propertyName = propertyName;
	}


	@Override
	public DocumentField getDocumentField() {
		return documentField;
	}


	public void setDocumentField( DocumentField documentField ) {
		this.documentField = documentField;
	}


	@Override
	public boolean getShowInShortMessage() {
		return showInShortMessage;
	}


	public void setShowInShortMessage( boolean showInShortMessage ) {
		this.showInShortMessage = showInShortMessage;
	}


	@Override
	public boolean getShowInLongMessage() {
		return showInLongMessage;
	}


	public void setShowInLongMessage( boolean showInLongMessage ) {
		this.showInLongMessage = showInLongMessage;
	}


	@Override
	public boolean getShowInBallotView() {
		return showInBallotView;
	}


	public void setShowInBallotView( boolean showInBallotView ) {
		this.showInBallotView = showInBallotView;
	}



}
