package com.cyteto.v20.document.base;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;

/**
 * Load context that returns the document of a given grid row from the list tag set through
 * setListTag, which must be called before getContextDocument; isNull is always false.
 */
public class CurrentRowContext implements LoadContext {

	
	
	private ListTag listTag;


	/**
	 * @see com.cyteto.v20.document.LoadContext#isNull()
	 */
	public boolean isNull() {
		return false;
	}


	
	/**
	 * @see com.cyteto.v20.document.LoadContext#getContextDocument(int)
	 */
	public Document getContextDocument(int gridRow) {
		return listTag.getRow(gridRow).getDocument();
	}


	
	public void setListTag(ListTag listTag) {
		this.listTag = listTag;
	}

	
	
}
