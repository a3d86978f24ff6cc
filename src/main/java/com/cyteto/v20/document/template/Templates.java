/*
 * Keeps a process-wide registry of document templates, grouped first by datastore name and then by
 * template type. init registers the built-in factories, and addFactory loads each one right away.
 * reload later discards all loaded templates, merges those factories with the template directories
 * from the datastore configurations, and rebuilds each datastore's map from its factory.
 * getTemplate first consults the SessionTemplates of the given Application and falls back to the
 * global map. The templates map doubles as the lock, and the add and remove methods replace a
 * datastore's inner map with a changed copy instead of editing it, so a values collection already
 * returned by getGlobalTemplates is not altered by them.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.J;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterTemplates;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.action.ActionTemplates;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.util.SortedTemplates;
import com.cyteto.v20.flyer.FlyerTemplates;
import com.cyteto.v20.format.block.BlockTemplates;
import com.cyteto.v20.forum.ForumTemplates;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.history.HistoryTemplates;
import com.cyteto.v20.cyteto.CytetoTemplates;
import com.cyteto.v20.infomarket.persistence.InfoMarketTemplates;
import com.cyteto.v20.likes.LikesTemplates;
import com.cyteto.v20.log.util.LogTemplates;
import com.cyteto.v20.mail.MailerTemplates;
import com.cyteto.v20.report.definition.ReportTemplates;
import com.cyteto.v20.userpref.impl.PreferenceTemplates;
import com.cyteto.v20.workflow.ballot.persistence.BallotTemplates;
import com.cyteto.v20.workflow.eventlog.EventLogTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowTemplates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static access to all templates.
 */
public class Templates {

    /**
     * Maps a datastore name to the factory that builds its templates; loadFactories may replace an
     * entry with a combined or directory-based factory.
     */
    private static Map<String, TemplateFactory> factories = new HashMap<>();

    /**
     * Maps a datastore name to a map from template type (DocumentTemplate.getType) to template; it
     * is also the monitor that every synchronized block here locks on.
     */
    private static Map<String, Map<String, DocumentTemplate>> templates = new HashMap<> ();
    
    
    public static void reload() {
    	
    	synchronized (templates) {
    		
    		// Clearing first means that a datastore whose factory yields nothing ends up with an
    		// empty map, and that datastores added only through addGlobalTemplate are dropped.
    		templates.clear();
    		
    		loadFactories();
    		
    		for (TemplateFactory factory : factories.values()) {
    			reloadFactory( factory );
    		}
    	}
		
	}


    /**
     * Builds a fresh type map and installs it before filling it, replacing any earlier map for
     * that datastore; if two templates share a type, the later one wins.
     */
    private static void reloadFactory( TemplateFactory factory ) {
    	
    	Map<String, DocumentTemplate> templatesForDatastore = new HashMap<> ();
    	
    	templates.put( factory.getDatastore(), templatesForDatastore );

		for (DocumentTemplate template : factory.create()) {
			templatesForDatastore.put( template.getType(), template  );
		}    	
    }


	private static void loadFactories() {
	    
    	for (DatastoreConfiguration config : DatastoreConfigs.all()) {
    		
    		String datastoreName = config.getName();
    		String templateDirectory = config.getTemplateDirectory();
    		File templateDir = null;
    		
    		if (J.notNull( templateDirectory )) {
    			templateDir = new File (Fullname.fullname( templateDirectory ));
    		}
    		
    		// fromClass means a factory is already registered and was not built from a directory;
    		// fromFile means the configured path exists and is a directory. A code factory plus an
    		// existing directory gives a CombinedTemplateFactory of both, a directory alone gives
    		// a new file factory, and a code factory alone is kept.
    		boolean fromClass = factories.containsKey( datastoreName ) && ! factories.get( datastoreName ).isFromFile();
    		boolean fromFile = templateDir != null && templateDir.exists() && templateDir.isDirectory();
    		
    		// When neither holds, the factories entry for this datastore is left as it was.
    		if ( fromClass || fromFile ) {
    			
    			TemplateFactory factory = null;
    			
    			if (fromClass && fromFile ) {
    				
    				TemplateFactory f1 = new TemplateFactory (datastoreName, templateDir);
    				
    				TemplateFactory f2 = factories.get( datastoreName );
    				factory = new CombinedTemplateFactory ( datastoreName, f2, f1 );
    			}
    			else if ( fromFile ) {
    				factory = new TemplateFactory( datastoreName, templateDir );
    			}
    			else {
    				factory = factories.get( datastoreName );
    			}
    			
    			factories.put( config.getName(), factory );
    		}
		}
	}


