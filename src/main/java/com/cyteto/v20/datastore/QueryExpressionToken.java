package com.cyteto.v20.datastore;

/**
 * Token appearing in a query expression. Can either be a query expression
 * or an operator denoted by one of the constants defined below.
 * 
 */
public class QueryExpressionToken {

  public static final byte OPEN = 1;
  public static final byte CLOSE = 2;
  public static final byte NOT = 3;

  public static final byte AND = 4;
  public static final byte OR = 5;
  public static final byte EXPRESSION = 6;

  /**
   * The type holds one of the constants above. The queryExpression is only set when the type is
   * EXPRESSION.
   */
  public byte type;
  public QueryExpression queryExpression;

  /**
   * @param type
   */
  public QueryExpressionToken(
      byte type
  ) {

    this.type = type;

  }

  /**
   * @param queryExpression
   */
  public QueryExpressionToken(
      QueryExpression queryExpression
  ) {

    this.queryExpression = queryExpression;
    // The expression constructor always sets the type to EXPRESSION.
    this.type = EXPRESSION;

  }

}
