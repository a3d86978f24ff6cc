/*
 * Wraps another condition and inverts its outcome. The wrapped condition gets the inverted
 * show-message setting. Undecided passes through unchanged, True and False swap, and setting not
 * swaps them back. Unless not is set, the wrapped description is prefixed with a "not applicable"
 * heading; the wrapped per-field messages are passed on as they are.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Map;

public class NegateCondition extends AbstractCondition {

    /**
     * Negate the given condition when evaluating this condition
     *
     * @param name Name of this condition
     * @param condition The condition that is checked
     * @param message Description of this condition
     * @param not If true, negate the result again
     */
    public NegateCondition( String name, Condition condition, LocalizeableObject message, boolean not ) {

        super( name, message, not );
        this.originalCondition = condition;

    }


    @Override
    protected EvaluationResult evaluateImpl( ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        // The show-message setting is inverted because each outcome of the inner condition becomes
        // the opposite outcome here.
        EvaluationResult evaluate = originalCondition.evaluate( context, ShowMessage.negate( showMessageIf ) );
        ConditionResult.Type result = evaluate.getResult();

        // Undecided is left alone, so an unknown inner result stays unknown.
        if( result != ConditionResult.Type.Undecided ) {
            if( result == ConditionResult.Type.True ) {
                result = ConditionResult.Type.False;
            } else {
                result = ConditionResult.Type.True;
            }
        }

        if( not ) {
            result = ConditionResult.negate( result );
        }

        LocalizeableObject genericDescription = evaluate.getDescription();
        if( genericDescription != null ) {
            // With not set, the two inversions cancel, so the inner description is used without
            // the heading.
            if( !not ) {
                LocalizeableChain negatedDescription = new LocalizedString( "Condition", "Following condition is not applicable:" );
                negatedDescription.append( evaluate.getDescription() );
                genericDescription = negatedDescription;
            }
        }

        Map<String,LocalizeableObject> fieldsInvolved = evaluate.getFieldsInvolved();

        return createResult( result, genericDescription, fixedDescription, fieldsInvolved, showMessageIf );

    }


    public Condition getOriginalCondition() {
        return originalCondition;
    }


    public String toString() {
        return "NOT " + originalCondition;
    }


    private Condition originalCondition;

}
