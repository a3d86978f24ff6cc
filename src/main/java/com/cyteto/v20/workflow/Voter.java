/*
 * Contract for testing whether a workflow user counts as a voter.
 */
package com.cyteto.v20.workflow;

public interface Voter {

    
    boolean isVoter( WorkflowUser user );
    
    
    Voter exclude( Voter voter );

    
}
