/*
 * Checks whether a query, run with the current item as its context, returns any documents. The
 * query is bound to the item, executed through the application, and unbound again. A non-empty
 * result gives True and an empty one gives False, with the configured negate flag able to invert
 * it.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * True if a query using the current item as context would have a result.
 */
public class QueryHasResultCondition extends AbstractCondition {

  /**
   * Shared by every evaluation of this condition; its context is set and cleared around each run.
   */
  private Query query;

  public QueryHasResultCondition( String name, Query query,
      LocalizeableObject description, boolean negate ) {
    super( name, description, negate );
    this.query = query;
  }

  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {
    DataItem item = context.getItem();

    // The query reads the item as its context, so it must be bound before perform is called.
    query.setContext( item );
    CollectionDocument queryResult = context.getApplication().perform( query );
    // Unbinding keeps the query from holding on to this item until the next evaluation.
    query.setContext( null );

    // Any count above zero means True, for example 1 or 250 documents; 0 means False.
    ConditionResult.Type result = queryResult.getDocumentCount() > 0 ? ConditionResult.Type.True
        : ConditionResult.Type.False;

    if ( negate ) {
      result = ConditionResult.negate( result );
    }

    // The message text follows the effective negate flag, so a negated condition reads "has no
    // result".
    return createResult(
        result,
        new LocalizedString( "Condition",
            negate ? "Query '$0' has no result" : "Query '$0' has a result",
            query ), fixedDescription, null, showMessageIf );
  }

}
