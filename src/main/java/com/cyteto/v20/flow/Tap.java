package com.cyteto.v20.flow;

import com.cyteto.v20.flow.constants.ProcessingStatus;

import java.util.Collection;

/**
 * Tap taps a data source and reproduces the data in a continuous stream of items.
 */
public interface Tap {

    void open( FlowContext context );

    /**
     * Targets this tap pushes items to.
     */
    Collection<Target> getTargets();
    void link( Target target );

    /**
     * Callback after a target finishes an item, reporting its status.
     */
    void itemProcessed( ProcessingStatus status, FlowContext context, FlowItem item );

}
