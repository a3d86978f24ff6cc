/*
 * Adds nothing to GenericWorkflow; it only passes the application to the superclass constructor.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.base.GenericWorkflow;

public class StateWorkflow extends GenericWorkflow {
	
	
	public StateWorkflow( Application application ) {
		super( application );
	}

	

}
