/*
 * Configures the XML datastore that holds the block definitions, under the name
 * BlockTemplates.DATASTORE_NAME and the path data/blocks. All settings are made in the
 * constructor. The lifecycle methods from Startable and OrderedReloadable do nothing, apart from
 * reporting a fixed order value.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

import org.picocontainer.Startable;

/**
 * The configuration plugin for the datastore containing the formatting blocks.
 */
public class BlocksDatastoreConfiguration
        extends SnapshotDatastoreConfiguration
        implements ServerComponent, Startable, OrderedReloadable {


    private static final long serialVersionUID = 1L;


    public BlocksDatastoreConfiguration () {

        setType ( DatastoreType.XML );
        setName ( BlockTemplates.DATASTORE_NAME );
        setPath ( "data/blocks" );
        // The cache is off and compound documents are not supported for this store.
        setUseCache ( false );
        setSupportCompoundDocuments ( false );
        setSupportCheckStructure ( true );
        setInitClient ( true );

    }


    /**
     * Reload, start and stop are empty because no state is built outside the constructor.
     */
    @Override
    public void reload () {
    }


    @Override
    public int getOrder () {
        // A fixed value that places this component among the other OrderedReloadable components.
        return 3000;
    }


    @Override
    public void start () {
    }


    @Override
    public void stop () {
    }


}
