package com.cyteto.v20.workflow;

/**
 * Thrown when a workflow, its context or a ballot cannot be loaded or processed.
 */
public class WorkflowException extends Exception {

	private static final long serialVersionUID = 1L;


	public WorkflowException( String message ) {
		super( message );
	}

	public WorkflowException( String message, Throwable cause ) {
		super( message, cause );
	}

	public WorkflowException( Throwable cause ) {
		super( cause );
	}

}
