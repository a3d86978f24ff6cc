/*
 * Ordered, list-backed WorkflowProperties.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;

import java.util.ArrayList;
import java.util.List;

public class SimpleWorkflowProperties implements WorkflowProperties {

	
	private List<WorkflowField> fields = new ArrayList<WorkflowField>();
	
	
	@Override
	public int size() {
		return fields.size();
	}


	@Override
	public WorkflowField get( int index ) {
		// Throws IndexOutOfBoundsException outside the range 0 to size() minus 1.
		return fields.get( index );
	}
	
	
	@Override
	public void addField( WorkflowField field ) {
		// Appends in call order; duplicates are kept.
		fields.add( field );
	}


}
