package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

/**
 * This is a dummy filter, that does nothing else
 */
public class NopFilter extends PostFixFilter {

    /**
     * Constructor
     */
    public NopFilter(Target target) {
        super( target );
    }



    /**
     * Still returns a copy of the item, made by PostFixFilter.
     */
    @Override
    protected void postFilter(DataItem result, FlowContext context) {
    }

}
