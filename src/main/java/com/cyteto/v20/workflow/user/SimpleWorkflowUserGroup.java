/*
 * Holds an explicitly filled set of workflow users under a string id, with equality and hashing by
 * id alone. Membership checks are plain set lookups, getUsers hands out a read-only view, and
 * exclude builds a new group without the excluded voter instead of changing this one. The
 * description is resolved lazily from the application's UserManager when none was given.
 */
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple users group implementation - where the members of the group are added explicitly
 * by calling {@link #add(WorkflowUser)}.
 *
 */
public class SimpleWorkflowUserGroup implements WorkflowUserGroup {


	private String id;
	private Set<WorkflowUser> users = new HashSet<WorkflowUser>();
	private LocalizeableObject description;


	public SimpleWorkflowUserGroup( String id, LocalizeableObject description ) {
		this.id = id;
		this.description = description;
	}


	public SimpleWorkflowUserGroup( String id, Set<WorkflowUser> users, LocalizeableObject description ) {
		this( id, description );
		// The given set is kept itself, not copied, so add and the caller's changes affect each
		// other.
		this.users = users;
	}


	public void add( WorkflowUser user ) {
		this.users.add( user );
	}


	public int hashCode() {
		return id.hashCode();
	}


	public boolean equals( Object obj ) {
		// Groups are equal by id alone.
		if ( !( obj instanceof SimpleWorkflowUserGroup ) ) return false;
		return id.equals( ( (SimpleWorkflowUserGroup)obj ).id );
	}


	public String toString() {
		return "" + id;
	}


	public String getId( ) {
		return id;
	}


	public boolean isVoter( WorkflowUser user ) {
		return users.contains( user );
	}


	public Collection<WorkflowUser> getUsers() {
		return Collections.unmodifiableSet( users );
	}


	public String describe( Application application ) {
		if ( description == null ) {
			UserManager userManager = application.getComponentOfType( UserManager.class );
			// Cached after the first call, so later calls skip the lookup.
			description = userManager.getGroupDescription( application.getClientId(), id );
		}
		return description.toString( application );
	}


	@Override
	public Voter exclude( Voter excludedVoter ) {
		Set<WorkflowUser> newUsers = new HashSet<>( users );
		newUsers.remove( excludedVoter );
		// Removing the last member yields null rather than an empty group; e.g. a group of one
		// user with that user excluded returns null.
		if ( newUsers.size() > 0 ) {
			return new SimpleWorkflowUserGroup( id, newUsers, description );
		}
		else {
			return null;
		}
	}
}
