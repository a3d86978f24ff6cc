/*
 * Flow target that discards everything: pushed items and flushes have no effect, it reports no
 * next targets, and link ignores the given successor.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.util.Collection;
import java.util.Collections;

/**
 * A target that ignores all items.
 *
 */
public class NullTarget implements Target {


  /**
   * Shared instance; the class holds no state of its own.
   */
  public static NullTarget NULL_TARGET = new NullTarget();


  @Override
  public void push( FlowItem item, FlowContext context ) { }

  @Override
  public void flush( FlowContext context ) { }

  @Override
  public Collection<Target> getNextTargets() {
    return Collections.emptyList();
  }

  @Override
  public void link( Target successor ) { }


}
