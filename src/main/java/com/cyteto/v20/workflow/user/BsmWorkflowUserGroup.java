/*
 * Represents an access-manager Group as a workflow voter whose members are resolved lazily: the
 * first getUsers call asks the access manager for the group's users, wraps each as a
 * BsmWorkflowUser and caches the set. isVoter then searches that set using BsmWorkflowUser
 * equality by client id and id. The description comes from the user manager, and exclude leaves
 * the group unchanged.
 */
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A group of users with BSM UserId's.
 *
 */
public class BsmWorkflowUserGroup implements WorkflowUserGroup {


	private Group group;
	private Set<WorkflowUser> users;
	private AccessManager accessManager;
	private boolean deep;
	private UserManager userManager;


	/**
	 *   @param deep passed on to the access manager when the users of the group are resolved.
	 */
	public BsmWorkflowUserGroup( Group group, AccessManager accessManager, UserManager userManager, boolean deep ) {
		this.group = group;
		this.accessManager = accessManager;
		this.userManager = userManager;
		this.deep = deep;
	}


	public String getId( ) {
		return "g" + group.getId();
	}


	public Collection<WorkflowUser> getUsers() {
		// Resolved once, so later changes to the group are not seen by this instance; a null group
		// yields an empty set.
		if ( users == null ) {
			users = new HashSet<WorkflowUser>();
			if ( group != null ) {
				Iterator<User> i = accessManager.getUsers( group, deep ).iterator();
				while ( i.hasNext() ) {
					users.add( new BsmWorkflowUser( i.next() ) );
				}
			}
		}
		return users;
	}


	public boolean isVoter( WorkflowUser user ) {
		return getUsers().contains( user );
	}


	public String describe( Application application ) {
		return userManager.getGroupDescription( group.getClientId(), group.getName() ).toString( application );
	}


	public Voter exclude( Voter excludedVoter ) {
		return this;
	}

}
