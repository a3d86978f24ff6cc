/*
 * Base for AfterWorkflowStart callbacks that carries the application and document they act on,
 * plus a name-keyed map for data a caller hands over before the callback runs. A cancelled start
 * does nothing, and wasStarted is left to subclasses.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.AfterWorkflowStart;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAfterWorkflowStart implements AfterWorkflowStart {

	protected Application application;
	protected Document document;
	/**
	 * HashMap storage: setting an existing name replaces its value, and get returns null both for
	 * unknown names and for names stored with null.
	 */
	private Map<String, Object> datas = new HashMap<>();
	
	
	public AbstractAfterWorkflowStart( Application application, Document document ) {
		this.application = application;
		this.document = document;
	}
	
	
	@Override
	public void wasCancelled() {
		// do nothing.
	}


	public void set( String name, Object data ) {
		datas.put( name, data );
	}
	
	
	public Object get( String name ) {
		return datas.get( name );
	}
	
	
}
