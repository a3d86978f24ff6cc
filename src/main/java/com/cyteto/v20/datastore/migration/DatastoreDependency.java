/*
 * Decides whether one SQL datastore depends on another by comparing their global templates with
 * TemplateDependency. Two datastores with the same name never depend on each other. Otherwise the
 * first depends on the master as soon as any pair of their templates is found linked, and the
 * check stops at that first hit.
 */
package com.cyteto.v20.datastore.migration;

import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.collections.Dependency;

public class DatastoreDependency
        implements Dependency<SQLDatastore> {


    @Override
    public boolean depends ( SQLDatastore item, SQLDatastore master ) {

        if ( item.getName().equals(master.getName()) ) {
            return false;
        }

        // One TemplateDependency is reused for every template pair, because it holds no state
        // between calls.
        TemplateDependency templateDependency = new TemplateDependency();

        for ( DocumentTemplate template : Templates.getGlobalTemplates(item.getName()) ) {

            for ( DocumentTemplate masterTemplate : Templates.getGlobalTemplates(master.getName()) ) {

                if ( templateDependency.depends(template, masterTemplate) ) {
                    return true;
                }
            }
        }

        return false;
        
    }

    
}
