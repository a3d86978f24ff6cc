/*
 * Sets up a Velocity engine when it is built and turns template source strings into merged text.
 * The constructor loads ./config/bsm.velocity.properties (resolved through Fullname) if it exists,
 * otherwise the classpath resource /bsm.velocity.properties. It rewrites every key ending in
 * ".path" through Fullname.fullname and then calls init. String templates are placed in the static
 * MemoryResourceLoader under a name, loaded by that name through the inherited getTemplate, and
 * taken out again. mergeString builds on createTemplate, so it works only on an engine whose init
 * succeeded.
 */
package com.cyteto.v20.gui.velocity.engine;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.templating.velocity.MemoryResourceLoader;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Reusable velocity core
 */
public class VelocityComponent extends VelocityEngine implements ApplicationComponent {

	private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();
	
	/**
	 * Constructor
	 */
	public VelocityComponent() {
		
		// Any failure is printed and logged as fatal but not rethrown, so the constructor always
		// returns; if the failure came before init, the engine is left uninitialised.
		try {
	
			final Properties velocityProperties = new Properties();
			final File propertiesFile = new File( Fullname.fullname( "./config/bsm.velocity.properties" ) );
			
			if ( propertiesFile.exists() ) {
				try ( FileInputStream propertiesStream = new FileInputStream( propertiesFile ) ) {
					velocityProperties.load( propertiesStream );
				}
			} else {
				velocityProperties.load( getClass().getResourceAsStream( "/bsm.velocity.properties" ) );
			}
			
			resolveRelativePaths( velocityProperties );
			
			init( velocityProperties );
			
		} catch ( Exception ex ) {
			
			ex.printStackTrace( System.err );
			
			BsmLogger.logger.fatal( "Cannot create velocity engine", ex );
			
		}
		
	}
	
	
	protected static void resolveRelativePaths( Properties velocityProperties ) {
		
		// Loops over a snapshot of the keys, so properties can be written inside the loop without
		// walking the live key set.
		for ( Object keyObject : new HashSet<>( velocityProperties.keySet() ) ) {
			// String concatenation turns any key object into a String for the suffix test.
			String key = keyObject + "";
			if ( key.endsWith( ".path" ) ) {
				final String value = velocityProperties.getProperty( key );
				// A list value such as "a, b" is split on commas, each piece is trimmed and
				// resolved, and the pieces are rejoined as "A,B" with no spaces, where A and B are
				// the resolved forms.
				final String newValue = resolveRelativePaths( value );
				velocityProperties.put( key, newValue );
			}
		}
		
	}
	
	
	protected static String resolveRelativePaths( String value ) {
		
		// Recursion ends after one level, because pieces split on "," no longer contain a comma.
		if ( value.indexOf( "," ) != -1 ) {
			List<String> paths = new ArrayList<>();
			for ( String path : Splitter.on( "," ).trimResults().split( value ) ) {
				
				path = resolveRelativePaths( path );
				paths.add( path );
				
			}
			return Joiner.on( "," ).join( paths );
		} else {
			return Fullname.fullname( value );
		}
		
	}
	
	/**
	 * If the adapter is string based, the template is added to the memory resource loader before retrieving a template by name
	 */
    public Template getTemplate(VelocityTemplateAdapter templateAdapter) throws ResourceNotFoundException, ParseErrorException, Exception {
    	
    	// For a string-based adapter, its source is written under its template name on every call,
    	// so a later adapter with the same name replaces the earlier source in the shared loader.
    	if ( templateAdapter.isStringBased() ) {
    		MemoryResourceLoader.put( templateAdapter.getTemplateName(), templateAdapter.getSource() );
    	}
    	
        return super.getTemplate( templateAdapter.getTemplateName() );
        
    }
    
    
	/**
	 * Create velocity template from string
	 * 
	 * @param sourceCode
	 */
	public Template createTemplate( String sourceCode ) throws Exception {
		
		// A fresh id per call keeps concurrent or repeated calls from overwriting each other's
		// source in the static loader.
		final String name = idGenerator.newId();
		
		MemoryResourceLoader.put( name, sourceCode );
		
		Template template;
		
		try {
			// Calls the inherited name-based lookup, which reads the source just stored in the
			// memory loader.
			template = getTemplate( name );
		} catch ( ResourceNotFoundException ex ) {
			// Only ResourceNotFoundException is wrapped; parse errors and other exceptions pass
			// through under the declared Exception.
			throw new RuntimeException(ex );
		}
		
		// Removed after loading, so the shared loader does not gain one entry per call.
		MemoryResourceLoader.remove( name );
		
		return template;
		
	}
	
	
	/**
	 * Get velocity core for application
	 * 
	 * @param application
	 */
	public static VelocityComponent getInstance( Application application ) {
		
		// Returns whatever VelocityComponent the application has registered.
		return application.getComponentOfType( VelocityComponent.class );
		
	}


	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public String mergeString( String velocitySourceCode, Map<?, ?> contextData ) {

		// The raw cast lets a map with any key and value types back the VelocityContext.
		final VelocityContext context = new VelocityContext( (Map) contextData );

		return mergeString( velocitySourceCode, context );
		
	}


	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public String mergeString( String velocitySourceCode, Context contextData ) {

		// Errors are logged, not thrown, so on failure the result is the text written so far,
		// which is empty if the template could not be created.
		StringWriter writer = new StringWriter();
		
		try {
			
			// Each merge gets a unique name in the memory loader, and the entry is removed after
			// parsing.
			Template template = createTemplate( velocitySourceCode );
			
			template.merge( contextData, writer );
			
		} catch ( Exception ex ) {
			BsmLogger.logger.fatal( "Error merging signature template", ex );
		}
		
		return writer.toString();
		
	}
	
	
}
