/*
 * Builds three server collections of rejection choices, named ActionOnRejection1,
 * ActionOnRejection2 and ActionOnRejection3, each holding a different subset of the Action enum by
 * constant name. The class keeps no reference to them, and start, stop and reload do nothing.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import org.picocontainer.Startable;

public class ActionOnRejection implements Startable, ServerComponent {

	/**
	 * The constructor names its collections with literal strings ending in a digit rather than
	 * with this constant.
	 */
	public final static String COLLECTION_NAME = "ActionOnRejection";
	
	public enum Action {
		Reject,
		BackOneRound,
		ForwardOneRound,
		BackToFirstRound
	}


	
	public ActionOnRejection( ServerCollectionManager collectionManager ) {
		// First set: only Reject and ForwardOneRound.
		ValueList collection1 = new SimpleServerCollection( collectionManager, "ActionOnRejection1" );
		collection1.add( new Value( Action.Reject.name() ) );
		collection1.add( new Value( Action.ForwardOneRound.name() ) );
		ValueList collection2 = new SimpleServerCollection( collectionManager, "ActionOnRejection2" );
		// Second set holds all four constants in declaration order.
		for (Action action : Action.values()) {
			collection2.add( new Value( action.name() ) );
		}
		// Third set is every constant except ForwardOneRound.
		ValueList collection3 = new SimpleServerCollection( collectionManager, "ActionOnRejection3" );
		collection3.add( new Value( Action.Reject.name() ) );
		collection3.add( new Value( Action.BackOneRound.name() ) );
		collection3.add( new Value( Action.BackToFirstRound.name() ) );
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

	public void reload() {
	}
}
