package com.cyteto.v20.gui.velocity.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;

import java.util.Map;

import org.apache.velocity.context.Context;

/**
 * Bsm helper methods for using velocity
 */
public class VelocityUtils {

	
	/**
	 * Merge velocity template with data using new bsm core
	 * 
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( String velocitySourceCode, Map<?, ?> contextData ) {
		
		// Builds a new engine on every call, so the properties are loaded and init runs again each
		// time; the application-bound overloads reuse one component.
		return mergeString( new VelocityComponent(), velocitySourceCode, contextData );
		
	}

	
	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param application
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( Application application, String velocitySourceCode, Map<?, ?> contextData ) {

		// Uses the component registered in the application; if none is registered, the call to
		// mergeString fails with a NullPointerException.
		return mergeString( application.getComponentOfType( VelocityComponent.class ), velocitySourceCode, contextData );
		
	}

	
	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param velocityComponent
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( VelocityComponent velocityComponent, String velocitySourceCode, Map<?, ?> contextData ) {
		
		return velocityComponent.mergeString( velocitySourceCode, contextData );
		
	}
	

	
	/**
	 * Merge velocity template with data using new bsm core
	 * 
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( String velocitySourceCode, Context contextData ) {
		
		// Same as the Map variant: a new engine is created and initialised per call.
		return mergeString( new VelocityComponent(), velocitySourceCode, contextData );
		
	}

	
	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param application
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( Application application, String velocitySourceCode, Context contextData ) {

		return mergeString( application.getComponentOfType( VelocityComponent.class ), velocitySourceCode, contextData );
		
	}

	
	/**
	 * Merge velocity template with data using bsm core
	 * 
	 * @param velocityComponent
	 * @param velocitySourceCode
	 * @param contextData
	 */
	public static String mergeString( VelocityComponent velocityComponent, String velocitySourceCode, Context contextData ) {
		
		return velocityComponent.mergeString( velocitySourceCode, contextData );
		
	}

	
}
