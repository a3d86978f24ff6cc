/*
 * Supplies the single document template for actions: type Action in the Actions datastore, with
 * string fields Name, Caption, Action, four context conditions and two images. ActionPersister
 * reads and writes these same field names, and the two constants here name the datastore and
 * document type it uses.
 */
package com.cyteto.v20.application.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * Action templates
 */
public class ActionTemplates
	extends TemplateFactory
	implements ServerComponent, OrderedReloadable {

	
	/**
	 * Datastore name
	 */
	public static final String DATASTORE_NAME = "Actions";
	
	
	/**
	 * Document type
	 */
	public static final String DOCUMENT_TYPE = "Action";
	

	public ActionTemplates() {
		super ( DATASTORE_NAME );
	}


	@Override
	public Collection<DocumentTemplate> create() {
		
		Collection<DocumentTemplate> templates =
				new ArrayList<DocumentTemplate>();

		// Built without an application; Name is the only field added with the third argument true.
		Document template = new Document ( (Application) null );
		template.setType ( DOCUMENT_TYPE );
		template.addValue ( "Name", new Value ( Value.STRING ), true );
		template.addValue ( "Caption", new Value ( Value.STRING ), false );
		template.addValue ( "Action", new Value ( Value.STRING ), false );
		template.addValue ( "EnabledContext", new Value ( Value.STRING ), false );
		template.addValue ( "DisabledContext", new Value ( Value.STRING ), false );
		template.addValue ( "VisibleContext", new Value ( Value.STRING ), false );
		template.addValue ( "InvisibleContext", new Value ( Value.STRING ), false );
		template.addValue ( "Image", new Value ( Value.STRING ), false );
		template.addValue ( "DisabledImage", new Value ( Value.STRING ), false );
		// Sets UseAccessRights to true; ActionPersister reads and writes per-document access
		// rights on these documents.
		template.setProperty (
				"UseAccessRights", true );

		templates.add (new DocumentBasedTemplate (
				template, DATASTORE_NAME, true ));
		
		return templates;

	}


	/**
	 * Nothing to reload, because create builds the template from constants alone.
	 */
	@Override
	public void reload() {
		// Nothing
	}


	@Override
	public int getOrder() {
		
		return TEMPLATE_CONTAINERS;
		
	}

	
}
