/*
 * Entity holding one ballot configuration: name, description, voter group, pro and contra mode
 * strings, minimum agree and disagree counts, and a log-on-vote flag. Each constructor hands the
 * base entity the realm type BALLOT_CONFIG and "Name" as its naming attribute, and they differ
 * only in where the backing data comes from. Every attribute has a getter, a setter, a null test
 * and a null setter, all reading or writing one key of the shared data object. The name also
 * serves as the entity id.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

public class BallotConfig extends AbstractEntityImpl {

	public BallotConfig( EntityRealm realm, NamedDataSupport data ) {
		super( realm, WorkflowConfigRealmType.BALLOT_CONFIG, data, "Name" );
	}

	/**
	 * The realm is cast to AbstractEntityRealm, so passing any other EntityRealm implementation
	 * fails with ClassCastException.
	 */
	public BallotConfig( EntityRealm realm, Document doc ) {
		super( realm, WorkflowConfigRealmType.BALLOT_CONFIG, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, doc), "Name" );
	}

	/**
	 * Starts from an empty SimpleNamedDataSupport, so every attribute begins unset.
	 */
	public BallotConfig( EntityRealm realm ) {
		super( realm, WorkflowConfigRealmType.BALLOT_CONFIG, new SimpleNamedDataSupport(), "Name" );
	}

	/**
	 * Takes whatever data object e.getData() returns and places it under this entity's type.
	 */
	public BallotConfig( EntityRealm realm, AbstractEntityImpl e ) {
		super( realm, WorkflowConfigRealmType.BALLOT_CONFIG, e.getData(), "Name" );
	}

	public BallotConfig( BallotConfig master, BallotConfig s ) {
		super( master, s );
	}







	// Attribute Name


	public String getName() {
		return data.stringValue( "Name" );
	}




	public void setName( String value ) {
		data.setValue( "Name", value );
	}

	public boolean getNull_Name() {
		return data.getNull( "Name" );
	}

	public void setNull_Name() {
		data.setNull( "Name" );
	}

	// Attribute Description


	public String getDescription() {
		return data.stringValue( "Description" );
	}




	public void setDescription( String value ) {
		data.setValue( "Description", value );
	}

	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	public void setNull_Description() {
		data.setNull( "Description" );
	}

	// Attribute Voters


	public WorkflowGroup getVoters() throws DataNotFoundException {
		// The stored entity is cast to WorkflowGroup, so any other entity type under "Voters"
		// fails with ClassCastException.
		return (WorkflowGroup)data.entityValue( "Voters" );
	}


	public void setVoters( WorkflowGroup value ) {
		data.setValue( "Voters", value );
	}

	public boolean getNull_Voters() {
		return data.getNull( "Voters" );
	}

	public void setNull_Voters() {
		data.setNull( "Voters" );
	}

	// Attribute ProMode


	public String getProMode() {
		// Modes are stored as plain strings. BallotMode.forName turns them into the shared
		// constants and throws ClassNotFoundException for a name that matches none of them.
		return data.stringValue( "ProMode" );
	}




	public void setProMode( String value ) {
		data.setValue( "ProMode", value );
	}

	public boolean getNull_ProMode() {
		return data.getNull( "ProMode" );
	}

	public void setNull_ProMode() {
		data.setNull( "ProMode" );
	}

	// Attribute ContraMode


	public String getContraMode() {
		return data.stringValue( "ContraMode" );
	}




	public void setContraMode( String value ) {
		data.setValue( "ContraMode", value );
	}

	public boolean getNull_ContraMode() {
		return data.getNull( "ContraMode" );
	}

	public void setNull_ContraMode() {
		data.setNull( "ContraMode" );
	}

	// Attribute MinAgree


	public int getMinAgree() {
		return data.intValue( "MinAgree" );
	}




	public void setMinAgree( int value ) {
		data.setValue( "MinAgree", value );
	}

	public boolean getNull_MinAgree() {
		return data.getNull( "MinAgree" );
	}

	public void setNull_MinAgree() {
		data.setNull( "MinAgree" );
	}

	// Attribute MinDisagree


	public int getMinDisagree() {
		return data.intValue( "MinDisagree" );
	}




	public void setMinDisagree( int value ) {
		data.setValue( "MinDisagree", value );
	}

	public boolean getNull_MinDisagree() {
		return data.getNull( "MinDisagree" );
	}

	public void setNull_MinDisagree() {
		data.setNull( "MinDisagree" );
	}

	// Attribute LogOnVote


	public boolean getLogOnVote() {
		return data.booleanValue( "LogOnVote" );
	}




	public void setLogOnVote( boolean value ) {
		data.setValue( "LogOnVote", value );
	}

	public boolean getNull_LogOnVote() {
		return data.getNull( "LogOnVote" );
	}

	public void setNull_LogOnVote() {
		data.setNull( "LogOnVote" );
	}


	/**
	 * Id and name are one attribute, so setId renames the entity and setName changes its id.
	 */
	public String getId() {
		return getName();
	}

	public void setId( String value ) {
		setName( value );
	}


}
