/*
 * Supplies OSWorkflow with its configuration, using a caching URLWorkflowFactory together with the
 * store and config realm given at construction. The constructor builds a file URL for the
 * config/workflow/descriptors directory. getWorkflow ignores the requested name and always loads
 * Standard.workflow.xml from that directory. The store is returned as given, so the persistence
 * name and its arguments are null and load is rejected. Name listing, removal and saving go
 * straight to the factory. getAvailableWorkflowConfigs is separate from the OSWorkflow interface
 * and lists the workflow configs found in the realm.
 */
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.AbstractWorkflowFactory;
import com.opensymphony.workflow.loader.URLWorkflowFactory;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simple OsWorkflow configuration.
 *
 */
public class SimpleConfiguration implements Configuration, ServerComponent
{


    public static final Logger logger = Logger.getLogger( "bsm.workflow" );

    
    /**
     * Created here, not injected, so every instance has its own factory and its own descriptor
     * cache.
     */
    private AbstractWorkflowFactory factory = new URLWorkflowFactory();
    private WorkflowStore store;
    private URL workflowsHome;
    private WorkflowConfigRealm configRealm;


    /**
     * Ctor.
     *
     * @param store  the workflow store
     */
    public SimpleConfiguration(
            WorkflowStore store,
            WorkflowConfigRealm configRealm
    )
    {

        this.store = store;

        this.configRealm = configRealm;

        // getAbsolutePath below makes the URL absolute even if the resolved name is relative to
        // the working directory.
        File workflowsHomeDir = new File(
                Fullname.fullname( "config/workflow/descriptors" )
        );

        try
        {
            // A null host gives a URL such as file:/srv/app/config/workflow/descriptors for that
            // absolute path.
            workflowsHome = new URL(
                    "file",
                    null,
                    workflowsHomeDir.getAbsolutePath()
            );
        }
        catch ( MalformedURLException ex )
        {
            // The error is only logged, so construction still finishes and workflowsHome stays
            // null.
            logger.error( "Cannot set workflows home", ex );
        }

        // Turns on the factory's cache property, so a loaded descriptor can be reused by later
        // getWorkflow calls instead of being read again.
        factory.getProperties().setProperty( "cache", "true" );

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#isInitialized()
     */
    public boolean isInitialized()
    {

        // All setup happens in the constructor, so this instance always reports itself as
        // initialized.
        return true;

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#getPersistence()
     */
    public String getPersistence()
    {

        // No persistence name is given because the store instance comes directly from
        // getWorkflowStore.
        return null;

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#getPersistenceArgs()
     */
    public Map getPersistenceArgs()
    {

        return null;

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#getWorkflow(String)
     */
    public WorkflowDescriptor getWorkflow( String name )
        throws FactoryException
    {

        // The URL's text form comes first, so the example directory gives
        // file:/srv/app/config/workflow/descriptors/Standard.workflow.xml for every name passed
        // in.
        String descriptor = workflowsHome + "/Standard.workflow.xml";
        
        // name is ignored, the generic workflow is always returned
        WorkflowDescriptor workflow = factory.getWorkflow( descriptor );

        // A missing descriptor becomes a FactoryException that names the file, rather than a null
        // return.
        if ( workflow == null )
        {
            throw new FactoryException(
                    "Cannot load workflow descriptor file: '"
                    + descriptor
                    + "'"
            );
        }

        return workflow;

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#getWorkflowNames()
     */
    public String[] getWorkflowNames() throws FactoryException
    {

        // Answered by the factory, not by the single fixed descriptor that getWorkflow uses.
        return factory.getWorkflowNames();

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#getWorkflowStore()
     */
    public WorkflowStore getWorkflowStore() throws StoreException
    {

        return store;

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#load(URL)
     */
    public void load( URL url ) throws FactoryException
    {

        // The configuration is fixed at construction, so loading from another URL is always
        // refused.
        throw new FactoryException( "not supported" );

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#removeWorkflow(String)
     */
    public boolean removeWorkflow( String workflow ) throws FactoryException
    {

        return factory.removeWorkflow( workflow );

    }


    /**
     * @see com.opensymphony.workflow.config.Configuration#saveWorkflow(String, WorkflowDescriptor, boolean)
     */
    public boolean saveWorkflow(
        String name,
        WorkflowDescriptor descriptor,
        boolean replace
    )
        throws FactoryException
    {

        return factory.saveWorkflow( name, descriptor, replace );

    }


    /**
     * Builds a new list on each call. An empty realm gives an empty list, and any entity of that
     * realm type that is not a WorkflowConfig makes the cast throw ClassCastException.
     */
    public List<WorkflowConfig> getAvailableWorkflowConfigs()
    {

        List<WorkflowConfig> configs = new ArrayList<>();

        for ( Entity entity : configRealm.findAll( WorkflowConfigRealmType.WORKFLOW_CONFIG ) )
        {
            configs.add( (WorkflowConfig) entity );
        }

        return configs;

    }


	/**
	 * @see com.cyteto.v20.application.components.ServerComponent#reload()
	 */
	@Override
	public void reload() {
	}




}
