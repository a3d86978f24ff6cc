package com.cyteto.v20.workflow;

import com.cyteto.v20.document.template.DocumentField;

/**
 * A scalar data field of a workflow.
 */
public interface WorkflowField {

	public String getPropertyName();

	public DocumentField getDocumentField();

	public boolean getShowInShortMessage();

	public boolean getShowInLongMessage();

	public boolean getShowInBallotView();
	
}
