/*
 * Brings a PicoContainer in line with the "Module" documents in the config datastore, one module
 * at a time. reload skips deprecated modules and the chart module. For each remaining document,
 * createConfig builds a ModuleConfig, and reload registers it under its config key. It then uses
 * that config to decide whether the module's component belongs in this process. Adapters already
 * in the container are reloaded in place when they are ReloadableComponentAdapters and then
 * registered again, so existing adapters are kept. Subclasses supply isServer and may change the
 * query.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapter;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;

public abstract class ModuleLoader
{

	
	/**
	 * Module names that reload skips, whatever their documents contain.
	 */
	private static Set<String> deprecatedModules;

		static
	{
		deprecatedModules = new HashSet<String>();
		deprecatedModules.add( "Mailer" );
		deprecatedModules.add( "History" );
		deprecatedModules.add( "Workflow" );
	}

	private ConfigDatastore datastore;
	
	
	public void reload( MutablePicoContainer container )
	{
		// Reload modules:
		CollectionDocument configDocuments = datastore.query( createQuery() );
		for( int i = 0; i < configDocuments.getDocumentCount(); i++ )
		{
			Document configDocument = configDocuments.getDocument( i );
			String name = configDocument.stringValue( "Name" );
			// A document passes only if its Name is not deprecated and it either has no Classname
			// or its Classname is not the chart module class.
			if( ! deprecatedModules.contains( name ) &&
				( ! configDocument.has( "Classname" ) || 
					! J.equal( configDocument.stringValue( "Classname" ), 
						"com.cyteto.v20.chart.ChartModule" ) ) )
			{
				ModuleConfig config = createConfig( configDocument );
				// createConfig returns null after logging a failure, and that module is then
				// skipped.
				if( config != null )
				{
					// Reload/create and register config:
					Object configKey = config.getConfigKey();
					// Unregistering and then registering again leaves one adapter under the key,
					// reloaded when possible. If no adapter exists yet, the config object is
					// wrapped with PicoUtils.reloadable.
					ComponentAdapter component =
						container.unregisterComponent( configKey );
					if( component != null )
					{
						if( component instanceof ReloadableComponentAdapter )
						{
							(( ReloadableComponentAdapter )component ).reload();
						}
						container.registerComponent( component );
					}
					else
					{
						container.registerComponent(
							PicoUtils.reloadable( configKey, config ) );
					}
					
                    // Reload/create and register component:
					Object componentKey = config.getComponentKey();
					component = container.unregisterComponent( componentKey );
					if( component != null )
					{
						// The component is kept in the server when getInServer is true and in a
						// client when getInClient is true. For example, inServer=true and
						// inClient=false on a client removes it.
						if( ( config.getInServer() && isServer() ) ||
						    ( config.getInClient() && ! isServer() ) )
						{
							if( component instanceof ReloadableComponentAdapter )
							{
								(( ReloadableComponentAdapter )component ).reload();
							}
							container.registerComponent( component );
						}
						else
						{
							container.unregisterComponent( component );
						}
					}
					else
					{
					    if( ( config.getInServer() && isServer() ) ||
					        ( config.getInClient() && ! isServer() ) )
					    {
					        // A new component is registered by class only, so the container
					        // creates the instance itself when it is requested.
					        container.registerComponentImplementation(
			                    componentKey, config.getComponentClass() );
					    }
					}
				}
			}
		}
	}

		/**
		 * True in the server process; it decides whether getInServer or getInClient applies.
		 */
		abstract public boolean isServer();
	
	
	protected ModuleConfig createConfig( Document configDocument )
	{
		Logger logger = BsmLogger.logger;
		
		ModuleConfig result = null;
		
		String configClassname = null;
		// An explicit ConfigClassname wins. Otherwise the name is derived from the package of
		// Classname and from Name: Classname "a.b.Foo" with Name "Foo" gives
		// "a.b.DocumentBasedFooConfig".
		if( configDocument.hasValue( "ConfigClassname" ) )
		{
			configClassname = configDocument.stringValue( "ConfigClassname" );
		}
		else
		{
			String classpath = configDocument.stringValue( "Classname" );
			classpath = classpath.substring( 0, classpath.lastIndexOf( '.' ) );
			configClassname = classpath +
				".DocumentBased" + configDocument.stringValue( "Name" ) + "Config";
		}
		
		try
		{
			
			// A "pico:" name refers to a component the application already holds, which is looked
			// up by name instead of being created.
			if( configClassname.startsWith( "pico:" ) )
			{
				// Configuration client/server component:
				
				configClassname = StringUtils.after( configClassname, "pico:" );
				
				result = (ModuleConfig)
					configDocument.getApplication().getComponentOfName(
						configClassname );
			}
			else
			{
				// Legacy: document based configurator:
				
				Class<?> configClass = Class.forName( configClassname );
				// Document-based configs are built through a public constructor that takes the
				// config Document. Any other class leads to a RuntimeException, which none of the
				// catch blocks below handle, so it leaves reload.
				if( DocumentBasedModuleConfig.class.isAssignableFrom(
					configClass ) )
				{
					Class<?>[] constructorParameterTypes =
						{ Document.class };
					Object[] constructorParameters = { configDocument };
					Constructor<?> constructor =
						configClass.getConstructor(
							constructorParameterTypes );
					result = (ModuleConfig) constructor
						.newInstance( constructorParameters );
				}
				else
				{
					// TODO: instantiate and then call init()
					// with document parameter
					
					throw new RuntimeException(
						"Not yet implemented: ModuleConfiguration " +
						"which is not an instance of " +
						"DocumentBasedModuleConfig" );
				}
			}
		}
		catch( ClassNotFoundException ex )
		{
			// Each reflection failure is logged and result stays null.
			logger.error( "Cannot load configuration for '" +
				configDocument + "'", ex );
		}
		catch( NoSuchMethodException ex )
		{
			logger.error( "Error instantiating configuration for '" +
					configDocument + "'", ex );
		}
		catch( InvocationTargetException ex )
		{
			logger.error( "Error instantiating configuration for '" +
					configDocument + "'", ex );
		}
		catch( IllegalAccessException ex )
		{
			logger.error( "Error instantiating configuration for '" +
					configDocument + "'", ex );
		}
		catch( InstantiationException ex )
		{
			logger.error( "Error instantiating configuration for '" +
					configDocument + "'", ex );
		}
		return result;
	}

	
	public ModuleLoader( ConfigDatastore datastore )
	{
		this.datastore = datastore;
	}
	
	
	protected Query createQuery()
	{
		// The default query selects "Module" documents; subclasses can override it to read another
		// document type.
		return Query.create( false, "Module" );
	}

}
