/*
 * Holds one vote cast on a workflow ballot: the voter, an optional delegator, agree or disagree,
 * two comment strings, and the workflow properties and document taken from the voting dialog. The
 * constructor routes every argument through the matching setter, so setter logic and construction
 * stay the same. getDialogValues combines the stored properties and document to select which
 * dialog values are shown in the ballot view, keyed by property name.
 */
package com.cyteto.v20.workflow.ballot.base;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.HashMap;
import java.util.Map;

public class SimpleVote implements Vote {


	private WorkflowUser voter;
	private boolean agree;
	private String comment;
	private String comments;
	private WorkflowProperties workflowProperties;
	private Document votingDocumentData;

	
	/**
	 * The votingDialogData argument is stored as votingDocumentData, which getDialogValues later
	 * reads back through its getter.
	 */
	public SimpleVote( WorkflowUser voter,
					   WorkflowUser delegator,
					   boolean agree,
					   String comment,
					   String comments,
					   WorkflowProperties workflowProperties,
					   Document votingDialogData ) {
		setVoter( voter );
		setDelegator( delegator );
		setAgree( agree );
		setComment( comment );
		setComments( comments );
		setWorkflowProperties( workflowProperties );
		setVotingDocumentData( votingDialogData );
	}

	
	public WorkflowUser getVoter() {
		return voter;
	}
	
	public void setVoter( WorkflowUser voter ) {
		this.voter = voter;
	}
	
	public boolean getAgree() {
		return agree;
	}
	
	public void setAgree( boolean agree ) {
		this.agree = agree;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment( String comment ) {
		this.comment = comment;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setComments( String comments ) {
		this.comments = comments;
	}
	
	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}
	
	public void setWorkflowProperties( WorkflowProperties workflowProperties ) {
		this.workflowProperties = workflowProperties;
	}


	public Document getVotingDocumentData() {
		return votingDocumentData;
	}


	public void setVotingDocumentData( Document votingDocumentData ) {
		this.votingDocumentData = votingDocumentData;
	}


	/**
	 * Collect all values of the voting dialog, which will presented
	 * to the voter.
	 */
	public Map<String,Value> getDialogValues() {

		// A new map is built on each call, so callers may change it freely; it stays empty when
		// either the properties or the dialog document is null.
		Map<String,Value> values = new HashMap<String,Value>();

		Document votingDialogData = getVotingDocumentData();

		if ( workflowProperties != null &&
			 votingDialogData != null ) {

			// Fields are read by index in the order of the properties; a field is copied only if
			// it is flagged for the ballot view and the document holds a value under the field's
			// document name.
			for ( int i = 0; i < workflowProperties.size(); i++ ) {
				WorkflowField field = workflowProperties.get( i );
				String fieldName = field.getDocumentField().getName();
				if ( field.getShowInBallotView() &&
					 votingDialogData.hasValue( fieldName ) ) {
					Value value = votingDialogData.getValue( fieldName );
					// The key is the property name, not the document field name, so a field named
					// "amount" in the document with property name "Amount" appears under "Amount".
					values.put( field.getPropertyName(), value );
				}
			}

		}

		return values;
	}


	@Override
	public WorkflowUser getDelegator() {
		return delegator;
	}


	@Override
	public void setDelegator( WorkflowUser delegator ) {
		this.delegator = delegator;
	}
	
	/**
	 * Set through the constructor and setDelegator; it stays null when no delegator is given.
	 */
	private WorkflowUser delegator;

}