	/**
	 * Loads the factory's templates at once, so a factory added this way needs no later reload
	 * before its templates become visible.
	 */
	public static void addFactory (TemplateFactory factory) {
		
    	synchronized (templates) {
            factories.put (factory.getDatastore(), factory);
            
            // Dynamically add the factory:
            reloadFactory ( factory );
    	}
    }


    public static DocumentTemplate getTemplate (
        Application cl, String datastoreName, String documentType) {
    	
    	DocumentTemplate template = null;
    	
    	// A null Application skips session templates; a session template of the same type shadows
    	// the global one.
    	if (cl != null) {
	        SessionTemplates ct = SessionTemplates.getInstance (cl);
	        template = ct.getTemplate (datastoreName, documentType);
	        
	        if (template != null) return template;
    	}
    	
    	return getGlobalTemplate (datastoreName, documentType);
    }


    public static DocumentTemplate getGlobalTemplate (String datastoreName, String documentType) {

    	synchronized (templates) {
            Map<String, DocumentTemplate> container = templates.get( datastoreName );
            if (container != null) return container.get( documentType );
		}
  
    	return null;
    }
    
    
    public static void addGlobalTemplate (String datastoreName, DocumentTemplate documentTemplate) {

    	synchronized (templates) {
            Map<String, DocumentTemplate> templateContainer = templates.get( datastoreName );
            if (templateContainer == null) templateContainer = new HashMap<>();
            else templateContainer = new HashMap<> (templateContainer);
    		templateContainer.put( documentTemplate.getType(), documentTemplate );
    		templates.put( datastoreName, templateContainer );
		}
	}


	public static Collection<String> getDatastoreNames () {
    	
    	synchronized (templates) {
			return new ArrayList<> (templates.keySet());
		}
    }



    /**
     * Global templates come first and the Application's session templates follow, so a type
     * present in both appears twice.
     */
    public static Collection<DocumentTemplate> getTemplates (Application cl, String datastoreName) {

        List<DocumentTemplate> l = 
        		new ArrayList<>(getGlobalTemplates( datastoreName ));
        
        SessionTemplates st = SessionTemplates.getInstance (cl);
        
        l.addAll (st.getTemplates (datastoreName));

        return l;
    }


    public static Collection<DocumentTemplate> getGlobalTemplates (String datastoreName) {

		Map<String, DocumentTemplate> templateContainer = null;

		synchronized (templates) {
			templateContainer = templates.get( datastoreName );
		}

		if (templateContainer == null) return Collections.emptyList ();
		else return templateContainer.values();
	}


	public static void removeTemplate (String datastoreName, String documentType) {

		synchronized (templates) {
			Map<String, DocumentTemplate> templateContainer = templates.get( datastoreName );
			if (templateContainer != null) {
				templateContainer = new HashMap<> (templateContainer);
				templateContainer.remove( documentType );
				templates.put( datastoreName, templateContainer );
			}
		}
    }


    public static void addSessionTemplate (Application cl, String datastoreName, DocumentTemplate template) {
		SessionTemplates.getInstance( cl ).addTemplate( datastoreName, template );

		SortedTemplates.getInstance (cl).clear (datastoreName);
    }


    /**
     * Must run before reload, because loadFactories can only combine directory templates with
     * factories already registered here. InfoMarket templates are registered only when the
     * configuration has that module, and clearing factories leaves already loaded templates in
     * place.
     */
    public static void init() {

        factories.clear();

        addFactory (new ActionTemplates());
        addFactory (new AtticTemplates());
        addFactory (new BallotTemplates());
        addFactory (new BlockTemplates());
        addFactory (new EventLogTemplates());
        addFactory (new FlyerTemplates());
        addFactory (new ForumTemplates());
        addFactory (new HistoryTemplates());
        
        if (ConfigDatastore.has ("Module", "InfoMarket")) {
            addFactory (new InfoMarketTemplates ());
        }
        
        addFactory (new LikesTemplates());
        addFactory (new LogTemplates ());
        addFactory (new MailerTemplates ());
        addFactory (new CytetoTemplates ());
        addFactory (new PreferenceTemplates());
        addFactory (new PropertySetTemplates());
        addFactory (new ReportTemplates());
        addFactory (new TicketMasterTemplates());
        addFactory (new WorkflowTemplates());
    }

}
