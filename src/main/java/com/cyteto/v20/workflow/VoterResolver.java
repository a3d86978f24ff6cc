/*
 * Implementations receive the application, the working user and an execution context alongside the
 * group. They may report failures through IllegalArgumentException or the OpenSymphony workflow
 * exception.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

import java.util.Set;

public interface VoterResolver {

    
    /** Resolves the voters of a workflow group. */
    
    public Set<Voter> getVoters(
                          WorkflowGroup workflowGroup,
                          Application application,
                          User worker, 
                          ExecutionContext executionContext )
        throws IllegalArgumentException,
               com.opensymphony.workflow.WorkflowException;

    
}
