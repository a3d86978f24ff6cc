/*
 * Returns the row actions that apply to one value in one view, so the actions can differ per row.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.util.Collection;

/**
 * Dynamic list rows actions.
 */
public interface ConditionalRowActions {
	public Collection<RowAction> getConditionalRowActions( View view, Value value );
}
