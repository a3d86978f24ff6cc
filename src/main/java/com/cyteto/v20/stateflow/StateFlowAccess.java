/*
 * Builds the access control key chain ROOT, "stateflow", document type, "states", state value,
 * which StateFlowManager.isAllowed checks before a target state is offered.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.Loc;

public class StateFlowAccess {


	static final AccessControlKey STATEFLOW = new SimpleKey(
		RootKey.ROOT,
		"stateflow",
		Loc.name( "StateFlow" ) );


	/**
	 * Access control key for all states of a certain document type
	 */
	public static class DocumentAccessKey extends SimpleKey {
		public DocumentAccessKey( String documentType ) {
			super(
				STATEFLOW,
				documentType,
				Loc.name( documentType ) );
		}
	}



	/**
	 * Access control key for all states of a certain document type
	 */
	public static class StatesAccessKey extends SimpleKey {
		public StatesAccessKey( DocumentAccessKey parent ) {
			super(
				parent,
				"states",
				Loc.name( 2, "State" ) );
		}
	}


	public static class StateAccessKey extends SimpleKey {
		public StateAccessKey(
			StatesAccessKey parent,
			State state ) {
			super(
				parent,
				state.getStateValue(),
				state.getCaption() );
		}
	}


	/**
	 * Builds the chain anew on each call; type Order with state value Done gives keys "stateflow",
	 * Order, "states", Done under ROOT.
	 */
	public static AccessControlKey creakeKey( String documentType, State state ) {
		return new StateAccessKey(
			new StatesAccessKey( new DocumentAccessKey( documentType ) ),
			state );
	}
}
