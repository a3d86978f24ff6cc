/*
 * Defines the three document types kept in the Workflow datastore: WorkflowEntry, CurrentStep and
 * HistoryStep. create() builds each as a prototype Document with no application, adds its fields
 * and column sizes, and wraps it in a DocumentBasedTemplate bound to DATASTORE_NAME. Both step
 * types take their fields from addStepFields, so their columns are identical. OsWorkflowUtils
 * queries WorkflowEntry and CurrentStep by these type names, and reload() has nothing to refresh
 * because the templates are built inside create().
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

public class WorkflowTemplates extends TemplateFactory implements ServerComponent, MailerFields, OrderedReloadable {

    /**
     * WorkflowDatastoreConfiguration also uses this as the name of its SQL datastore, so changing
     * it here renames the store the templates and the configuration share.
     */
    public static final String DATASTORE_NAME = "Workflow";

    public static final String DOCUMENT_TYPE_WORKFLOW_ENTRY   = "WorkflowEntry";
    public static final String DOCUMENT_TYPE_CURRENT_STEP     = "CurrentStep";
    public static final String DOCUMENT_TYPE_HISTORY_STEP     = "HistoryStep";

    public WorkflowTemplates() {
        super( DATASTORE_NAME );
    }



    public Collection<DocumentTemplate> create() {
        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
        // One variable is reused, but each template is a new Document, so the three prototypes
        // stay separate objects.
        Document template;


        // Workflow Entry

        template = new Document( (Application) null );
        template.setType( DOCUMENT_TYPE_WORKFLOW_ENTRY );
        template.addValue( "Id" , new Value( Value.STRING ), true );
        template.addValue( "Name" , new Value( Value.STRING ), false );
        template.addValue( "State" , new Value( Value.INTEGER ), false );
        template.setProperty( "Id", "Size", Value.create( 25 ) );
        template.setProperty( "Name", "Size", Value.create( 255 ) );
        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );



        // Current Step
        template = new Document( (Application) null );
        template.setType( DOCUMENT_TYPE_CURRENT_STEP );
        // Current and history steps share one field list, so a field added in addStepFields
        // appears in both types.
        addStepFields( template );
        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );



        // History Step
        template = new Document( (Application) null );
        template.setType( DOCUMENT_TYPE_HISTORY_STEP );
        addStepFields( template );
        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );



        return templates;
    }



    public void reload() {
        // nothing to do on reload
    }



    public int getOrder() {
        return TEMPLATE_CONTAINERS;
    }


    /**
     * Adds the eleven step fields to a step prototype: eight strings plus the date-time fields
     * StartDate, FinishDate and DueDate; only the string fields get a Size property.
     */
    private static void addStepFields(Document template) {
        template.addValue( "Id" , new Value( Value.STRING ), true );
        template.addValue( "EntryId" , new Value( Value.STRING ), false );
        template.addValue( "StepId" , new Value( Value.STRING ), false );
        template.addValue( "ActionId" , new Value( Value.STRING ), false );
        template.addValue( "Owner" , new Value( Value.STRING ), false );
        template.addValue( "StartDate" , new Value( Value.DATETIME ), false );
        template.addValue( "FinishDate" , new Value( Value.DATETIME ), false );
        template.addValue( "DueDate" , new Value( Value.DATETIME ), false );
        template.addValue( "Status" , new Value( Value.STRING ), false );
        template.addValue( "Caller" , new Value( Value.STRING ), false );
        // PreviousSteps is a single string field, capped at 255 characters below.
        template.addValue( "PreviousSteps" , new Value( Value.STRING ), false );
        template.setProperty( "Id", "Size", Value.create( 20 ) );
        template.setProperty( "EntryId", "Size", Value.create( 20 ) );
        template.setProperty( "StepId", "Size", Value.create( 20 ) );
        template.setProperty( "ActionId", "Size", Value.create( 20 ) );
        template.setProperty( "Owner", "Size", Value.create( 35 ) );
        template.setProperty( "Status", "Size", Value.create( 40 ) );
        template.setProperty( "Caller", "Size", Value.create( 35 ) );
        template.setProperty( "PreviousSteps", "Size", Value.create( 255 ) );
    }

}
