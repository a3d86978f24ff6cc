package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.workflow.Voter;

/**
 * A voter was not able to vote, because she was not in the list of registered
 * voters.
 */
public class UnregisteredVoterException
    extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * The voter that was rejected, included in the message through its toString.
     */
    private Voter voter;
    
    
    public UnregisteredVoterException( Voter voter ) {
        super( "UnregisteredVoter: " + voter );
        this.voter = voter;
    }
    
    
    public Voter getVoter() {
        return voter;
    }
    
}
