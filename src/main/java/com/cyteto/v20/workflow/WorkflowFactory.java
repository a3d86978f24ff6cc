/*
 * Builds Workflow objects for one workflow name, passing each the application, configuration and
 * owning container it was given. createInstance makes a fresh workflow. getWorkflowInstances
 * queries the shared store and rebuilds one Workflow per matching entry.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.query.FieldExpression;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Factory for Workflow instances.
 */
public class WorkflowFactory implements ApplicationComponent {

	private static Logger logger = Logger.getLogger("bsm.workflow");

	private Configuration config;
	private String name;
	private WorkflowStore workflowStore;
	private Application application;
	private WorkflowContainer workflowContainer;


	public WorkflowFactory(
		Application application, Configuration config, String name,
		WorkflowStore workflowStore,
		WorkflowContainer workflowContainer)
	{
		this.application = application;
		this.config = config;
		this.name = name;
		this.workflowStore = workflowStore;
		this.workflowContainer = workflowContainer;
	}


	public Workflow createInstance() {
		return new Workflow( application, workflowContainer, config, name);
	}


	public Collection<Workflow> getWorkflowInstances() {
	
		// entries whose workflow name equals this factory's name
		WorkflowExpressionQuery query =
			new WorkflowExpressionQuery(
				new FieldExpression(
					8,
					3,
					1,
					name));
	
		try {
			List<Workflow> result = new ArrayList<Workflow>();
			// Each query result becomes a workflow id through string concatenation. A
			// StoreException is logged and yields an empty list, so a failing store looks the same
			// as having no instances.
			List<?> entries = workflowStore.query( query);
			Iterator<?> i = entries.iterator();
			while (i.hasNext()) {
				result.add(
					new Workflow(
						application, workflowContainer,
						config, name, ""+i.next()));
			}
			return result;
		} catch (StoreException ex) {
			logger.error( "Error loading workflow instances", ex);
			return new ArrayList<Workflow>();
		}
	}


	public String getName() {
		return name;
	}


	@Override
	public boolean equals( Object o) {
		// Equality and hashCode both use only the name, so factories for the same name compare
		// equal whatever their other fields hold.
		return o instanceof WorkflowFactory
			&& name.equals( ((WorkflowFactory) o).getName());
	}


	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
}
