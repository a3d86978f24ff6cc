/*
 * Base for outlets: subclasses implement only push. flush does nothing, getNextTargets returns
 * null, and link ignores its successor.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Outlet;
import com.cyteto.v20.flow.Target;

import java.util.Collection;

public abstract class AbstractOutlet implements Outlet {

    @Override
    public abstract void push(FlowItem item, FlowContext ctx);


    @Override
    public void flush( FlowContext ctx ) {
        // do nothing here
    }

    @Override
    public Collection<Target> getNextTargets() {
        // Returns null rather than an empty collection, so callers must handle null.
        return null;
    }

    @Override
    public void link( Target successor ) {
    }

}
