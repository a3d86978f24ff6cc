/*
 * Server component that keeps one cached WorkflowFactory per workflow name, a map of registered
 * WorkflowClass handlers and the WorkflowStore used for id lookups. Factories are built on first
 * request and dropped by reload. The constructor runs reload once the fields it needs are set.
 * Id-based calls parse the id into a Long before asking the store. Class lookups fall back to a
 * DefaultWorkflowClass.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.workflow.base.DefaultWorkflowClass;
import com.cyteto.v20.workflow.component.WorkflowModule;
import com.cyteto.v20.workflow.osworkflow.SimpleConfiguration;
import com.cyteto.v20.workflow.osworkflow.WorkflowRegistry;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkflowContainer implements ServerComponent {

	/**
	 * Filled lazily by getWorkflowFactory and emptied by reload, so its contents decide what
	 * getWorkflowInstances can see.
	 */
	private Map<String,WorkflowFactory> workflows =
		new HashMap<String,WorkflowFactory>();


	protected Application application;
	protected SimpleConfiguration config;
	private WorkflowStore workflowStore;
	private Map<String, WorkflowClass> workflowClasses = new HashMap<String, WorkflowClass>();
	private WorkflowRegistry workflowRegistry;
	/**
	 * Returned for any name without a registered class, including the null name of an id whose
	 * store entry is missing.
	 */
	private WorkflowClass defaultWorkflowClass = new DefaultWorkflowClass();

	
	public WorkflowContainer ( ApplicationFactory applicationFactory, SimpleConfiguration config, WorkflowStore workflowStore, UserManager userManager, WorkflowRegistry workflowRegistry, WorkflowConfigRealm workflowConfigRealm) {
		
		this.application = applicationFactory.create("0");
		this.config = config;
		this.workflowStore = workflowStore;
		this.workflowRegistry = workflowRegistry;
		// reload reads application and workflowRegistry, so this call must stay after those
		// assignments.
		reload();
		
	}


	public WorkflowFactory getWorkflowFactory(String name) {

		WorkflowFactory factory = null;

		if (workflows.containsKey( name)) {
			factory = workflows.get( name);
		} else {
			// The first request for a name builds the factory; later calls return that same object
			// until reload clears the map.
			factory = new WorkflowFactory(
				application, config, name, workflowStore, this);
			workflows.put( name, factory);
		}

		return factory;

	}


	public Workflow recreateWorkflow (String id, String name) {
		return new Workflow( application, this, config, name, id);
	}


	public List<WorkflowConfig> getAvailableWorkflowConfigs() {
		return config.getAvailableWorkflowConfigs();
	}


	public Collection<Workflow> getWorkflowInstances() {
		List<Workflow> result = new ArrayList<Workflow>();
		// Only factories requested since the last reload are asked, so a workflow name never
		// passed to getWorkflowFactory contributes no instances even if the store holds entries
		// for it.
		Iterator<WorkflowFactory> i = workflows.values().iterator();
		while (i.hasNext()) {
			result.addAll( i.next().getWorkflowInstances());
		}
		return result;
	}


	public void reload() {
		
		// Runs in order: module auto-update, factory cache clear, registry registration, then the
		// state-flow reload. Registered workflow classes survive, since workflowClasses is not
		// cleared.
		WorkflowModule.autoUpdate( application);
		
		workflows.clear();
		
		workflowRegistry.register( this);
		
		StateFlowManager.getInstance().reload();
		
	}


	public PropertySet getPropertySet( String id)
		throws NumberFormatException, StoreException {
		// new Long throws NumberFormatException for a non-numeric or null id, such as "abc",
		// before the store is consulted.
		return workflowStore.getPropertySet( new Long(id));
	}
	
	
	public WorkflowClass getWorkflowClassById(String id) throws NumberFormatException, StoreException{
		
		// For an id with no store entry the name is null, the map lookup misses and the default
		// class comes back.
		String name = getWorkflowName( id);
		
		WorkflowClass workflowClass = workflowClasses.get( name);
		
		if (workflowClass != null) {
			return workflowClass;
		} else {
			return defaultWorkflowClass;
		}
		
	}
	
	
	public WorkflowClass getWorkflowClassByName(String name) {
		
		WorkflowClass workflowClass = workflowClasses.get( name);
		
		if (workflowClass != null) {
			return workflowClass;
		} else {
			return defaultWorkflowClass;
		}
		
	}
	
	
	public String getWorkflowName(String id) throws NumberFormatException, StoreException {

		WorkflowEntry entry = workflowStore.findEntry( new Long( id));
		
		if (entry != null) {
			return entry.getWorkflowName();
		} else {
			return null;
		}
		
	}


	public void registerWorkflowClass(
		String name, WorkflowClass workflowClass)
	{
		workflowClasses.put( name, workflowClass);
	}


	public WorkflowConfig getWorkflowConfig(String clientId, String workflowName) throws com.opensymphony.workflow.WorkflowException {

		// The realm is fetched from the application on each call, and a null result from find
		// becomes a WorkflowException naming the workflow.
		WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType(WorkflowConfigRealm.class);
		WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(clientId, WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName);

		if (workflowConfig == null) {
			throw new com.opensymphony.workflow.WorkflowException("No workflow configuration available for '" + workflowName + "'");
		}

		return workflowConfig;

	}


	public boolean checkWorkflowStillExisting(String workflowId) throws NumberFormatException, StoreException {

		// A non-numeric id throws instead of returning false.
		return workflowStore.findEntry(new Long(workflowId)) != null;			
		
	}


	public static WorkflowContainer getInstance() {
		return Server.getServer().getComponentOfType(WorkflowContainer.class);
	}

	
}
