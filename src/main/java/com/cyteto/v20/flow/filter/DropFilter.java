/*
 * Drops each item for which a condition comes out true, first running an optional actor on it;
 * every other item passes on unchanged. The condition is evaluated against a context built from
 * the application and the item.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

public class DropFilter extends AbstractFilter {

  private Condition condition;
  private Actor actor = null;

  public DropFilter(Target target, Condition condition) {
    this(target,condition,null);
  }

  public DropFilter(Target target, Condition condition, Actor actor) {
    super(target);
    this.condition = condition;
    this.actor = actor;
  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {
    ConditionContext conditionContext = new SimpleContext(context.getApplication(),source,null);
    // Only a True result drops the item; any other result type lets it through.
    if (condition.evaluate(conditionContext,ShowMessage.If.True).getResult() == ConditionResult.Type.True) {
      // The actor runs only on items about to be dropped, before they are discarded.
      if (actor != null)
        actor.act(source, context);
      return null;
    } else
      return source;
  }

  public Condition getCondition() {
    return condition;
  }

}
