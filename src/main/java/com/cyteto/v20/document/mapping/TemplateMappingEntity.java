/*
 * Groups the default and custom datastore template names, a document mapping and named mapping
 * actions, all tied to the processor given at construction. Mapping actions collect property
 * mappers by target field. When executed, an action loads an executer class named after itself by
 * reflection and runs it against a runtime environment. DocumentMapping loads its key mapper the
 * same way, passing the processor's default and custom datastores. Both nested classes are inner
 * classes and need an entity instance to be created.
 */
package com.cyteto.v20.document.mapping;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.importProcessor.RuntimeEnvironment;
import com.cyteto.v20.document.mapping.action.MappingActionExecuter;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMapper;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class TemplateMappingEntity {
	private String defaultDSTemplateName;
	private String customDSTemplateName;
	public DocumentMapping documentMapping;
	private Map mappingActions = new HashMap();
	private TemplateMappingProcessor processor;
	
	
	public TemplateMappingEntity( TemplateMappingProcessor processor ) {
		this.processor = processor;
	}
	
	
	public String getDefaultDSTemplateName() {
		return defaultDSTemplateName;
	}

	
	public String getCustomDSTemplateName() {
		return customDSTemplateName;
	}

	
	public MappingAction getMappingAction( String actionName ) {
		return (MappingAction)mappingActions.get( actionName );
	}
	
	
	public void setDocumentMapping( String keyMapper ) {
		documentMapping = new DocumentMapping();
		documentMapping.setTemplateKeyMapper( keyMapper );
	}

	
	public void setDefaultDSTemplate( String defaultDSTemplate ) {
		this.defaultDSTemplateName = defaultDSTemplate;
	}
	
	
	public void setCustomDSTemplate( String customDSTemplate ) {
		this.customDSTemplateName = customDSTemplate;
	}
	
	
	public void setDocumentMapping( DocumentMapping documentMapping ) {
		this.documentMapping = documentMapping;
	}
	
	
	public DocumentMapping getDocumentMapping( ) {
		return this.documentMapping ;
	}

	
	public void addMappingAction( MappingAction mappingAction ) {
		mappingActions.put( mappingAction.actionName, mappingAction  );
	}
	
	
	public class MappingAction {
		String actionName;
		Map properties = new HashMap();


	public MappingAction( String name ) {
		this.actionName = name;
	}


	public void addProperty( PropertyMapper p ) {
		// Keyed by the mapper's target field, so a second mapper for the same field replaces the
		// first.
		properties.put( p.getTargetField(), p );
	}


	public Map getProperties() {
		return properties;
	}


	public Document executeAction( RuntimeEnvironment runtimeEnvironment ) throws TemplateMappingProcessorException {
		MappingActionExecuter ma = null;
		try {
			// Action "update" maps to Action_UpdateDSDocument in the action package; an empty or
			// null name fails inside the try and is reported the same way as a missing class.
			Class actionClass = Class.forName( 
					"com.cyteto.v20.document.mapping.action.Action_" + 
					actionName.substring( 0, 1 ).toUpperCase() + actionName.substring( 1 ) + "DSDocument" ); 
					
			Constructor constructor = actionClass.getConstructor( new Class[]{ RuntimeEnvironment.class } );
			Object[] params = { runtimeEnvironment }; 
			ma = ( MappingActionExecuter )constructor.newInstance( params );
		} catch( Exception e ) {
			// Every reflective failure, including a missing class, a wrong constructor or a failed
			// cast, becomes the same processor exception, built with the processor's logger.
			throw new TemplateMappingProcessorException( processor.getLogger(), "Fatal: Action Executer class for action '" + actionName + "' could not be identified!"  );	
		}
		// A new executer is built on each call; exceptions from execute propagate unchanged.
		return ma.execute();
	}		


}

	
	
	

	public class DocumentMapping {
		private TemplateKeyMapper keyMapper;
		private HashMap fallbackActions;


	public TemplateKeyMapper getTemplateKeyMapper() {
	    return keyMapper;  
	}
	
	
	public void setTemplateKeyMapper( String className ) {
		try {
			Class keyMapperClass = Class.forName( className );
			Constructor constructor = keyMapperClass.getConstructor( new Class[]{ Datastore.class, MappingEnabledDatastore.class } );
			// Both datastores come from the processor passed to the enclosing entity's
			// constructor.
			Object [] params = { processor.getDefaultDatastore(), processor.getCustomDatastore() }; 			
			keyMapper = (TemplateKeyMapper)constructor.newInstance( params );
		} catch( Exception e ) {
			throw new RuntimeException( e.getMessage() );
		}  
	}

}

}
