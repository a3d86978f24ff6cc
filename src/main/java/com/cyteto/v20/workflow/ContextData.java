/*
 * Carries the state of one workflow execution: the OSWorkflow transient variables, the function
 * arguments, and the property set that keeps values between steps, along with the workflow id,
 * name and client id. An instance is built from an OSWorkflow callback, from an application and a
 * ballot, or by copying another instance. Persisted values pass through OsWorkflowUtils, which
 * turns them into strings for the property set and back. Services such as the workflow container,
 * directory and access manager are resolved lazily through the application and cached in fields.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.HashMap;
import java.util.Map;

public class ContextData implements WorkflowStandards, ExecutionContext {


	private BsmActionContext context;


	private WorkflowContainer workflowContainer;


	private WorkflowClass workflowClass;


	private WorkflowConfig workflowConfig;


	private DirectoryService directoryService;


	private Application application;


	private String workflowId;


	private String workflowName;


	private String clientId;


	private Map transientVars;


	private Map args;


	private PropertySet propertySet;


	private AccessManager accessManager;


	/**
	 * For use inside OSWorkflow calls: the entry supplies id and name, and the client id comes
	 * from transientVars, then from the persisted client_id, else stays "0". The application is
	 * not set here; it is later taken from the context.
	 */
	public ContextData( Map transientVars, Map args, PropertySet propertySet ) {


		setTransientVars( transientVars );


		setArgs( args );


		setPropertySet( propertySet );


		WorkflowEntry entry = (WorkflowEntry)transientVars.get( "entry" );
		workflowId = "" + entry.getId();
		workflowName = entry.getWorkflowName();
		clientId = "0";

		if ( transientVars.containsKey( "client_id" ) ) {

			clientId = (String)transientVars.get( "client_id" );

		} else {

			// The property set must already be assigned, since unpersist reads from it; any read
			// error keeps the default "0".
			try {
				Value clientIdValue = unpersist( "client_id" );
				if ( clientIdValue != null ) {
					clientId = clientIdValue.stringValue();
				}
			} catch ( Exception ex ) {

			}

		}

	}


	/**
	 * Builds a context outside a running step: both maps start empty and the property set is
	 * loaded from the workflow container by workflow id.
	 */
	public ContextData( Application application, Ballot ballot ) throws NumberFormatException, StoreException {

		this.application = application;


		workflowId = ballot.getWorkflowId();

		clientId = application.getClientId();


		transientVars = new HashMap();


		args = new HashMap();


		// getWorkflowContainer depends on the application assigned above.
		setPropertySet( getWorkflowContainer().getPropertySet( workflowId ) );


		workflowName = getWorkflowContainer().getWorkflowName( workflowId );

	}


	/**
	 * Copies both maps into new HashMaps, so changes to them stay local, but shares the property
	 * set, so persisted values are seen by both. Cached services are not copied, and the
	 * notification flag starts again at true.
	 */
	public ContextData( ContextData original ) {

		setTransientVars( new HashMap( original.getTransientVars() ) );

		setArgs( new HashMap( original.getArgs() ) );

		setPropertySet( original.getPropertySet() );

		this.workflowId = original.getWorkflowId();

		this.workflowName = original.getWorkflowName();

		this.application = original.getApplication();

		this.clientId = original.getClientId();

	}


	/**
	 * Prefers the context passed in transientVars under "context", falling back to the
	 * application's component; the result is cached.
	 */
	public BsmActionContext getContext() {


		if ( context == null ) {
			context = (BsmActionContext)transientVars.get( "context" );
			if ( context == null ) {
				context = getApplication().getComponentOfType( BsmActionContext.class );
			}
		}
		return context;

	}


	public void persistArg( String name ) {
		persist( name, new Value( (String)args.get( name ) ) );
	}


	/**
	 * Stores the transient variable in string form and returns it parsed back into a Value; if
	 * parsing fails, the string stays stored and an empty STRING value is returned.
	 */
	public Value persistVar( String name ) {
		String persistentValue = OsWorkflowUtils.mapObjectToString( transientVars.get( name ) );
		propertySet.setString( name, persistentValue );
		try {
			return OsWorkflowUtils.mapStringToValue( persistentValue );
		} catch ( com.opensymphony.workflow.WorkflowException ex ) {
			BsmLogger.logger.error( "Error while parsing persistent value '" + persistentValue + "'", ex );
			return new Value( Value.STRING );
		}
	}


	public void persist( String name, Value value ) {
		propertySet.setString( name, OsWorkflowUtils.mapObjectToString( value ) );
	}


	/**
	 * Returns null when nothing is stored under the name, so callers can tell a missing key from a
	 * stored value.
	 */
	@Override
	public Value unpersist( String name ) throws com.opensymphony.workflow.WorkflowException {
		String value = propertySet.getString( name );
		if ( value == null ) {
			return null;
		}

		return OsWorkflowUtils.mapStringToValue( value );
	}


	public WorkflowClass getWorkflowClass() {


		if ( workflowClass == null ) {
			workflowClass = getWorkflowContainer().getWorkflowClassByName( getWorkflowName() );
		}
		return workflowClass;
	}


	public WorkflowContainer getWorkflowContainer() {


		if ( workflowContainer == null ) {
			workflowContainer = getApplication().getComponentOfType( WorkflowContainer.class );
		}
		return workflowContainer;
	}


	public Application getApplication() {


		if ( application == null ) {
			application = getContext().getApplication();
		}
		return application;
	}


	public Application getDialogApplication() {


		return getContext().getDialogApplication();
	}


	/**
	 * Cached after the first lookup, so later changes to client id or workflow name do not affect
	 * it.
	 */
	public WorkflowConfig getWorkflowConfig() throws com.opensymphony.workflow.WorkflowException {


		if ( workflowConfig == null ) {
			workflowConfig = getWorkflowContainer().getWorkflowConfig( clientId, getWorkflowName() );
		}
		return workflowConfig;
	}


	public String getWorkflowName() {


		return workflowName;
	}


	public DirectoryService getDirectoryService() {


		if ( directoryService == null ) {
			directoryService = getApplication().getComponentOfType( DirectoryService.class );
		}
		return directoryService;
	}


	public Map getTransientVars() {
		return transientVars;
	}


	public void setTransientVars( Map transientVars ) {
		this.transientVars = transientVars;
	}


	public Map getArgs() {
		return args;
	}


	public void setArgs( Map args ) {
		this.args = args;
	}


	public PropertySet getPropertySet() {
		return propertySet;
	}


	public void setPropertySet( PropertySet propertySet ) {
		this.propertySet = propertySet;
	}


	/**
	 * Reads the persisted "initiator" user id and loads that user for the application's client; a
	 * missing id or a failed lookup ends in an OSWorkflow WorkflowException.
	 */
	public WorkflowUser getInitiator() throws com.opensymphony.workflow.WorkflowException {
		Value userId = unpersist( "initiator" );

		if ( userId == null ) {
			throw new com.opensymphony.workflow.WorkflowException( "Cannot load initiator for workflow " + workflowName
					+ "(" + workflowId + "): " + userId );
		}

		try {
			BsmActionContext context = getContext();

			UserManager userManager = context.getUserManager();

			UserAndGroupId userAndGroupId = new UserAndGroupId( userId.intValue() );

			return userManager.getUser( getApplication().getClientId(), userAndGroupId );

		} catch ( WorkflowException ex ) {
			throw new com.opensymphony.workflow.WorkflowException( "Cannot load initiator for workflow " + workflowName
					+ "(" + workflowId + "): ", ex );
		}
	}


	public AccessManager getAccessManager() {
		if ( accessManager == null ) {
			accessManager = getApplication().getComponentOfType( AccessManager.class );
		}
		return accessManager;
	}


	public String getWorkflowId() {
		return workflowId;
	}


	public String getArg( String name ) {
		return (String)args.get( name );
	}


	/**
	 * Loads the document the workflow concerns through its workflow class; logs and returns null
	 * when loading fails.
	 */
	@Override
	public DataItem getContextItem() {
		try {
			return getWorkflowClass().loadRelatedDocument( this );
		} catch ( com.opensymphony.workflow.WorkflowException ex ) {
			BsmLogger.logger.error( "could not load context document" );
			return null;
		}
	}


	/**
	 * Defaults to true and is not persisted, so it holds only for this instance.
	 */
	private boolean standardApprovalRejectionNotifications = true;


	public boolean getStandardApprovalRejectionNotifications() {
		return standardApprovalRejectionNotifications;
	}


	public void setStandardApprovalRejectionNotifications( boolean standardApprovalRejectionNotifications ) {
		this.standardApprovalRejectionNotifications = standardApprovalRejectionNotifications;
	}


	public String getClientId() {
		return clientId;
	}

}
