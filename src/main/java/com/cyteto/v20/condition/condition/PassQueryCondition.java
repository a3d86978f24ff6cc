/*
 * Runs a datastore query against the context item, using an evaluation context built from the
 * application, and turns its yes or no answer into True or False. Without an item, the result
 * stays Undecided. Negation is applied afterwards, and the message names the query with wording
 * that matches the not flag.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.EvaluationContext;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class PassQueryCondition extends AbstractCondition {

    public PassQueryCondition(
        String name, Query query, LocalizeableObject description, boolean not ) {

        super( name, description, not );
        this.query = query;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        ConditionResult.Type result = ConditionResult.Type.Undecided;
        DataItem item = context.getItem();

        if( item != null ) {
            // A new EvaluationContext is built from the context's application on every evaluation.
            if( query.evaluate(
                item,
                new EvaluationContext( context.getApplication() ) ) ) {
                result = ConditionResult.Type.True;
            } else {
                result = ConditionResult.Type.False;
            }
        }

        if( not ) {
            result = ConditionResult.negate( result );
        }

        // The query object itself fills $0, so the text shows whatever its string form is.
        return createResult(
            result,
            new LocalizedString(
                "Condition",
                not ?
                "Current document does not fulfill the query '$0'" :
                "Current document fulfills the query '$0'",
                query ),
            fixedDescription,
            null,
            showMessageIf );

    }


    private Query query;

}
