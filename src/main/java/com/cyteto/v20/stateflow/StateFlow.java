/*
 * Holds one state flow read from a configuration document: the client, datastore and document type
 * it applies to, the field that stores the state, localization settings, a state ordering and its
 * StateChange objects. The constructor loads each linked state change document and passes this
 * flow into the new StateChange. StateFlowManager builds one per loaded document and matches flows
 * to documents by client, type and datastore.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StateFlow {
	
	private String id;
	private LocalizedString caption;
	private String clientId;
	private String datastore;
	private String documentType;
	private String stateField;
	private String name;
	private Set<StateChange> stateChanges = new HashSet<StateChange>();
	private String localizationCategory;
	/**
	 * Maps a state value to its sort position; filled from "StateOrder" and extended by getOrder.
	 */
	private Map<String,Integer> stateOrder = new HashMap<String,Integer>();
	private LocalizedString shortMessagePattern;
	private LocalizedString longMessagePattern;

	
	public StateFlow( Document document ) {
		clientId = document.getClientId();
		id = document.stringValue( "Id" );
		name = document.stringValue( "Name" );
		// The caption is the flow's name localized in the "StateFlow" category.
		caption = new LocalizedString( "StateFlow", name );
		datastore = document.stringValue( "Datastore" );
		documentType = document.stringValue( "DocumentType" );
		stateField = document.stringValue( "StateField" );
		
		// Both message patterns are optional and stay null when the document's value is null.
		if( ! document.getValue("ShortMessagePattern").isNull() ) {
			shortMessagePattern = new LocalizedString( "Workflow", document.stringValue( "ShortMessagePattern" ) );
		}

		if( ! document.getValue("LongMessagePattern").isNull() ) {
			longMessagePattern = new LocalizedString( "Workflow", document.stringValue( "LongMessagePattern" ) );
		}
		
		
		
		
		// Without a category, a state field "Status" gives "Value.Status".
		localizationCategory = document.stringValue( "LocalizationCategory" );
		if( localizationCategory == null )
			localizationCategory = "Value." + stateField;
		
		// Each listed value gets the map's current size, so the first gets 0 and the second gets
		// 1.
		for( Value stateValue : document.collectionValue( "StateOrder" ) ) {
			stateOrder.put( stateValue.stringValue(), stateOrder.size() );
		}
		

		Application application = document.getApplication();
		
		for( Value link : document.collectionValue( "StateChanges" ) ) {
			try {
				// A linked document that cannot be found is logged and skipped, so the flow is
				// built with the remaining changes.
				Document transitionDocument = application.load( link.documentLinkValue() );
				stateChanges.add( new StateChange(
					transitionDocument,
					this,
					ConditionManager.getInstance() ) );
			}
			catch( DataNotFoundException ex ) {
				BsmLogger.logger.fatal( "Cannot load state transition document '" + link + "'", ex );
			}
		}
	}
	
	
	
	
	public String getId() {
		return id;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public LocalizedString getCaption() {
		return new LocalizedString( caption );
	}
	
	public String getClientId() {
		return clientId;
	}
	
	
	public String getDatastore() {
		return datastore;
	}


	public String getDocumentType() {
		return documentType;
	}


	public String getStateField() {
		return stateField;
	}
	
	public String getLocalizationCategory() {
		return localizationCategory;
	}

	
	/**
	 * Returns the index of the given state value. The order is used for sorting, e.g.
	 * for GUI listings.
	 * <p>States that are not in the order list will be appended at the end of the list.
	 * As a result, each state always has a number which is only valid for this state flow.
	 */
	public synchronized int getOrder( String stateValue ) {
		// Synchronized because a lookup may insert: with three entries stored, an unknown value
		// gets 3 and keeps it on later calls.
		Integer order = stateOrder.get( stateValue );
		if( order == null ) {
			order = stateOrder.size();
			stateOrder.put( stateValue, order );
		}
		return order;
	}
	
	
	public static StateFlow create( Document stateFlowDocument ) {
		return new StateFlow( stateFlowDocument );
	}


	/**
	 * Returns the flow's own set; StateChangeDialog only passes it to retainAll.
	 */
	public Collection<StateChange> getStateChanges() {
		return stateChanges;
	}




	public LocalizedString getShortMessagePattern() {
		return shortMessagePattern;
	}




	public LocalizedString getLongMessagePattern() {
		return longMessagePattern;
	}
	
	
	@Override
	public String toString() {
		return name;
	}

}
