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
	
	public final static String DATASTORE_NAME = "Ballots";

	public BallotTemplates() {
		super( DATASTORE_NAME );
	}

	/**
	 * Builds the single "Ballot" document template. Field names must match the keys
	 * DocumentBasedBallot reads and writes; only "Id" is passed true as the third argument.
	 */
	public Collection<DocumentTemplate> create() {
		
Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		
		Document template = new Document( (Application)null );
		template.setType( "Ballot" );
		
		template.addValue( "Id", new Value( (byte) 0 ), true );
		template.addValue( "WorkflowId", new Value( (byte) 0 ), false );
		template.addValue( "Name", new Value( (byte) 0 ), false );
		template.addValue( "Description", new Value( (byte) 0 ), false );
		template.addValue(
			"Voters", new Value( (byte) 7 ), false );
		template.addValue("ProMode", new Value((byte) 0), false);
		template.addValue("ContraMode", new Value((byte) 0), false);
		template.addValue( "Initiator", new Value( (byte) 0 ), false );
		template.addValue( "InitiationDate", new Value( (byte) 5 ), false );
		template.addValue( "MinAgree", new Value( (byte) 1 ), false );
		template.addValue( "MinDisagree", new Value( (byte) 1 ), false );
		template.addValue( "HasResult", new Value( (byte) 3 ), false );
		template.addValue( "Result", new Value( (byte) 3 ), false );
		template.addValue( "Yeah", new Value( (byte) 7 ), false );
		template.addValue( "Neah", new Value( (byte) 7 ), false );
		template.addValue( "PostVoteAction", new Value( (byte) 0 ), false );
		template.addValue( "LogOnVote", new Value( (byte) 3 ), false );
		template.addValue( "ShowAgreeOnly", new Value( (byte) 3 ), false );
		
		// Only the fields listed here get a Size property.
		template.setProperty( "Id", "Size", Value.create( 100 ) );
		template.setProperty( "WorkflowId", "Size", Value.create( 25 ) );
		template.setProperty( "Name", "Size", Value.create( 100 ) );
		template.setProperty( "Description", "Size", Value.create( 255 ) );
		template.setProperty( "ProMode", "Size", Value.create(50) );
		template.setProperty( "ContraMode", "Size", Value.create(50) );
		template.setProperty( "Initiator", "Size", Value.create( 35 ) );
		template.setProperty( "PostVoteAction", "Size", Value.create( 25 ) );
		
		// Voters, Yeah and Neah hold lists of formatted UserAndGroupId strings, as written by
		// createIds.
		template.setProperty( "Voters", "DefaultType", "STRING" );
		template.setProperty( "Yeah", "DefaultType", "STRING" );
		template.setProperty( "Neah", "DefaultType", "STRING" );
		

		templates.add(new DocumentBasedTemplate( template, "Ballot", true ) );
		return templates;
	}

	public void reload() {
	}

	/**
	 * Position of this component among OrderedReloadable components.
	 */
	public int getOrder() {
		return 2000;
	}

}
