/*
 * Builds the single template for LogMessage documents in the Log datastore. Each field holds part
 * of a log message, and LogUtils.createDocument fills them in.
 */
package com.cyteto.v20.log.util;

import com.cyteto.v20.application.Server;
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
 * Supplies the template of the documents that show log messages, see
 * {@link LogUtils#createDocument}.
 */
public class LogTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable {

	public static final String DATASTORE_NAME = "Log";
	public static final String DOCUMENT_TYPE = "LogMessage";


	public LogTemplates() {
		// Ties the factory to the Log datastore, the same name the template is registered under
		// below.
		super( DATASTORE_NAME );
	}


	public Collection<DocumentTemplate> create() {
		Collection<DocumentTemplate> result = new ArrayList<DocumentTemplate>();
		Document template = new Document( Server.getServer() );
		template.setType( DOCUMENT_TYPE );
		// Turns access rights off for log message documents.
		template.setProperty( "UseAccessRights", new Value( false ) );
		// Holds the message's position in its log, and is the only value added with true as its
		// third argument.
		template.addValue( "Index", new Value( Value.INTEGER ), true );
		template.addValue( "Timestamp", new Value( Value.DATETIME ), false );
		template.addValue( "Level", new Value( Value.INTEGER ), false );
		template.addValue( "LevelName", new Value( Value.STRING ), false );
		template.addValue( "Message", new Value( Value.STRING ), false );
		template.addValue( "Exception", new Value( Value.STRING ), false );
		template.addValue( "ExceptionMessage", new Value( Value.STRING ), false );
		template.addValue( "StackTrace", new Value( Value.STRING ), false );
		// The result always holds just this one template.
		result.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
		return result;
	}


	/**
	 * Nothing to reload: create builds the template each time.
	 */
	public void reload() {
	}


	public int getOrder() {
		// Places this component in the TEMPLATE_CONTAINERS group of the ordered reload.
		return TEMPLATE_CONTAINERS;
	}

}
