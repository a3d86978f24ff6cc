package com.cyteto.v20.workflow;

/**
 * A set of scalar data fields of a workflow.
 */
public interface WorkflowProperties {

	/**
	 * Fields are addressed by index from 0 to size() minus 1.
	 */
	int size();


	WorkflowField get( int index);


	void addField( WorkflowField field);
	
	
}
