/*
 * Keeps a static registry from plugin names to class names, and creates and caches plugin
 * instances per application. getBackend either looks up an existing instance by id or, when no id
 * is given, loads the registered class and builds an instance with a fresh id. The instance map
 * lives in the application's data under "ExtPlugins". closeBackend asks an instance to close and
 * removes it when it agrees. A name must be registered before getBackend is asked for it.
 */
package com.cyteto.v20.ajax.extjs.plugin;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ExtPlugins {

	/**
	 * Shared by all applications; registering the same name again replaces the earlier class name.
	 */
	static private Map<String,String> classesNames = new HashMap<String,String>();

	/**
	 * One counter serves all applications, so the first instance gets 1, the next 2, and so on.
	 */
	static private AtomicLong ids = new AtomicLong();


	public static void registerBackend( String name, String className ) {

		classesNames.put( name, className );

	}


	@SuppressWarnings("unchecked")
	private static Map<String,ExtPlugin> getLoadedInstances( Application application ) {

		Map<String,ExtPlugin> loadedInstances = (Map<String,ExtPlugin>) application.getData( "ExtPlugins" );
		if( loadedInstances == null ) {
			loadedInstances = new HashMap<String,ExtPlugin>();
			application.putData( "ExtPlugins", loadedInstances );
		}
		return loadedInstances;

	}


	/**
	 * Closes a plugin instance.
	 */
	public static boolean closeBackend( 
		Application application, 
		String jsonId,
		GuiRuntime guiRuntime ) {
			
		Map<String,ExtPlugin> loadedInstances = getLoadedInstances( application );

		ExtPlugin extPlugin = loadedInstances.get( jsonId );
		if( extPlugin != null ) {
			try {
				if( extPlugin.close( 
					jsonId, 
					guiRuntime.getBSMRequestFacade().getServletRequest(), 
					guiRuntime.getServletResponse(), 
					guiRuntime ) ) {
					loadedInstances.remove( jsonId );
				}
			} catch( Exception ex ) {
				application.log( ex, "Error while rendering GUI-entity." );
				guiRuntime.getOut().println( "{ text: 'error: " + ex.getMessage() + "' }" );
			} finally {
				guiRuntime.getOut().close();
			}
			// Returns true whenever an instance was found, even if close refused or threw; only an
			// unknown id yields false.
			return true;
		}

		return false;

	}


	@SuppressWarnings("unchecked")
	public static ExtPlugin getBackend(
		String name, Application application, String jsonId, DocumentLink link ) {

		Map<String,ExtPlugin> loadedInstances = getLoadedInstances( application );

		ExtPlugin extPlugin = loadedInstances.get( jsonId );

		// A new instance is built only when no id is given; an unknown non-null id returns null.
		if( extPlugin == null && jsonId == null ) {

			String className = classesNames.get( name );
			if( className == null ) {
				throw new RuntimeException( 
					"No class registered for ext-plugin named '" + name + "'");
			}

			try {

				Class<? extends ExtPlugin> c = (Class<? extends ExtPlugin>)Class.forName( className );
				try {
					Constructor<ExtPlugin> constructor =
						(Constructor<ExtPlugin>)c.getConstructor( new Class<?>[] {
							Application.class, Long.class, DocumentLink.class } );
					long id = ids.incrementAndGet();
					extPlugin = constructor.newInstance( new Object[] {
						application, id, link } );
					// Stored under the decimal string of the id, e.g. id 7 under "7", which is the
					// form later passed back as jsonId.
					loadedInstances.put( String.valueOf( id ), extPlugin );
				} catch( Exception ex ) {
					throw new RuntimeException(
							"Error creating instance of ext-plugin named '" + name + "'", ex );
				}

			} catch( ClassNotFoundException ex ) {
				throw new RuntimeException(
					"Error loading class '" + className + "' for ext-plugin named '" + name + "'", ex );
			}

		}

		return extPlugin;

	}

}
