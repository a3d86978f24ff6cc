/*
 * Wraps an access User as a workflow voter identified by a UserId, so equality, hashing and voter
 * checks compare client id and id rather than object identity. A null user acts as anonymous: id
 * null, name empty, client id "0", never a voter, and exclude drops a voter only if it is an equal
 * BsmWorkflowUser.
 */
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;

/**
 * Wrapper for the BSM user.
 *
 */
public class BsmWorkflowUser implements WorkflowUser, ApplicationComponent {


	private User user;
	/**
	 * Null only for a null user; equals then returns false and hashCode falls back on identity.
	 */
	private UserId key;


	public BsmWorkflowUser ( User user ) {
		this.user = user;
		if ( user != null ) {
			key = new UserId( user );
		}
	}


	public Integer getId() {
		return ( user == null ? null : user.getId() );
	}


	public boolean isVoter( WorkflowUser user ) {
		if ( this.user == null || user.getRealUser( ) == null ) {
			return false; // Anonymous user -> never a voter
		}
		return key.equals( new UserId( user.getClientId(), user.getId() ) );
	}


	public Object getRealUser() {
		return user;
	}


	public String toString() {
		return String.valueOf( user );
	}


	public boolean equals( Object o ) {
		if ( key == null ) {
			return false;
		}
		UserId otherId = new UserId( ( (WorkflowUser)o ).getClientId(), ( (WorkflowUser)o ).getId() );
		return ( key == null ? false : key.equals( otherId ) );
	}


	public int hashCode() {
		return ( key == null ? super.hashCode() : key.hashCode() );
	}


	public String getName( ) {
		return ( user == null ? "" : user.getDescription() );
	}


	public String getClientId( ) {
		return ( user == null ? "0" : user.getClientId() );
	}


	public Voter exclude( Voter excludedVoter ) {
		if ( excludedVoter instanceof BsmWorkflowUser ) {
			if ( equals( excludedVoter ) ) {
				return null;
			}
			else {
				return this;
			}
		} else {
			return this;
		}
	}

}
