package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.access.acl.Credential;

/**
 * A credential indicating that the current user has the task management
 * credential.
 * 
 *
 */
public class TaskManagementCredential extends Credential {
	
	/**
	 * The singleton credential.
	 */
	public static final TaskManagementCredential CREDENTIAL = 
			new TaskManagementCredential();
	
	
	/**
	 * Creates a new TaskManagementCredential.
	 */
	public TaskManagementCredential() {
		// The second argument is passed as null.
		super( "TaskManagement", null );
	}
	
}
