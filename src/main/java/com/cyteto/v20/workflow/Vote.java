/*
 * Describes one vote as a mutable record: the voter and whether they agree, free text, attached
 * workflow properties and document data, and a delegator. Dialog values have a getter but no
 * setter.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Map;

public interface Vote {

    public WorkflowUser getVoter();

    public void setVoter( WorkflowUser voter );

    public boolean getAgree();

    public void setAgree( boolean agree );

    /**
     * The singular comment and the plural comments are separate properties, each with its own
     * accessors.
     */
    public String getComment();
    public void setComment( String comment );

    public String getComments();
    public void setComments( String comments );

    public WorkflowProperties getWorkflowProperties();
    public void setWorkflowProperties(
                     WorkflowProperties workflowProperties );

    public Document getVotingDocumentData();
    public void setVotingDocumentData( Document votingDocumentData );

    public WorkflowUser getDelegator();
    public void setDelegator( WorkflowUser delegator );
    
    public Map<String,Value> getDialogValues();

}
