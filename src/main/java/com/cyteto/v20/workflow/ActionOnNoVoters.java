/*
 * Publishes the three choices of the Action enum as one server collection, filled once in the
 * constructor; start and stop do nothing.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class ActionOnNoVoters extends SimpleServerCollection implements Startable, ServerComponent {

	public final static String COLLECTION_NAME = "ActionOnNoVoters";
	
	public enum Action {
		Reject,
		Approve,
		ApproveIfAnotherRoundExists
	}


	
	public ActionOnNoVoters( ServerCollectionManager collectionManager ) {
		super( collectionManager, COLLECTION_NAME );
		// Each value is the constant's name in declaration order, so renaming a constant changes
		// the strings the collection holds.
		for (Action action : Action.values()) {
			add( new Value( action.name() ) );
		}
	}


	/* (non-Javadoc)
	 * @see org.picocontainer.Startable#start()
	 */
	public void start() {
	}
	

	/* (non-Javadoc)
	 * @see org.picocontainer.Startable#stop()
	 */
	public void stop() {
	}
}
