/*
 * Supplies the document templates for one named datastore. A factory built with a directory reads
 * every XML file listed there into a DocumentBasedTemplate each time create is called. A factory
 * built with only a name has no directory, so this class's create returns an empty collection for
 * it. iterator, size and remove don't use the factory's own templates; they go through the static
 * Templates registry under the same datastore name.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provides Document Templates
 */
public class TemplateFactory {
	
    protected String datastoreName;
    private File templateDirectory;
	/**
	 * Read by Templates.loadFactories to tell a directory-based factory from one registered in
	 * code, which it may then combine with a directory.
	 */
	private boolean isFromFile;
    
    
    public TemplateFactory (String datastoreName) {
        this.isFromFile = false;
    	this.datastoreName = datastoreName;
    }


	public TemplateFactory(String key, File templateDir) {
    	this (key);
    	this.templateDirectory = templateDir;
    	this.isFromFile = true;
	}
	
	
    public void remove (String documentType) {
       Templates.removeTemplate (datastoreName, documentType);
    }

    
    @Override
    public String toString() {
    	return "Templates for " + datastoreName;
    }


    public Iterator<DocumentTemplate> iterator (Application context) {
        return Templates.getTemplates (context, datastoreName).iterator();
    }


    public int size (Application context) {
        return Templates.getTemplates (context, datastoreName).size();
    }


    public String getDatastore() {
        return datastoreName;
    }


    public Collection<DocumentTemplate> create() {

    	Collection<DocumentTemplate> templates = new ArrayList<> ();
    	
    	if (templateDirectory != null) {
    		
    		if (! templateDirectory.exists()) {
				BsmLogger.logger.fatal ("Template directory for datastore " + datastoreName + " does not exist: " + templateDirectory);
    		}
    		else {
        		for (File file : SaxXMLDatabase.listFiles (templateDirectory, new Query ())) {
    				// A file that fails to load is logged and skipped, so the remaining templates
    				// in the directory still load.
    				try {
        				Document d = XmlReader.read (file, "0");
        				// For example, the template documents for datastore Main are tagged with
        				// the datastore Main Templates.
        				d.setDatastore (datastoreName + " Templates");
        				DocumentTemplate t = new DocumentBasedTemplate (d, datastoreName, true);
        				templates.add (t);
    				}
    				catch (Exception e) {
    					BsmLogger.log ("Error loading template " + file, e);
    				}
    			}
    		}
    	}
    	
    	return templates;
	}


	public boolean isFromFile () {
		return isFromFile;
	}
}
