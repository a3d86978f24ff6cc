package com.cyteto.v20.profiler.memory;

import com.cyteto.v20.profiler.memory.IObjectProfileNode.INodeFilter;

/**
 * Filters for {@link IObjectProfileNode#traverse}.
 */
public class ObjectProfileFilters {


    /**
     * Accepts the nodes whose size is at least the given fraction of the size of their root.
     */
    public static INodeFilter newSizeFractionFilter( final double fraction ) {

        return new INodeFilter() {
            public boolean accept( IObjectProfileNode node ) {
                return node.size() >= fraction * node.root().size();
            }
        };

    }


}
