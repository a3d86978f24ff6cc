/*
 * Callback that receives a data item together with the flow context it runs in.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.document.DataItem;

public interface Actor {

    void act( DataItem item, FlowContext context );

}
