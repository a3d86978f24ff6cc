package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * Subclasses of this one perform an action on the data,
 * that does not manipulate the source data.
 * The resulting data item is slightly changed in any way,
 * while the source data item remains untouched!
 */
public abstract class PostFixFilter extends AbstractFilter {

    public PostFixFilter(Target target) {
        super( target );
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {
        // Subclasses change only the copy, so the source item is never touched by postFilter.
        FlowItem result = source.duplicateFlowItem();
        postFilter( result, context );
        return result;
    }



    protected abstract void postFilter(DataItem result, FlowContext context);

}
