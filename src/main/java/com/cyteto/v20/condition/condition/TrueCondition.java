/*
 * Gives a condition that is True, or False when negated, whatever the context, and marks its
 * result with the Runtime lifetime.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class TrueCondition extends AbstractCondition {

  /**
   * Named "True", with no description and no negation. ConditionFactory uses it to stand in for an
   * inactive or missing negated condition.
   */
  public TrueCondition() {
    super( "True", null, false );
  }

  public TrueCondition( String name, LocalizeableObject description,
      boolean negate ) {
    super( name, description, negate );
  }

  /**
   * The context is ignored. Lifetime.Runtime is passed because the outcome never changes.
   */
  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {

    if ( negate ) {
      return createResult( ConditionResult.Type.False, new LocalizedString(
          "Condition", "Never applicable" ), fixedDescription, null,
          showMessageIf, Lifetime.Runtime );
    } else {
      return createResult( ConditionResult.Type.True, new LocalizedString(
          "Condition", "Always applicable" ), fixedDescription, null,
          showMessageIf, Lifetime.Runtime );
    }
  }

  /**
   * Returns a fixed label instead of the condition's configured name.
   */
  public String toString() {
    return "TRUE";
  }

}
