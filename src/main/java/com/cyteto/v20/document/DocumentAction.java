/*
 * Base for an action on one document: init stores the document, and perform then works on it, so
 * init must run first.
 */
package com.cyteto.v20.document;

public abstract class DocumentAction {
	protected Document document;
	public void init( Document document ) {
		this.document = document;
	}
	
	public abstract void perform();
}
