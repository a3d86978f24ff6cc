/*
 * Renders select field items in hierarchical lists as plain text, using the value's string form
 * and never showing document types.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.HierarchicCollection;
import com.cyteto.v20.document.Value;

public class HierarchySelectfieldItemRenderer implements SelectfieldItemRenderer {

	protected HierarchicCollection hierarchy;

	public HierarchySelectfieldItemRenderer( Application application, HierarchicCollection hierarchy ) {
		this.hierarchy = hierarchy;
	}

	@Override
	public String getCaptionForObject( Value object ) {
		// Concatenating with "" turns a null value into the text "null" instead of throwing.
		return "" + object;
	}

	@Override
	public boolean showDocumentTypes() {
		return false;
	}

}
