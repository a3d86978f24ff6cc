/*
 * Runs an actor on each item for its side effects and then passes the same item on unchanged.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

public class ActorFilter extends AbstractFilter {

  private Actor actor;

  public ActorFilter(Target target, Actor actor) {
    super(target);
    this.actor = actor;
  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {
    actor.act(source, context);
    // Returns the same object the actor received, so any change the actor made to it travels
    // downstream.
    return source;
  }

}
