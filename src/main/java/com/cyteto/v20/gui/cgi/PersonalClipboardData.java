/*
 * Builds, once per construction, the list model, list config and field properties used to show the
 * personal clipboard's "Entries" field; the getters then return these same instances. When a
 * "Settings"/"PersonalClipboard" template exists, buttons, list config and columns are derived
 * from that template. Otherwise a fixed classic list configuration with simple columns is used.
 * Both paths then get the same display settings and feed a StandardListModel bound to the
 * clipboard document.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.properties.SnapshotFieldProperties;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.cgi.list.impl.StandardListModel;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;

import java.util.Set;

public class PersonalClipboardData implements ApplicationComponent {

	private ListModel listModel;
	private ListConfig listConfig;
	private FieldProperties fieldProperties;

	public PersonalClipboardData(
		ServletApplication application,
		VisualConfig visualConfig)
	{
		ClipboardDocument clipboardDocument =
			application.getPersonalClipboard();

		boolean allowDuplicates = true;
		String allowedDocumentType = null;
		boolean allowCircles = true;
		boolean preferUrl = false;
		Set<String> allowedExtensions = null;

		// The same field properties are kept for the model and handed out by getFieldProperties.
		fieldProperties = new SnapshotFieldProperties(
			allowDuplicates,
			allowedDocumentType,
			allowCircles,
			preferUrl,
			allowedExtensions );

		// get list layout ->
		DocumentTemplate clipboardTemplate = application.getTemplate(
			"Settings",
			"PersonalClipboard" );

		ColumnConfig columnConfig = null;

		// The template decides whether the template-based or the classic list setup is used.
		if( clipboardTemplate != null ) {

			Buttons buttons = new TemplateBasedButtons(
				clipboardDocument.getField( "Entries" ) ).noApp();

			listConfig = new TemplateBasedListConfig(
				clipboardDocument,
				"Entries",
				buttons );

			// Column layout for the template case comes from the shared ColumnConfigContainer
			// component.
			ColumnConfigContainer columnConfigContainer =
				application.getComponentOfType( ColumnConfigContainer.class );

			// for templates
			columnConfig = columnConfigContainer.getColumnConfiguration(
				clipboardTemplate,
				"Entries",
				clipboardDocument );
		} else {

			// for classic stuff
			listConfig = new ListConfig();
			listConfig.setShowTree( true );
			listConfig.getButtons().setInvert( false );
			listConfig.getButtons().setFind( false );
			listConfig.setShowTypeInCaption( true );
			listConfig.setShowQuicksearch( false );
			// The new action creates a folder in the clipboard through the named class.
			listConfig.setNewAction(
				"pico:com.cyteto.v20.gui.cgi.CreateFolderInClipboard" );

			columnConfig = new SimpleColumnConfig( application );
		}

		// These settings apply in both branches, after either kind of list config has been
		// created.
		listConfig.setSlimDisplay( true );
		listConfig.setRenderDirect( false );
		listConfig.setBoxMinWidth( 0 );

		// The model is bound to the "Entries" field by its index in the clipboard document.
		int collectionFieldIndex = clipboardDocument.getIndex( "Entries" );

		listModel = new StandardListModel(
			application,
			listConfig,
			fieldProperties,
			columnConfig,
			clipboardDocument,
			collectionFieldIndex,
			visualConfig.getCollectionMenusDropDown(),
			new TemplateBasedValueFormat(),
			application.gui5() ? null : "persist_list-personal_clipboard",
			null,
			null,
			null );
	}

	public ListModel getModel() {

		return listModel;
	}

	public ListConfig getListConfig() {

		return listConfig;
	}

	public FieldProperties getFieldProperties() {

		return fieldProperties;
	}
}
