/*
 * Checked exception for a workflow that ended in the meantime; MESSAGE holds its localized text.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.locale.LocalizedString;

public class WorkflowHasEndedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	public static final LocalizedString MESSAGE =
		new LocalizedString( "Workflow", "Workflow has ended in the meantime");

}
