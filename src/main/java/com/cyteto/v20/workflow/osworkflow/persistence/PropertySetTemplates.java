/*
 * Supplies the document template for the PropertySet datastore. create() builds one prototype
 * Document of type SimpleValue with no application, declares a string Id and Name, an integer
 * Value and a string StringValue, sets their column sizes, and returns it wrapped in a
 * DocumentBasedTemplate bound to DATASTORE_NAME. reload() does nothing, and getOrder() reports the
 * same TEMPLATE_CONTAINERS order as WorkflowTemplates.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("deprecation")
public class PropertySetTemplates extends TemplateFactory implements ServerComponent, MailerFields, OrderedReloadable {

    /**
     * Name of the datastore the template belongs to; the constructor hands it to TemplateFactory
     * and create() passes it again to the DocumentBasedTemplate.
     */
    public static final String DATASTORE_NAME = "PropertySet";

    /**
     * Document Type for saving Property Elements
     */
    public static final String DOCUMENT_TYPE_SIMPLE_VALUE = "SimpleValue";

    public PropertySetTemplates() {
        super( DATASTORE_NAME );
    }



    public Collection<DocumentTemplate> create() {
        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
        Document template;


        // Simple Value

        template = new Document( (Application) null );
        template.setType( DOCUMENT_TYPE_SIMPLE_VALUE );
        template.addValue( "Id", new Value( Value.STRING ), true );
        template.addValue( "Name", new Value( Value.STRING ), true );
        template.addValue( "Value", new Value( Value.INTEGER ), false );
        template.addValue( "StringValue", new Value( Value.STRING ), false );
        template.setProperty( "LoadFully", true );
        // Sizes are set only for the string fields; the integer Value field gets none.
        template.setProperty( "Id", "Size", Value.create( 100 ) );
        template.setProperty( "Name", "Size", Value.create( 255 ) );
        template.setProperty( "StringValue", "Size", Value.create( 4000 ) );
        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );



        return templates;
    }



    /**
     * Templates are built inside create(), so there is no cached state here to refresh.
     */
    public void reload() {
        // nothing to do on reload
    }



    public int getOrder() {
        return TEMPLATE_CONTAINERS;
    }

}
