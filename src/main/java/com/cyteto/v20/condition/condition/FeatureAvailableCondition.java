/*
 * Tests whether the application in the evaluation context offers a named feature, and also counts
 * a module of the same name as a match. The outcome is False unless one is found, and it is
 * inverted when not is set. It comes back with a message that names the feature.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class FeatureAvailableCondition extends AbstractCondition {

    private String featureName;

    public FeatureAvailableCondition(
        String name,
        String featureName,
        LocalizeableObject description,
        boolean not ) {

        super( name, description, not );
        this.featureName = featureName;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        // Starting at False means a name that is neither a feature nor a module gives False (True
        // after negation), never Undecided.
        ConditionResult.Type result = ConditionResult.Type.False;

        if( context.getApplication().hasFeature( featureName ) ) {
            result = ConditionResult.Type.True;
        } else if( context.getApplication().hasModule( featureName ) ) {
            result = ConditionResult.Type.True;
        }

        // When negated, the result is flipped and the wording switches to "not available". The
        // early return skips building the positive message.
        if( not ) {
            result = ConditionResult.negate( result );
            return createResult(
                result,
                new LocalizedString( "Condition", "Feature '$0' is not available", featureName ),
                fixedDescription,
                null,
                showMessageIf );
        }

        return createResult(
            result,
            new LocalizedString( "Condition", "Feature '$0' is available", featureName ),
            fixedDescription,
            null,
            showMessageIf );

    }


}
