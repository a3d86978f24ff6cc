/*
 * Reports that a document is missing from the datastore and keeps the link and document involved
 * for callers. Every constructor passes through the four-argument one, which builds the message
 * with createMessage. A message the caller supplies is used as it is. Otherwise a message is built
 * from the document's link, or else from the given link, and stays null when neither is available.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when a document that was expected to be in the datastore
 * is not there.
 */
public class DataNotFoundException extends DatastoreException {
	private static final long serialVersionUID = 1L;

	private DocumentLink documentLink;
	private Document document;

	public DataNotFoundException( DocumentLink link, Document document, LocalizeableObject message, Throwable rootCause) {
	  	super(rootCause, createMessage(link, document, message));
		this.document = document;
		this.documentLink = link;
	}

	/**
	 * Builds the text from the localized document type followed by each key, then the link's own
	 * string in parentheses. For example, type "Order" with the single key "42" gives "Document
	 * not found in datastore: Order 42 (link)".
	 */
	private static LocalizeableObject createMessage(DocumentLink link, Document document, LocalizeableObject message) {
	  	if(message!=null)
	  	  return message;
	  	if(document!=null)
	  	  link = document.createDocumentLink();
	  	if(link!=null) {
	  	  LocalizedString result = new LocalizedString("Error", "Document not found in datastore");
	  	  if(link!=null) {
	  	    result.append(new LocalizedString(null, ": "));
	  	    result.append(new LocalizedString("Document", link.getType()));
	  	    for(int i=0; i<link.getKeyCount(); i++) {
	  	      result.append(new LocalizedString(null, " "));
	  	      result.append(new LocalizedString(null, link.getKey(i)));
	  	    }
	  	    result.append(" (" + link + ")");
	  	  }
	  	  return result;
	  	}
	  	// Reached only when the message, the document and the link are all null.
	  	return null;
  	}

	public DataNotFoundException(DocumentLink documentLink) {
    	this(documentLink, (Document)null, (LocalizeableObject)null, (Throwable)null);
    }

	public DataNotFoundException(Document document) {
    	this((DocumentLink)null, document, (LocalizeableObject)null, (Throwable)null);
    }

	public DataNotFoundException(DocumentLink documentLink, LocalizeableObject message) {
    	this(documentLink, (Document)null, message, (Throwable)null);
    }

	public DataNotFoundException(Document document, LocalizeableObject message) {
    	this((DocumentLink)null, document, message, (Throwable)null);
    }

    public DataNotFoundException(LocalizeableObject message) {
      	this((DocumentLink)null, (Document)null, message, (Throwable)null);
      }

    public DocumentLink getDocumentLink() {
    	return documentLink;
    }

    public Document getDocument() {
    	return document;
    }

}
