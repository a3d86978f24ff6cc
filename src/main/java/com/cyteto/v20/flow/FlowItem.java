package com.cyteto.v20.flow;

import com.cyteto.v20.document.DataItem;

/**
 * A data item moving through a flow, which can be duplicated for branching.
 */
public interface FlowItem extends DataItem {

    /**
     * Return the source item for this duplicate or self.
     *
     * @return The source item.
     */
    DataItem getSourceItem();

    /**
     * Make a duplicate of this flow item.
     *
     * @return Duplicate of this flow item.
     */
    FlowItem duplicateFlowItem();

}
