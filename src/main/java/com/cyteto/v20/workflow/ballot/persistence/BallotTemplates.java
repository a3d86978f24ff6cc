/*
 * Defines the stored layout of a ballot: create builds one "Ballot" template listing each field
 * with its value type and, for strings and collections, a size or element type. The field names
 * are the ones DocumentBasedBallot reads in its document constructor and writes in fillIn, so
 * renaming or retyping a field here must be mirrored there. The factory is constructed with the
 * datastore name "Ballots", the same name BallotDatastoreConfiguration sets.
 */
package com.cyteto.v20.workflow.ballot.persistence;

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

public class BallotTemplates extends TemplateFactory implements ServerComponent,
		OrderedReloadable {
	
	/**
	 * Kept equal to the name set in BallotDatastoreConfiguration.
	 */
	public final static String DATASTORE_NAME = "Ballots";

	public BallotTemplates() {
		super( DATASTORE_NAME );
	}

	public Collection<DocumentTemplate> create() {
		
Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		
		// The template is built without an application; it is only used to describe fields and is
		// wrapped in a DocumentBasedTemplate below.
		Document template = new Document( (Application)null );
		template.setType( "Ballot" );
		
		// Id is the only field added with the third argument true; the other seventeen fields pass
		// false.
		template.addValue( "Id", new Value( Value.STRING ), true );
		template.addValue( "WorkflowId", new Value( Value.STRING ), false );
		template.addValue( "Name", new Value( Value.STRING ), false );
		template.addValue( "Description", new Value( Value.STRING ), false );
		template.addValue(
			"Voters", new Value( Value.COLLECTION ), false );
		template.addValue("ProMode", new Value(Value.STRING), false);
		template.addValue("ContraMode", new Value(Value.STRING), false);
		template.addValue( "Initiator", new Value( Value.STRING ), false );
		template.addValue( "InitiationDate", new Value( Value.DATETIME ), false );
		template.addValue( "MinAgree", new Value( Value.INTEGER ), false );
		template.addValue( "MinDisagree", new Value( Value.INTEGER ), false );
		template.addValue( "HasResult", new Value( Value.BOOLEAN ), false );
		template.addValue( "Result", new Value( Value.BOOLEAN ), false );
		template.addValue( "Yeah", new Value( Value.COLLECTION ), false );
		template.addValue( "Neah", new Value( Value.COLLECTION ), false );
		template.addValue( "PostVoteAction", new Value( Value.STRING ), false );
		template.addValue( "LogOnVote", new Value( Value.BOOLEAN ), false );
		template.addValue( "ShowAgreeOnly", new Value( Value.BOOLEAN ), false );
		
		// Sizes are set only for the string fields; Description gets the largest, 255.
		template.setProperty( "Id", "Size", Value.create( 100 ) );
		template.setProperty( "WorkflowId", "Size", Value.create( 25 ) );
		template.setProperty( "Name", "Size", Value.create( 100 ) );
		template.setProperty( "Description", "Size", Value.create( 255 ) );
		template.setProperty( "ProMode", "Size", Value.create(50) );
		template.setProperty( "ContraMode", "Size", Value.create(50) );
		template.setProperty( "Initiator", "Size", Value.create( 35 ) );
		template.setProperty( "PostVoteAction", "Size", Value.create( 25 ) );
		
		// The three collection fields hold voter id strings in the form
		// DocumentBasedBallot.createIds writes.
		template.setProperty( "Voters", "DefaultType", "STRING" );
		template.setProperty( "Yeah", "DefaultType", "STRING" );
		template.setProperty( "Neah", "DefaultType", "STRING" );
		

		templates.add(new DocumentBasedTemplate( template, "Ballot", true ) );
		return templates;
	}

	/**
	 * Left empty because create keeps no state between calls.
	 */
	public void reload() {
	}

	public int getOrder() {
		return TEMPLATE_CONTAINERS;
	}

}
