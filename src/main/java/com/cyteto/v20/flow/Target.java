/*
 * A stage that items are pushed into, with a flush call and links to following targets.
 */
package com.cyteto.v20.flow;

import java.util.Collection;

public interface Target {

    void push( FlowItem item, FlowContext context );

    void flush( FlowContext context );

    Collection<Target> getNextTargets();
    void link( Target target );

}
