/*
 * Holds a document mapping and named mapping actions, and each action collects property mappings
 * by property name. All nested classes are inner classes, so MappingAction and DocumentMapping
 * must be created through an entity instance. DocumentMapping reads that entity's processor field
 * when it builds its key mapper.
 */
package com.cyteto.v20.document.mapping;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMapper;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseTemplateMappingEntity {
	DocumentMapping documentMapping;
	TemplateMappingProcessor processor;
	/**
	 * Actions are keyed by name; adding a second action with the same name replaces the first.
	 */
	Map mappingActions = new HashMap();
	
	
	public MappingAction getMappingAction( String actionName ) {
		return (MappingAction)mappingActions.get( actionName );
	}
	
	
	/**
	 * Creates a fresh DocumentMapping, discarding any previous one, and loads the named key mapper
	 * class into it.
	 */
	public void setDocumentMapping( String keyMapper ) {
		documentMapping = new DocumentMapping();
		documentMapping.setTemplateKeyMapper( keyMapper );
	}
	
	
	public void setDocumentMapping( DocumentMapping documentMapping ) {
		this.documentMapping = documentMapping;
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
	
		
		public void add( PropertyMapping p ) {
			// Keyed by the name given through setName; a property with the same name replaces the
			// earlier entry.
			properties.put( p.propertyName, p );
		}
		
		
		public Map getProperties() {
			return properties;
		}
		
		
		public class PropertyMapping  {
			static final String FIELD_MODE_IGNORE      = "ignore";
			static final String FIELD_MODE_ONE_TO_ONE  = "one-to-one";
			static final String FIELD_MODE_ONE_TO_MANY = "one-to-many";
			static final String FIELD_ACTION_COPY      = "copy";
			static final String FIELD_ACTION_DEFAULT_VALUE      = "defaultValue";			    
			String propertyName;
			String mappingAction;
			String mode;
			String counterProperty;
			String defaultValue;
			String mappingMode;
			
			public void setName( String name ) {
				this.propertyName = name;
			}
			
			
			public void setPropertyMappingAction( String mappingAction, String mode, String counterProperty, String defaultValue, String mappingMode ) {
				// A null or empty mode falls back to one-to-one; the other arguments are stored as
				// given.
				if( mode == null || mode.equals( "" ) ) mode = FIELD_MODE_ONE_TO_ONE;
				
				this.mappingAction = mappingAction;
					this.mode = mode;
					this.counterProperty = counterProperty;
					this.defaultValue = defaultValue;
					this.mappingMode = mappingMode;
				}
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
			// The named class must offer a public constructor taking a Datastore and a
			// MappingEnabledDatastore and must implement TemplateKeyMapper; any failure becomes a
			// RuntimeException carrying only the caught exception's message.
			Constructor constructor = keyMapperClass.getConstructor( new Class[]{ Datastore.class, MappingEnabledDatastore.class } );
			Object [] params = { processor.getDefaultDatastore(), processor.getCustomDatastore() }; 			
			keyMapper = (TemplateKeyMapper)constructor.newInstance( params );
		} catch( Exception e ) {
			throw new RuntimeException( e.getMessage() );
		}  
	}

}			

}
