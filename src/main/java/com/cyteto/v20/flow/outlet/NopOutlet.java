/*
 * Outlet whose push discards each item.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;

public class NopOutlet extends AbstractOutlet {

    @Override
    public void push( FlowItem item, FlowContext ctx ) {
    }

}
