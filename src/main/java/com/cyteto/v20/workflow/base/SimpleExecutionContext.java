/*
 * ExecutionContext backed by an in-memory map: values stored with put are what unpersist returns,
 * and it also holds a context DataItem that callers can set.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ExecutionContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

public class SimpleExecutionContext implements ExecutionContext {


	private Map<String,Value> values = new HashMap<>();
	private DataItem contextItem;


	@Override
	public Value unpersist( String name ) throws WorkflowException {
		// Returns null for a name never put; a later put with the same name replaces the earlier
		// value.
		return values.get( name );
	}


	public void put( String name, Value value ) {
		values.put( name, value );
	}


	@Override
	public DataItem getContextItem() {
		return contextItem;
	}


	public void setContextItem( DataItem contextItem ) {
		this.contextItem = contextItem;
	}


}
