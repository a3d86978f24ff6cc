/*
 * Voter made of a collection of workflow users, with an id and an application-dependent
 * description.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;

import java.util.Collection;

public interface WorkflowUserGroup extends Voter {

	String getId();
	
	
	Collection<WorkflowUser> getUsers();


	String describe(Application application);
	
	
}
