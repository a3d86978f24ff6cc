/*
 * Supplies column configurations for a document template and list configuration, with a parent
 * document, and reloads them per template or per parent document.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

public interface ColumnConfigContainer {
	public ColumnConfig getColumnConfiguration( DocumentTemplate template, String listConfig, Document parent );
	public void reloadColumnConfiguration( DocumentTemplate template, String listConfig );
	public void reloadColumnConfiguration( Document parent, String listConfig );
}
