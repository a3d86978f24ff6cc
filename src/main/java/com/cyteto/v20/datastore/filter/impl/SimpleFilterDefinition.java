/*
 * Holds an ordered list of filter components for one document type. createExecution passes this
 * definition to a new FilterExecutionImpl, which builds its query over getDocumentType.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.FilterExecution;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterDefinition implements FilterDefinition {  
    
    private List<FilterComponent> components = new ArrayList<FilterComponent>();
    private String documentType;
    
    public SimpleFilterDefinition( String documentType ) {
        this.documentType = documentType; 
    }

    @Override
    public List<FilterComponent> getComponents() {
        // Returns the list held by this definition itself, so changes made through it change the
        // definition.
        return components;
    }

    /**
     * Keeps the order of addition and does not check for duplicates.
     */
    public void add( FilterComponent component ) {
        components.add( component );
    }

    @Override
    public FilterExecution createExecution( Application application ) {
        return new FilterExecutionImpl( application, this );
    }

    @Override
    public String getDocumentType() {
        return documentType;
    }

}
