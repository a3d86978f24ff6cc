/*
 * Compares the context item's type with a fixed type name by exact string equality, giving
 * Undecided when there is no item. It then applies negation and returns a message naming the
 * expected type.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Condition that checks whether the evaluated item is of a certain type.
 */
public class ItemTypeCondition extends AbstractCondition {

    public ItemTypeCondition(
        String name, String itemType, LocalizeableObject description, boolean not ) {

        super( name, description, not );
        this.itemType = itemType;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context,
        boolean not,
        ShowMessage.If showMessageIf ) {

        // Undecided is kept when there is no item. Otherwise the names must match exactly, so any
        // difference in case or spacing gives False.
        ConditionResult.Type result = ConditionResult.Type.Undecided;

        DataItem item = context.getItem();
        if( item != null ) {

            // Because equals is called on the item's type, a null itemType never matches.
            if( item.getType().equals( itemType ) ) {
                result = ConditionResult.Type.True;
            } else {
                result = ConditionResult.Type.False;
            }

        }

        if( not ) {
            result = ConditionResult.negate( result );
        }

        // The wording follows not, so the text states what was required, not what was found.
        return createResult(
            result,
            new LocalizedString(
                "Condition",
                not ? "Item type is not '$0'" : "Item type is '$0'",
                itemType ),
            fixedDescription,
            null,
            showMessageIf );

    }


    private String itemType;

}
