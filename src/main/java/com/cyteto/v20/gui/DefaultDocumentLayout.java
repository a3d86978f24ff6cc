/*
 * Holds layout choices for a document view and applies them by configuring a StandardLayout and
 * handing it to ViewFactory. The settings are fixed at construction, so install can be called
 * again for other views or documents with the same result. The static helpers pass straight
 * through to LayoutUtils.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.util.ObjectUtils;

import java.util.List;
import java.util.Set;

public class DefaultDocumentLayout implements Views, Colors {

	private boolean withToolbar;
	private int startrow;
	private Set<String> includedFields;
	private Set<String> excludedFields;
	private Integer spacing;


	/**
	 * Spacing is passed as null here, so visualConfig must be non-null to supply the default
	 * spacing.
	 */
	public DefaultDocumentLayout(boolean withToolbar, int startrow, VisualConfig visualConfig) {
		this(withToolbar, startrow, null, null, null, visualConfig);
	}

	/**
	 * Shows the standard toolbar, starts at row 0 and uses no field filters.
	 */
	public DefaultDocumentLayout(VisualConfig visualConfig) {
		this(true, 0, visualConfig);
	}

	public DefaultDocumentLayout(boolean withToolbar, int startrow, Set<String> includedFields, Set<String> excludedFields, Integer spacing,
			VisualConfig visualConfig) {
		this.withToolbar = withToolbar;
		this.startrow = startrow;
		this.includedFields = includedFields;
		this.excludedFields = excludedFields;
		this.spacing = spacing;
		// visualConfig is read only when no spacing is given, so a caller passing an explicit
		// spacing may pass null for it.
		if (spacing == null) this.spacing = visualConfig.getDefaultComponentSpacing();
	}

	public void install(BorderView view) {
		install(view, view.getDocument());
	}

	public void install(BorderView view, Document document) {
		StandardLayout builder = new StandardLayout(document);
		builder.setShowStandardToolbar(withToolbar);
		builder.setYOffset(startrow);
		builder.setSpacing(spacing);
		// A null filter set is skipped, leaving the builder as it is for that filter.
		if (ObjectUtils.isNotNull(includedFields)) builder.includeFields(includedFields);
		if (ObjectUtils.isNotNull(excludedFields)) builder.excludeFields(excludedFields);
		// The builder is handed over fully configured, together with the application's gui5 flag.
		ViewFactory.install(builder, document, view,
				document.getApplication().gui5() );
	}


	// just delegating
	public static String createHtmlPreview(Document document) {
		return LayoutUtils.createHtmlPreview(document);
	}


	// delegates
	public static List<SelectFilter> createDefaultFilters(Document document, int start) {
		return LayoutUtils.createDefaultFilters(document, start);
	}

	public static String createSearchResultColumnConfig(CollectionDocument cd) {
		return LayoutUtils.createSearchResultColumnConfig(cd);
	}

}
