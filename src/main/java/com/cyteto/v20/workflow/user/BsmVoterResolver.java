package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.SingletonVoterResolver;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves a workflow group whose Members names, separated by commas, groups and users of the
 * client: a group votes as one voter through any of its users, a user for himself.
 */
public class BsmVoterResolver implements SingletonVoterResolver, ServerComponent {


	private AccessManager accessManager;
	private UserManager userManager;


	public BsmVoterResolver( AccessManager accessManager, UserManager userManager ) {
		this.accessManager = accessManager;
		this.userManager = userManager;
	}


	/**
	 * A name that is neither a group nor a user throws IllegalArgumentException.
	 */
	public Set<Voter> getVoters( WorkflowGroup workflowGroup, Application application, User worker,
			ExecutionContext executionContext ) {
		Set<Voter> result = new HashSet<Voter>();
		String members = workflowGroup.getMembers();
		if ( members == null ) {
			return result;
		}
		for ( String name : members.split( "," ) ) {
			name = name.trim();
			if ( name.length() == 0 ) {
				continue;
			}
			Voter voter = userManager.getUserGroupByName( application.getClientId(), name, workflowGroup.getResolveDeep() );
			if ( voter == null ) {
				User user = accessManager.getUserByName( application.getClientId(), name );
				if ( user == null ) {
					throw new IllegalArgumentException( "No group or user '" + name + "'" );
				}
				voter = new BsmWorkflowUser( user );
			}
			// a group stays whole, a user who started the workflow drops out
			if ( workflowGroup.getExcludeInitiator() ) {
				voter = voter.exclude( new BsmWorkflowUser( worker ) );
			}
			if ( voter != null ) {
				result.add( voter );
			}
		}
		return result;
	}


	public void reload() {
	}

}
