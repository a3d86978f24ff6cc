/*
 * Reports whether the current item is a Document in its NEW state. A missing item or a
 * non-document item yields Undecided. Otherwise the item's state gives True or False, which the
 * negate flag can invert before the result and message are built.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class UnsavedDocumentCondition extends AbstractCondition {

  public UnsavedDocumentCondition( String name,
      LocalizeableObject description, boolean negate ) {
    super( name, description, negate );
  }

  public String toString() {
    return "UNSAVED";
  }

  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {

    // Undecided stays the result when the context has no item.
    ConditionResult.Type result = ConditionResult.Type.Undecided;

    DataItem currentItem = context.getItem();
    if ( currentItem != null ) {
      // Items that are not documents carry no saved state to check, so the result remains
      // Undecided.
      if ( !( currentItem instanceof Document ) ) {
        result = ConditionResult.Type.Undecided;
      } else {
        // State 0 marks a document that has not been saved yet
        result = ( (Document) currentItem ).getState() == Document.NEW ? ConditionResult.Type.True
            : ConditionResult.Type.False;
      }
    }

    // The inversion also runs on an Undecided result; what it yields comes from
    // ConditionResult.negate.
    if ( negate ) {
      result = ConditionResult.negate( result );
    }

    // The message reads "Document saved" when negated, matching the inverted test.
    return createResult(
        result,
        new LocalizedString( "Condition", negate ? "Document saved"
            : "Document unsaved" ), fixedDescription, null, showMessageIf );
  }

}
