/*
 * Persists workflow entries and steps as documents in the datastore named "Workflow", reached
 * lazily through an application created for client "0". Entries are WorkflowEntry documents;
 * current and history steps are CurrentStep and HistoryStep documents tied to their entry by
 * EntryId and converted to and from SimpleStep by createStep and fillDocument. Ids for new entries
 * and steps come from two static generators shared by all instances. Per-entry property sets are
 * built on demand, cached by id and dropped on reload. Queries accept only a single entry-name
 * equality or a step context and return sorted, distinct entry ids.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.QueryNotSupportedException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.Expression;
import com.opensymphony.workflow.query.FieldExpression;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.log4j.Logger;

public class DatastoreBasedWorkflowStore implements WorkflowStore, ServerComponent {

	private static Logger logger = Logger.getLogger( "bsm.workflow" );

	private static final boolean KEEP_HISTORY_OF_STEPS = false;

	/**
	 * Keyed by "oswf_" plus the entry id; holds one DatastoreBasedPropertySet per entry until
	 * reload clears it.
	 */
	private Map<String, PropertySet> propertySetCache = new HashMap<String, PropertySet>();

	/**
	 * Null until getDatastore first runs, then reused for every operation.
	 */
	private Datastore separateDatastore;

	private ApplicationFactory applicationFactory;
	
	private Application application;

	/**
	 * Static, so every store instance in the class loader draws entry ids from one sequence;
	 * stepIds works the same way for steps.
	 */
	private static SimpleIdGenerator entryIds = new SimpleIdGenerator();

	private static SimpleIdGenerator stepIds = new SimpleIdGenerator();

	public DatastoreBasedWorkflowStore( ApplicationFactory applicationAdapter ) {
		applicationFactory = applicationAdapter;
	}

	/**
	 * Loads the entry, writes the new state and saves; a missing entry or a save failure reaches
	 * the caller as StoreException.
	 */
	public void setEntryState( long entryId, int state ) throws StoreException {

		try {
			Document entryDocument = loadEntry( entryId );
			entryDocument.setValue( "State", state );
			entryDocument.save( true );
		} catch ( BaseException ex ) {
			throw new StoreException( "Cannot save entry state", ex );
		}

	}

	@Override
	public PropertySet getPropertySet( long entryId ) {

		// Example: entry 42 uses property-set id "oswf_42", so repeated calls for 42 return the
		// same cached instance.
		String psId = "oswf_" + entryId;
		PropertySet ps = propertySetCache.get( psId );
		if ( ps == null ) {
			Application application = getApplication();
			// Both components come from the shared application; the set itself resolves its
			// "PropertySet" datastore from the container.
			PropertySetDatastoreConfiguration propertySetDatastoreConfiguration = application.getComponentOfType( PropertySetDatastoreConfiguration.class );
			DatastoreContainer datastores = application.getComponentOfType( DatastoreContainer.class );
			ps = new DatastoreBasedPropertySet( datastores, propertySetDatastoreConfiguration, psId );
			propertySetCache.put( psId, ps );
		}
		return ps;

	}

	@Override
	public Step createCurrentStep( long entryId, int stepId, String owner,
			Date startDate, Date dueDate, String status, long[] previousIds )
					throws StoreException {

		Datastore datastore = getDatastore();

		Document document = Templates.getGlobalTemplate( datastore.getName(), "CurrentStep" ).createNew( datastore.getApplication(), datastore );
		document.setApplication( datastore.getApplication() );

		// The document id comes from stepIds and is separate from the workflow-defined stepId
		// argument.
		long id = stepIds.newId();

		// New steps start with action id 0, no finish date and no caller; fillDocument writes
		// these as 0, an empty date value and null.
		Step step = new SimpleStep( id, entryId, stepId, 0, owner, startDate,
				dueDate, null, status, previousIds, null );
		fillDocument( step, document );

		try {
			// The step object is returned only after the save succeeds; on failure the caller gets
			// StoreException instead.
			document.save( true );
			return step;
		} catch ( DatastoreException ex ) {
			throw new StoreException( "Cannot store step", ex );
		} catch ( ApplicationException ex ) {
			throw new StoreException( "Cannot store step", ex );
		}

	}

	private Datastore getDatastore() {

		// Lazy, so the application and datastore are first touched by the first store operation,
		// and the structure check runs once per instance.
		if ( separateDatastore == null ) {
			separateDatastore = getApplication().getDatastore( "Workflow" );
			separateDatastore.checkStructure( true, true );
		}
		return separateDatastore;

	}

	private Application getApplication() {

		if ( application == null ) {
			// Created once per instance for client "0" and reused by getDatastore and
			// getPropertySet.
			application = applicationFactory.create( "0" );
		}
		return application;

	}

	@Override
	public WorkflowEntry createEntry( String workflowName ) throws StoreException {

		Datastore datastore = getDatastore();

		Document document = Templates.getGlobalTemplate( datastore.getName(), "WorkflowEntry" ).createNew( datastore.getApplication(), datastore );
		document.setApplication( datastore.getApplication() );
		document.setClientId( "0" );

		long id = entryIds.newId();

		document.setValue( "Id", id );
		document.setValue( "Name", workflowName );
		document.setValue( "State", WorkflowEntry.CREATED );

		try {
			document.save( true );
		} catch ( DatastoreException ex ) {
			logger.error( "Cannot save entry", ex );
			throw new StoreException( "Cannot save entry", ex );
		} catch ( ApplicationException ex ) {
			logger.error( "Cannot save entry", ex );
			throw new StoreException( "Cannot save entry", ex );
		}

		// The returned entry mirrors what was saved: the generated id, the given name and state
		// CREATED.
		return new SimpleWorkflowEntry( id, workflowName, WorkflowEntry.CREATED );

	}

	@Override
	public List findCurrentSteps( long entryId ) throws StoreException {

		return findSteps( entryId, "CurrentStep" );

	}

	@Override
	public List findHistorySteps( long entryId ) throws StoreException {

		return findSteps( entryId, "HistoryStep" );

	}

	/**
	 * Shared by findCurrentSteps and findHistorySteps: reads every document of the given type
	 * whose EntryId matches, sorted on Id, and converts each with createStep; an entry without
	 * steps yields an empty list.
	 */
	private List<SimpleStep> findSteps( long entryId, String documentType ) {

		List<SimpleStep> result = new ArrayList<SimpleStep>();

		Query query = Query.create( false, documentType );
		query.add( Query.exp( "EntryId", "=", Value.create( entryId ) ) );
		query.sort( "Id", true );

		Datastore datastore = getDatastore();
		CollectionDocument documents = datastore.query( query );
		for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
			Document document = documents.getDocument( i );
			result.add( createStep( document ) );
		}

		return result;

	}

	@Override
	public WorkflowEntry findEntry( long entryId ) throws StoreException {

		try {
			// Only a missing document maps to null; other load failures leave loadEntry as
			// StoreException.
			return createEntry( loadEntry( entryId ) );
		} catch ( DataNotFoundException ex ) {
			return null;
		}

	}

	@Override
	public Step markFinished( Step step, int actionId, Date finishDate,
			String status, String caller ) throws StoreException {

		try {
			// The document is updated and saved first, and the caller's step object is changed
			// only after the save succeeds. The cast requires step to be a SimpleStep, as produced
			// by createCurrentStep and createStep.
			Document document = loadCurrentStep( step.getId() );
			document.setValue( "Status", status );
			document.setValue( "ActionId", actionId );
			document.setValue( "FinishDate", new DateTime( finishDate ) );
			document.setValue( "Caller", caller );
			document.save( true );

			SimpleStep theStep = ( (SimpleStep)step );
			theStep.setActionId( actionId );
			theStep.setFinishDate( finishDate );
			theStep.setStatus( status );
			theStep.setCaller( caller );

			return theStep;
		} catch ( DataNotFoundException ex ) {
			throw new StoreException( "Cannot mark step finished: document not found", ex );
		} catch ( DatastoreException ex ) {
			logger.error( "Cannot mark step finished: cannot save", ex );
			throw new StoreException( "Cannot mark step finished: cannot save", ex );
		} catch ( ApplicationException ex ) {
			logger.error( "Cannot mark step finished: cannot save", ex );
			throw new StoreException( "Cannot mark step finished: cannot save", ex );
		}

	}

	@Override
	public void moveToHistory( Step step ) throws StoreException {

		try {
			// Loads the current step by its id and deletes that document.
			Document currentDocument = loadCurrentStep( step.getId() );
			currentDocument.delete( true, true, "Shredder" );
		} catch ( AccessException ex ) {
			logger.error( "Cannot move step to history", ex );
			throw new StoreException( "Cannot move step to history", ex );
		} catch ( DatastoreException ex ) {
			logger.error( "Cannot move step to history", ex );
			throw new StoreException( "Cannot move step to history", ex );
		} catch ( ApplicationException ex ) {
			logger.error( "Cannot move step to history", ex );
			throw new StoreException( "Cannot move step to history", ex );
		}

	}

	private Document loadEntry( long entryId ) throws DataNotFoundException, StoreException {

		Datastore datastore = getDatastore();
		// The entry key is the id as a decimal string, e.g. 42 becomes "42", while loadCurrentStep
		// keys steps by the numeric value.
		DocumentLink link = new DocumentLink( datastore.getName(), "WorkflowEntry", Value.create( "" + entryId ) );
		link.setAccessControl( false );
		try {
			return datastore.load( "0", link ).getDocument();
		} catch ( AccessException ex ) {
			logger.error( "Cannot load entry", ex );
			throw new StoreException( "Cannot load entry", ex );
		}

	}

	private Document loadCurrentStep( long id ) throws DataNotFoundException, StoreException {

		Datastore datastore = getDatastore();
		DocumentLink link = new DocumentLink( datastore.getName(), "CurrentStep", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return datastore.load( "0", link ).getDocument();
		} catch ( AccessException ex ) {
			logger.error( "Cannot load step", ex );
			throw new StoreException( "Cannot load step", ex );
		}

	}

	private String toString( long[] ids ) {

		// Joins the ids with single spaces, e.g. {12, 15} becomes "12 15", the form fromString
		// splits back.
		List list = new ArrayList( ids.length );
		CollectionUtils.addAll( list, new ArrayIterator( ids ) );
		return CollectionUtils.toString( list, " " );

	}

	private long[] fromString( String ids ) {

		// A null stored value yields an empty array rather than null.
		if ( ids == null ) {
			return new long[0];
		}

		StringTokenizer tokens = new StringTokenizer( ids, " " );
		// Sized from the token count, so runs of spaces produce no empty entries; e.g. "12 15"
		// gives {12, 15}. A non-numeric token throws NumberFormatException.
		long[] result = new long[tokens.countTokens()];
		int i = 0;
		while ( tokens.hasMoreTokens() ) {
			result[i++] = Long.parseLong( tokens.nextToken() );
		}
		return result;

	}

	private SimpleWorkflowEntry createEntry( Document document ) {

		long id = document.longValue( "Id" );
		String name = document.stringValue( "Name" );
		int state = document.intValue( "State" );
		return new SimpleWorkflowEntry( id, name, state );

	}

	private SimpleStep createStep( Document document ) {

		long id = document.longValue( "Id" );
		long entryId = document.longValue( "EntryId" );
		int stepId = document.intValue( "StepId" );
		int actionId = document.intValue( "ActionId" );
		String owner = document.stringValue( "Owner" );
		Date startDate = null;
		// Each date is read only when the stored value is non-null, matching the empty DATETIME
		// value fillDocument writes for a missing date; absent dates stay null.
		if ( !document.getValue( "StartDate" ).isNull() ) {
			startDate = document.dateTimeValue( "StartDate" ).getTime();
		}
		Date endDate = null;
		if ( !document.getValue( "FinishDate" ).isNull() ) {
			endDate = document.dateTimeValue( "FinishDate" ).getTime();
		}
		Date dueDate = null;
		if ( !document.getValue( "DueDate" ).isNull() ) {
			dueDate = document.dateTimeValue( "DueDate" ).getTime();
		}
		String status = document.stringValue( "Status" );
		String caller = document.stringValue( "Caller" );
		long[] previousSteps = fromString( document.stringValue( "PreviousSteps" ) );
		return new SimpleStep( id, entryId, stepId, actionId, owner, startDate,
				dueDate, endDate, status, previousSteps, caller );

	}

	private void fillDocument( Step step, Document document ) {

		document.setValue( "Id", step.getId() );
		document.setValue( "EntryId", step.getEntryId() );
		document.setValue( "StepId", step.getStepId() );
		document.setValue( "ActionId", step.getActionId() );
		document.setValue( "Owner", step.getOwner() );
		// A null date is stored as an empty DATETIME value so the field keeps its type; createStep
		// reads it back as null.
		document.setValue( "StartDate", step.getStartDate() == null ? Value.create( Value.DATETIME ) : Value.create( new DateTime( step.getStartDate() ) ) );
		document.setValue( "FinishDate", step.getFinishDate() == null ? Value.create( Value.DATETIME ) : Value.create( new DateTime( step.getFinishDate() ) ) );
		document.setValue( "DueDate", step.getDueDate() == null ? Value.create( Value.DATETIME ) : Value.create( new DateTime( step.getDueDate() ) ) );
		document.setValue( "Status", step.getStatus() );
		document.setValue( "Caller", step.getCaller() );
		document.setValue( "PreviousSteps", toString( step.getPreviousStepIds() ) );

	}

	@Override
	public List query( WorkflowQuery query ) throws StoreException {

		throw new QueryNotSupportedException();

	}

	@Override
	public List<Long> query( WorkflowExpressionQuery query ) throws StoreException {

		// TreeSet drops duplicate entry ids and orders them ascending, e.g. step documents with
		// EntryIds 7, 3, 7 give [3, 7].
		SortedSet<Long> result = new TreeSet<Long>();

		Query bsmQuery = null;

		Expression expression = query.getExpression();

		// Decides which field each matching document contributes: Id for entry documents, EntryId
		// for step documents.
		boolean entriesLoaded = true;
		if ( expression.isNested() ) {
			throw new QueryNotSupportedException( "Nested queries not supported" );
		}
		// Any non-nested expression is treated as a FieldExpression.
		FieldExpression fieldExpression = (FieldExpression)expression;
		if ( fieldExpression.getContext() == FieldExpression.ENTRY ) {
			bsmQuery = Query.create( false, "WorkflowEntry" );
			// For entries only NAME with EQUALS is accepted, and the value is compared in its
			// string form.
			if ( fieldExpression.getField() != FieldExpression.NAME ) {
				throw new QueryNotSupportedException( "Field '" + fieldExpression.getField() + "' not supported" );
			}
			if ( fieldExpression.getOperator() != FieldExpression.EQUALS ) {
				throw new QueryNotSupportedException( "Operator '" + fieldExpression.getOperator() + "' not supported" );
			}
			bsmQuery.add( Query.exp( "Name", "=", Value.create( "" + fieldExpression.getValue() ) ) );
		} else if ( fieldExpression.getContext() == FieldExpression.CURRENT_STEPS ||
		            fieldExpression.getContext() == FieldExpression.HISTORY_STEPS ) {
			// In step contexts no condition is added, so every CurrentStep or HistoryStep document
			// is read and its EntryId collected.
			entriesLoaded = false;
			bsmQuery = Query.create( false, fieldExpression.getContext() == FieldExpression.CURRENT_STEPS ? "CurrentStep" : "HistoryStep" );
		} else {
			throw new QueryNotSupportedException( "Context '" + fieldExpression.getContext() + "' not supported" );
		}

		Datastore datastore = getDatastore();

		CollectionDocument documents = datastore.query( bsmQuery );
		for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
			Document document = documents.getDocument( i );
			if ( entriesLoaded ) {
				result.add( new Long( document.longValue( "Id" ) ) );
			} else {
				result.add( new Long( document.longValue( "EntryId" ) ) );
			}
		}

		return new ArrayList<Long>( result );

	}

	/**
	 * Nothing is read from props; the datastore is resolved lazily instead.
	 */
	@Override
	public void init( Map props ) throws StoreException {

	}

	@Override
	public void reload() {

		// Drops cached property sets so the next getPropertySet builds fresh ones.
		propertySetCache.clear();

	}

	/**
	 * Deletes the entry, then its current steps, then its history steps; each stage has its own
	 * try block, so a failure is only logged and the later stages still run.
	 */
	public void deleteWorfklow( long entryId ) {

		Datastore datastore = getDatastore();
		DocumentLink link = new DocumentLink( datastore.getName(), "WorkflowEntry", Value.create( "" + entryId ) );
		link.setAccessControl( false );
		try {
			Document document = datastore.load( "0", link ).getDocument();
			if ( document != null ) {
				document.delete( true, "Shredder" );
			}
		} catch ( Exception ex ) {
			logger.error( "Error deleting workflow entry", ex );
		}

		try {
			Query query = Query.create( false, "CurrentStep" );
			query.add( Query.exp( "EntryId", "=", Value.create( entryId ) ) );
			CollectionDocument documents = datastore.query( query );
			for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
				Document document = documents.getDocument( i );
				document.delete( true, "Shredder" );
			}
		} catch ( Exception ex ) {
			logger.error( "Error deleting workflow steps", ex );
		}

		try {
			Query query = Query.create( false, "HistoryStep" );
			query.add( Query.exp( "EntryId", "=", Value.create( entryId ) ) );
			CollectionDocument documents = datastore.query( query );
			for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
				Document document = documents.getDocument( i );
				document.delete( true, "Shredder" );
			}
		} catch ( Exception ex ) {
			logger.error( "Error deleting workflow history", ex );
		}

	}

	/**
	 * Deletes HistoryStep documents of every entry, not just one; an error is logged and stops the
	 * remaining deletions.
	 */
	public void deleteHistory() {

		try {
			Query query = Query.create( false, "HistoryStep" );
			Datastore datastore = getDatastore();
			CollectionDocument documents = datastore.query( query );
			for ( int i = 0 ; i < documents.getDocumentCount() ; i++ ) {
				Document document = documents.getDocument( i );
				document.delete( true, "Shredder" );
			}
		} catch ( Exception ex ) {
			logger.error( "Error deleting workflow history", ex );
		}

	}

}
