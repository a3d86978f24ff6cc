/*
 * Supplies everything a TrackingView needs: captions, action buttons, the row template and rows,
 * optional list and column settings (null lets the view build defaults), a toolbar, per-field
 * sortability and the hooks for actions and saving. createRows is called again on each reload and
 * after each successful save.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;

import java.util.List;

public interface TrackingViewConfig {
	Gui5Ref getGui5Ref();

	String getCaption();

	String getGridCaption();

	List<ButtonConfig> getActionButtons();

    ListConfig getListConfig();
	ColumnConfig getColumnConfig();

    Iterable<Document> createRows();
	DocumentTemplate getRowTemplate();

	boolean handleAction( View view, Application application, String action,
			List<Document> rows );

	boolean save( View view, Application application, List<Document> rows );

	Toolbar createToolbar();

	boolean isSortable( String field );
}
