/*
 * Minimal view of a workflow execution: it reads persisted values and returns the context item.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;

public interface ExecutionContext {


	public Value unpersist( String name ) throws com.opensymphony.workflow.WorkflowException;


	public DataItem getContextItem();

}
