/*
 * A Target that also maps a flow item to a flow item, given the flow context.
 */
package com.cyteto.v20.flow;

public interface Filter extends Target {

    FlowItem filter(FlowItem item, FlowContext context );

}
