/*
 * A DatastoreContainer that adds no behaviour of its own; both constructors forward to the
 * superclass, and the shorter one passes null for the application.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreFactory;

/**
 * Simple implementation of a datastore container.
 */
public class SimpleDatastoreContainer
extends DatastoreContainer {



    private static final long serialVersionUID = 1L;



    public SimpleDatastoreContainer( DatastoreFactory datastoreFactory ){
        // Builds the container with no application attached.
        super( null, datastoreFactory );
    }




    public SimpleDatastoreContainer( Application application, DatastoreFactory datastoreFactory ){
        super( application, datastoreFactory );
    }



}
