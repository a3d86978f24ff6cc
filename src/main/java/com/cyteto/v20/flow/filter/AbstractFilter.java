/*
 * Base for flow filters that take an item, transform or test it, and pass the result to a single
 * next target. push runs the subclass's filter and forwards only a non-null result, so returning
 * null drops the item. flush goes straight through to the target, and link swaps in a different
 * successor.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.flow.Filter;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractFilter implements Filter {

  private Target target;


  public AbstractFilter(Target target) {
    this.target = target;
  }

  public void push(FlowItem item, FlowContext context) {
    FlowItem result = filter(item,context);
    // A null result ends the item here, and with no target set a non-null result is also dropped.
    if (result != null && target != null)
      target.push(result, context);
  }

  public abstract FlowItem filter(FlowItem item, FlowContext context) ;

  @Override
  public void flush (FlowContext context) {
    target.flush(context);
  }

  @Override
  public Collection<Target> getNextTargets() {
    // Always a list of exactly one element, which holds null if no target has been set.
    return Collections.singletonList(target);
  }

  public void link(Target successor) {
    this.target = successor;
  }

}
