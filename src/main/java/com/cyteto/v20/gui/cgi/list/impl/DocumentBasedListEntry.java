/*
 * Lets a list entry expose the document link that identifies it.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.document.DocumentLink;

public interface DocumentBasedListEntry {
	
	public DocumentLink getDocumentLink();

}
