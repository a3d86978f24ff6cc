/*
 * A condition whose outcome never depends on the context. Evaluation yields False, or True when
 * the not flag is set, each with a fixed message and no per-field messages.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class FalseCondition extends AbstractCondition {

    /**
     * The no-argument form names the condition "False" and sets no description and no negation.
     */
    public FalseCondition() {
        super( "False", null, false );
    }


    public FalseCondition( String name, LocalizeableObject description, boolean not ) {
        super( name, description, not );
    }


    public String toString() {
        return "FALSE";
    }


    @Override
    protected EvaluationResult evaluateImpl( ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        // The not flag picks True with the "Always applicable" text directly, instead of passing
        // the False result through ConditionResult.negate.
        if( not ) {
            return createResult(
                ConditionResult.Type.True,
                new LocalizedString( "Condition", "Always applicable" ),
                fixedDescription,
                null,
                showMessageIf );
        } else {
            return createResult(
                ConditionResult.Type.False,
                new LocalizedString( "Condition", "Never applicable" ),
                fixedDescription,
                null,
                showMessageIf );
        }

    }

}
