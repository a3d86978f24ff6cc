/*
 * Collects every pushed item in a list that callers can read by index.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes incoming items into memory.
 */
public class MemoryOutlet extends AbstractOutlet {

    /**
     * Grows with each push and is never cleared.
     */
    private List<FlowItem> items = new ArrayList<>();

    @Override
    public void push( FlowItem item, FlowContext ctx ) {
        items.add( item );
    }

    public int size() {
        return items.size();
    }

    public DataItem get( int i ) {
        // Throws IndexOutOfBoundsException for i outside 0 to size()-1.
        return items.get( i );
    }

}
