package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;

/**
 * Super class for all document views.
 *
 */
public abstract class AbstractDocumentView extends Gui5StandardView {

	/**
	 * If not null, an alternative layout name is to be used instead of the default
	 * layout.
	 */
	protected String layoutName = null;

	/**
	 * Constructs instance.
	 *
	 * @param document             The document
	 * @param createStandardLayout true, if a standard view layout is to be applied
	 *                             automatically.
	 * @param createJsonStructure  Passed on to ViewFactory.install
	 */
	public AbstractDocumentView(Document document, boolean createStandardLayout, boolean createJsonStructure) {
		super(document);
		setRef(new Gui5Ref(document));
		if (createStandardLayout) {
			// Runs before subclass constructors, so overrides must not rely on subclass fields
			// being initialized.
			beforeCreatingLayout();
			Layout layout;
			// Subclasses may set layoutName in beforeCreatingLayout, which runs from this
			// constructor before their own field initializers, so the name must be assigned there
			// and not by a field initializer.
			if (layoutName == null) {
				layout = LayoutUtils.getDefaultLayout(this);
			} else {
				layout = LayoutUtils.getLayout(this, layoutName);
			}
			ViewFactory.install(layout, getDocument(), this, createJsonStructure);
			// Registration with OpenViews happens only after the layout is installed, and only
			// when a standard layout was requested.
			OpenViews.beforeViewCreation(this);
		}
	}

	/**
	 * To be overridden by subclasses if some setup needs to be done.
	 */
	protected void beforeCreatingLayout() {
	}
}
