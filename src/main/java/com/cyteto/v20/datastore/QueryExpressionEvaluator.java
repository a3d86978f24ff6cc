package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DataItem;

/**
 * Evaluates several operations on document fields of a specific type
 * as used in queries.
 *
 */
public interface QueryExpressionEvaluator {

  /**
   * Evaluates the field-value.
   */
  public boolean evaluate(
      DataItem item,
      QueryExpression queryExpression,
      EvaluationContext c
    );

}
