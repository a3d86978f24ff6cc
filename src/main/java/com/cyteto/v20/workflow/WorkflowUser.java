package com.cyteto.v20.workflow;

/**
 * Represents some user of the voting workflow.
 */
public interface WorkflowUser extends Voter {

	/**
	 * The user id is an Integer, while group ids are strings.
	 */
	Integer getId();

	Object getRealUser();
	
	String getName();


	String getClientId();
	
}
