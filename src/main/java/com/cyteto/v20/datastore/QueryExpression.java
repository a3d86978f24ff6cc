package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a query expression, not a query itself!
 * <p>
 * A query expression is either
 * <ul><li>A simple expression: A field followed by an operator and a value.</li>
 * <p>
 * 	   E.g.: Fieldname LIKE "abc*" 
 * 
 *   <li>Or a compound expression: Simple expressions chained together by
 *   boolean operatos OR and AND (optionally negated).</li>
 *   <p>
 *   E.g.: Fieldname = "abc*" AND Otherfield = 234
 *   </ul>
 */
public class QueryExpression
  implements Querying,
             Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The field used for comparison. Used if {@link #isSimpleExpression} is true,
   * otherwise {@link #subExpressions} contains the sub expressions.
   * <p>
   * Field names are stored in the format <code>
   * &lt;document template name&gt;.&lt;field name&gt;</code>
   * <p>
   * If null, <b>any field</b> can match the expression.
   */
  private String field;
  
  
  private String field2;


  /**
   * A list containing the sub-expressions of a compound expression.
   */
  public List<QueryExpression> subExpressions = new ArrayList<QueryExpression>();


  /**
   * The operator used for comparison.
   * 
   * @see Comparator
   */
  public byte operator;


  /**
   * Whether this is a simple expression or a compound expression.
   * <p>
   * Simple expressions are <code>Field Operator Datatype Value</code>
   * <p>
   * Compound expressions are simply multiple simple expressions chained together.
   */
  public boolean isSimpleExpression;


  /**
   * Specifies whether simple expressions included in a compund expression
   * are chained together as an AND or OR expression.
   */
  public boolean and = true;


  /**
   * Specifies whether the result of the test for the current query should be
   * negated.
   * 
   * @see #and
   */
  public boolean negate = false;


  /**
   * The value to be compared with.
   * <p>
   * The type of the value is not checked to be compatible with the documents
   * field type. It is expected to be of the same type or convertable (eg. int
   * and long) in order to work correctly.
   */
  private Value value;

  /**
   * Allows {@link #setContext(DataItem)} to restore the original / initial value
   * of the {@link #value} field, which makes setContext() idempotent
   */
  private Value valueContextFree;


  /**
   * Create a QueryExpression by cloning the given query expression
   * 
   * @param clonedQueryExpression The original QueryExpression
   */
  public QueryExpression( QueryExpression clonedQueryExpression ) {

    // Copies every field except manualBrackets, so a copy made by negate() or add() always starts
    // with manualBrackets false. Value and valueContextFree are copied through Value.create, so a
    // later setContext or setUserInputs on the copy does not change them in the original.
    this.isSimpleExpression = clonedQueryExpression.isSimpleExpression;
    this.field = clonedQueryExpression.field;
    this.field2 = clonedQueryExpression.field2;
    this.operator = clonedQueryExpression.operator;
    if( clonedQueryExpression.value != null ) {
      this.value = Value.create( clonedQueryExpression.value );
    }
    if( clonedQueryExpression.valueContextFree != null ) {
      this.valueContextFree = Value.create( clonedQueryExpression.valueContextFree );
    }

    for( int i = 0; clonedQueryExpression.subExpressions != null
                    && i < clonedQueryExpression.subExpressions
                        .size(); i++ ) {
      // Sub-expressions are copied recursively, so the new tree shares no QueryExpression node
      // with the source tree.
      this.subExpressions.add( new QueryExpression( clonedQueryExpression
          .subExpressions.get( i ) ) );
    }
    this.and = clonedQueryExpression.and;
    this.negate = clonedQueryExpression.negate;
    // The expression operator and its operand are shared by reference, not copied.
    this.wildcard = clonedQueryExpression.wildcard;
    this.expressionOperand = clonedQueryExpression.expressionOperand;
    this.expressionOperator = clonedQueryExpression.expressionOperator;
  }
  
  
  /**
   * Creates a simple expression
   */
  public QueryExpression( String field,
                          byte operator,
                          Value value ) {

    this.field = field;
    this.operator = operator;
    // The value is stored through unlink(), and a null value throws here. Use the String overload
    // when there may be no value.
    this.value = value.unlink();
    this.isSimpleExpression = true;
  }


  public QueryExpression( String field, Comparator.Type operator, Value sValue ) {

    this.field = field;
    this.operator = Comparator.toByte( operator );
    this.value = sValue.unlink();
    isSimpleExpression = true;
  }
  
  /**
   * @param cmpop defines how the 2 values are compared
   * @param field1 the first field
   * @param field2 the second field
   */
  public QueryExpression( Comparator.Type cmpop, String field1, String field2 ) {
    
    // This is a field-to-field comparison: value stays null, so toString and toIdql print field2
    // instead of a value.
    this.operator = Comparator.toByte( cmpop );
    this.field = field1;
    this.field2 = field2;
    isSimpleExpression = true;
  }
  

  public QueryExpression( byte cmpop, String field1, String field2 ) {
    
    this.operator = cmpop;
    this.field = field1;
    this.field2 = field2;
    isSimpleExpression = true;
  }
  

  public QueryExpression( byte cmpop,
                          String field1,
                          String field2,
                          boolean negate ) {
    
    this.operator = cmpop;
    this.field = field1;
    this.field2 = field2;    
    isSimpleExpression = true;
    this.negate = negate;
  }


  /**
   * Creates a simple expression
   *
   *
   * @param field    A <code>java.lang.String</code> value
   *
   * @param operator   A <code>byte</code> value
   *
   * @param string A <code>java.lang.String</code> value
   */
  public QueryExpression( String field,
                          byte operator,
                          String string ) {

    this.field = field;
    this.operator = operator;
    // The string is typed by createMostLikely, so for example "234" may be stored as a number
    // rather than as text.
    this.value = Value.createMostLikely( string );
    this.isSimpleExpression = true;
  }


  /**
   * Creates a simple expression that might be negated
   * e.g. "abc NOT LIKE def"
   * 
   * @param field    A <code>java.lang.String</code> value
   * @param operator   A <code>byte</code> value
   * @param value A <code>Value</code> value
   * @param negate whether the expression is negated
   */
  public QueryExpression( String field,
                              byte operator,
                              Value value,
                              boolean negate ) {

    this.field = field;
    this.operator = operator;
    this.value = value.unlink();
    this.negate = negate;
    this.isSimpleExpression = true;
  }


  /**
   * Creates a simple expression that might be negated
   * e.g. "abc NOT LIKE def"
   *
   * @param field    A <code>java.lang.String</code> value
   * @param operator   A <code>byte</code> value
   * @param string A <code>java.lang.String</code> value
   * @param negate whether the expression is negated
   */
  public QueryExpression( String field,
                          byte operator,
                          String string,
                          boolean negate ) {

    this.field = field;
    this.operator = operator;
    this.value = Value.createMostLikely( string );
    this.negate = negate;
    this.isSimpleExpression = true;
  }


  /**
   * Creates a compound expression.
   *
   * @param and <code>true</code> for AND to chain the sub expressions, <code>
   *          false</code> for OR.
   *
   * @param subExpressions    The sub-expressions chained with <code>and</code>. Must hold
   *          at least one element.
   */
  public QueryExpression( boolean and,
                          QueryExpression[] subExpressions ) {

    // A null array throws NullPointerException here before the length check. Null elements pass
    // the check and are then dropped by add, so an array holding only nulls still builds a
    // compound with no children.
    if( subExpressions.length < 1 ) {
      throw new RuntimeException( "Compund query expressions must have 1 or more "
                                  + "sub expressions." );
    }

    this.and = and;
    this.isSimpleExpression = false;
    add( subExpressions );
  }
  
  
  public QueryExpression( boolean and, Collection<QueryExpression> subExpressions ) {
    
    // Unlike the array variant, add(Iterable) keeps null elements, and a null element makes
    // evaluate, flatten and toString throw later.
    if( subExpressions.isEmpty() ) {
      throw new RuntimeException( "Compund query expressions must have 1 or more "
                                  + "sub expressions." );
    }

    this.and = and;
    this.isSimpleExpression = false;
    add( subExpressions );
  }
  
  
  private void add( QueryExpression[] subExpressions ) {
    
    // This null check is never reached from the constructors, because they read
    // subExpressions.length first.
    if( subExpressions == null ) {
      return;
    }
    
    for( QueryExpression subExpression : subExpressions ) {
      if( subExpression != null ) {
        this.subExpressions.add( subExpression );
      }
    }
  }
  

  private void add( Iterable<QueryExpression> subExpressions ) {
    
    if( subExpressions == null ) {
      return;
    }
    
    for( QueryExpression subExpression : subExpressions ) {
      this.subExpressions.add( subExpression );
    }
  }

  
  /**
   * Creates a compound but possibly negated expression.
   *
   * @param and <code>true</code> for AND to chain the sub expressions, <code>
   *          false</code> for OR.
   *
   * @param subExpressions    The sub-expressions chained with <code>and</code>. Must hold
   *          at least one element.
   * @param notAll specifies whether this entire expression should be negated
   */
  public QueryExpression( boolean and,
                          QueryExpression[] subExpressions,
                          boolean notAll ) {

    if( subExpressions.length < 1 ) {
      // The message matches the other compound constructors, but the exception type here is
      // NullPointerException.
      throw new NullPointerException( "Compund query expressions must have 1 or more "
                                      + "sub expressions." );
    }

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpressions );
  }

  
  
  
  
  /**
   * Creates a compound expression.
   *
   * @param and <code>true</code> for AND to chain the sub expressions, <code>
   *          false</code> for OR.
   *
   * @param subExpression1 the first sub-expression
   * @param subExpression2 the second sub-expression
   */
  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2 ) {

    // Null arguments are ignored by add(QueryExpression), so a compound built this way can have
    // fewer children than parameters, or none at all.
    this.and = and;
    this.isSimpleExpression = false;
    // isSimpleExpression is already false at this point, so add() appends directly and does not
    // wrap this node.
    add( subExpression1 );  
    add( subExpression2 );
  }
  
    
  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
  }


  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          QueryExpression subExpression3, boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
    add( subExpression3 );
  }
  

  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          QueryExpression subExpression3,
                          QueryExpression subExpression4, boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
    add( subExpression3 );
    add( subExpression4 );
  }
  

  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          QueryExpression subExpression3,
                          QueryExpression subExpression4,
                          QueryExpression subExpression5, boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
    add( subExpression3 );
    add( subExpression4 );
    add( subExpression5 );
  }
  

  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          QueryExpression subExpression3,
                          QueryExpression subExpression4,
                          QueryExpression subExpression5,
                          QueryExpression subExpression6, boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
    add( subExpression3 );
    add( subExpression4 );
    add( subExpression5 );
    add( subExpression6 );
  }
  

  public QueryExpression( boolean and,
                          QueryExpression subExpression1,
                          QueryExpression subExpression2,
                          QueryExpression subExpression3,
                          QueryExpression subExpression4,
                          QueryExpression subExpression5,
                          QueryExpression subExpression6,
                          QueryExpression subExpression7, boolean notAll ) {

    this.and = and;
    this.negate = notAll;
    this.isSimpleExpression = false;
    add( subExpression1 );  
    add( subExpression2 );
    add( subExpression3 );
    add( subExpression4 );
    add( subExpression5 );
    add( subExpression6 );
    add( subExpression7 );
  }
  

  /**
   * Constructs an instance from the given document containing a query
   * expression definition.
   * 
   * @param definitionDocument the document containing the query expression -
   *   definition
   * @throws DatastoreException if an error occurs
   * @throws AccessException if an error occurs
   */
  public QueryExpression( Document definitionDocument )
                          throws DatastoreException,
                                 AccessException {

    load( definitionDocument );
  }
  


  /**
   * Loads this query expression from the given document.
   * 
   * @param definitionDocument the document containing the definition of this
   *   instance.
   * @throws DatastoreException on any read-problems
   * @throws AccessException when the user does not have enough rights to load
   * documents referenced
   */
  public void load( Document definitionDocument )
                    throws DatastoreException,
                           AccessException {
    
    // And and Negate keep their field defaults (true and false) when the document lacks them.
    if( definitionDocument.hasValue( "And" ) ) {
      this.and = definitionDocument.getValue( "And" ).booleanValue();
    }
    if( definitionDocument.hasValue( "Negate" ) ) {
      this.negate = definitionDocument.getValue( "Negate" ).booleanValue();
    }

    // A non-empty SubExpressions collection makes this a compound expression. Each entry must be a
    // document link, and each linked document is loaded and parsed recursively.
    if( definitionDocument.hasValue( "SubExpressions" ) &&
        !definitionDocument.getValue( "SubExpressions" ).isNull() &&
        definitionDocument.getValue( "SubExpressions" ).collectionValue().size() > 0 ) {
      isSimpleExpression = false;
      ValueList subExpressionCollection = definitionDocument
        .getValue( "SubExpressions" ).collectionValue();
      for( int i = 0; i < subExpressionCollection.size(); i++ ) {
        Document subExpressionDocument = definitionDocument
          .getApplication().getDocument( subExpressionCollection.get( i )
            .documentLinkValue() );
        // add() here appends directly, because isSimpleExpression was set to false above.
        add( new QueryExpression( subExpressionDocument ) );
      }
    } else { // single expression?
      isSimpleExpression = true;
      // Operator 10 is the link form. Fieldname holds the linking field, and Value holds the
      // target document type, which is stored in field2 and never parsed as a value.
      if( definitionDocument.getValue( "Operator" ) != null &&
          definitionDocument.intValue( "Operator" ) == Value.LINKS_TO ) {
        // definitionDocument.getValue( "Fieldname" ) is here really the fieldname
        this.field = definitionDocument.stringValue( "Fieldname" );
        this.operator = Value.LINKS_TO;
        
        field2 = definitionDocument.stringValue( "Value" );
        
      } else {
  
        // With no ValueType, the type is guessed from the string, as in the String constructors.
        if( definitionDocument.getValue( "ValueType" ) == null ) {
          this.field = definitionDocument.getValue( "Fieldname" ).stringValue();
          this.operator = (byte) definitionDocument.getValue( "Operator" )
            .intValue();
          this.value = Value.createMostLikely( definitionDocument.getValue( "Value" )
            .stringValue() );
        } else {
          // With an explicit ValueType, the string is parsed into that type by setValue.
          byte type = (byte) definitionDocument.getValue( "ValueType" ).intValue();
          String valueAsString = definitionDocument.getValue( "Value" ).stringValue();
          this.value = new Value( type );
          // a blank value of type 8 is left unset
          if( type != Value.DOCUMENT_LINK || valueAsString != null && valueAsString.trim()
            .length() != 0 ) {
            value.setValue( valueAsString );
          }
          this.field = definitionDocument.getValue( "Fieldname" ).stringValue();
          this.operator = (byte) definitionDocument.getValue( "Operator" )
            .intValue();
        }
      }
    }
  }


  public boolean evaluate( DataItem document, QueryExpressionEvaluator evaluator,
                           EvaluationContext evaluationContext ) {

    if( isSimpleExpression ) {
      // For simple expressions, negate is not applied here; the evaluator is responsible for it.
      return evaluator.evaluate( document, this, evaluationContext );
    } else {
      // The start value makes an empty compound true for AND and false for OR, before negation is
      // applied.
      boolean result = and;
      // The children share one new context that wraps the caller's. An operator-10 child can
      // therefore add linked documents that later siblings can see, without adding them to the
      // caller's context.
      evaluationContext = new EvaluationContext( evaluationContext ); 
      // Short-circuit: AND stops at the first false child and OR stops at the first true child.
      // Later children are then not evaluated, and their side effects on the context do not
      // happen.
      for( int i = 0; i < subExpressions.size(); i++ ) {
        QueryExpression subExpression = subExpressions.get( i );
        boolean subResult = subExpression.evaluate( document, evaluator,
          evaluationContext );
        if( and && !subResult ) {
          result = false;
          break;
        } else if( !and && subResult ) {
          result = true;
          break;
        }
      }

      if( negate ) {
        result = !result;
      }

      return result;
    }
  }


  /**
   * Transforms this instance into a sequence of tokens (basically a list). 
   * @param forceBrackets need additional brackets? IN: whether expressions should
   *     be enclosed in brackets, even if manualBrackets is false
   * @param isSingleToplevelExpression IN: the very first / root / top level expression flag
   * @return the flat list
   */
  public List<QueryExpressionToken> flatten( boolean forceBrackets,
                                             boolean isSingleToplevelExpression ) {

    List<QueryExpressionToken> result = new ArrayList<QueryExpressionToken>();

    // token types: 1 = "(", 2 = ")", 3 = NOT, 4 = AND, 5 = OR, 6 = expression
    if( negate ) {
      result.add( new QueryExpressionToken( QueryExpressionToken.NOT ) );
    }
    if( isSimpleExpression ) {
      if( forceBrackets || this.manualBrackets ) {
        result.add( new QueryExpressionToken( QueryExpressionToken.OPEN ) );
      }
      result.add( new QueryExpressionToken( this ) );
      if( forceBrackets || this.manualBrackets ) {
        result.add( new QueryExpressionToken( QueryExpressionToken.CLOSE ) );
      }
    } else { // compund expression
      // OR groups get brackets unless they are the single top-level expression, because AND binds
      // more tightly when the tokens are read back. For example, (a OR b) AND c must keep its
      // brackets.
      if( (!and && !isSingleToplevelExpression) || forceBrackets ||
          this.manualBrackets || negate ) {
        result.add( new QueryExpressionToken( QueryExpressionToken.OPEN ) );
      }
      for( int i = 0; i < subExpressions.size(); i++ ) {
        if( i > 0 ) {
          result.add( new QueryExpressionToken( and ? QueryExpressionToken.AND : QueryExpressionToken.OR ) );
        }
        List<QueryExpressionToken> subStream = subExpressions.get( i )
          .flatten( forceBrackets, false );
        for( int s = 0; s < subStream.size(); s++ ) {
          result.add( subStream.get( s ) );
        }
      }
      if( (!and && !isSingleToplevelExpression) || forceBrackets ||
          this.manualBrackets || negate ) {
        result.add( new QueryExpressionToken( QueryExpressionToken.CLOSE ) );
      }
    }
    return result;
  }


  /**
   * Searches for values in this query expression, that int their value contain
   * <code>$Context.</code>. These will be substituted with the corresponding value of the given
   * document.
   * @param item the context item
   */
  public void setContext( DataItem item ) {

    // first set the context to the initial / original value
    if( valueContextFree != null ) {
      // A copy is made so that the substitution below never modifies valueContextFree itself.
      value = new Value( valueContextFree );
    } else {
      // A null value throws here, unless Value accepts null; link expressions (operator 10) and
      // field-to-field expressions have no value.
      valueContextFree = new Value( value );
    }
    
    
    if( item != null ) {
      
      // Each field name of the item is tried in turn. A match needs the value to end with
      // "$Context.<field>". For example, "$$$USERINPUT$$$:$Context.Name", with Name = "Smith",
      // becomes "Smith" and is then converted to the field's type.
      for( Iterator<String> i = item.getNames(); i.hasNext(); ) {
        String fieldName = i.next();
        String varname = "$Context." + fieldName;
        if( value != null &&
            value.stringValue() != null &&
            value.stringValue().endsWith( varname ) ) {
          Value itemValue = item.get( fieldName );
          String currentValue = value.stringValue();
          if( currentValue.startsWith( "$$$USERINPUT$$$:" ) ) {
            currentValue = StringUtils.after( currentValue, "$$$USERINPUT$$$:" );
          }
          // Because the check uses endsWith, text before the variable is kept. Only the
          // "$$$USERINPUT$$$:" prefix is removed first.
          value.setValue( new Value( StringUtils.change( varname, itemValue.stringValue(), currentValue ),
                                     value.getType() ) );
          value.convertTo( itemValue.getType() );
        }
      }
      // After the field loop, any value that still contains "$Context" is replaced by a link to
      // the item itself. This happens only when the item is a Document.
      if( item instanceof Document ) {
        String varname = "$Context";
        if( value != null &&
            value.stringValue() != null &&
            value.stringValue().indexOf( varname ) != -1 ) {
          value.setValue( new Value( new DocumentLink( (Document) item ) ) );
          value.convertTo( Value.DOCUMENT_LINK );
        }
      }
    }
    // Child expressions get the same item recursively, so every leaf keeps its own context-free
    // copy.
    for( int i = 0; subExpressions != null && i < subExpressions.size(); i++ ) {
      QueryExpression subExpression = subExpressions.get( i );
      subExpression.setContext( item );
    }
  }


  /**
   * Get the document type the expression applies to.
   * 
   * @return the document type or null if it refers to any document type.
   */
  public String getDocumentType() {

    // The document type is the text before the first dot. For example, "Order.Total" gives
    // "Order", while "Total" gives null.
    if( field == null ) {
      return null;
    }

    if( field.indexOf( '.' ) == -1 ) {
      return null;
    }
    return field.substring( 0, field.indexOf( '.' ) );
  }

  
  public boolean hasField() {
    return field != null;
  }


  /**
   * Gets the fieldname, that this expression applies to to.
   * 
   * @return the fieldname.
   */
  public String getFieldName() {

    if( field == null ) {
      return null;
    }

    if( field.indexOf( '.' ) == -1 ) {
      return field;
    }
    // Only the first dot splits the name. "A.B.C" gives the field name "B.C".
    return field.substring( field.indexOf( '.' ) + 1 );
  }
  

  public boolean hasField2() {
    return field2 != null;
  }
  
  
  /**
   * Get the document type of the second field.
   * 
   * @return the document type or null if it refers to any document type.
   */
  public String getDocumentType2() {

    if( field2 == null ) {
      return null;
    }
    if( field2.indexOf( '.' ) == -1 ) {
      // For operator 10, field2 holds a bare document type, so a name without a dot is returned as
      // the type.
      if( this.operator == Value.LINKS_TO ) {
        return field2;
      }
      return null;
    }
    return field2.substring( 0, field2.indexOf( '.' ) );
  }

  
  /**
   * Gets the second fieldname of this expression.
   * 
   * @return the fieldname.
   */
  public String getFieldName2() {

    if( field2 == null ) {
      return null;
    }

    if( field2.indexOf( '.' ) == -1 ) {
      return field2;
    }
    return field2.substring( field2.indexOf( '.' ) + 1 );
  }

  
  @Override
  public String toString() {

    if( isSimpleExpression ) {
      if( value != null ) {
        if( negate ) {
          return "NOT ( " + field + " " + Value.comparatorName( operator ) + " "
                 + value + " [" + Value.typeName( value.getType() ) + "] )";
        } else {
          return "( " + field + " " + Value.comparatorName( operator ) + " " + value
                 + " [" + Value.typeName( value.getType() ) + "] )";
        }
      } else {
        if( negate ) {
          return "NOT ( " + field + " " + Value.comparatorName( operator ) + " "
                 + field2 + " )";
        } else {
          return "( " + field + " " + Value.comparatorName( operator ) + " "
                 + field2 + " )";
        }
      }
    } else {
      List<String> expression = new ArrayList<String>();
      for( int i = 0; i < subExpressions.size(); i++ ) {
        expression.add( subExpressions.get( i ).toString() );
      }
      String expressionString = CollectionUtils.toString( expression,
        and ? " AND " : " OR " );
      if( negate ) {
        return "NOT ( " + expressionString + " )";
      } else {
        return "( " + expressionString + " )";
      }
    }
  }


  /**
   * Gets the list of user inputs that this query expression contains, i.e.
   * the values of the form $$$USERINPUT$$$:xxx<br>
   *
   * @param defaults predefined values for user parameters; a user input found
   * here gets its value from this map and is not listed.
   *
   * @return the list of user inputs or an empty list if no user inputs are
   * contained.
   */
  public List<String> getUserInputs( Map<String,String> defaults ) {
    List<String> userInputs = new ArrayList<String>();
    if( isSimpleExpression ) {
      if( this.value != null ) {
        String input = getUserInput();
        if( input != null ) {
          // This call changes the expression: a user input found in defaults replaces the value
          // and is then no longer reported. Use getUserInputs2 to list inputs without changing the
          // expression.
          if( defaults != null && defaults.containsKey( input ) ) {
            this.value = Value.create( defaults.get( input ) );
          } else {
            // The full stored string, including the prefix, is listed, not just the input name.
            userInputs.add( this.value.stringValue() );
          }
        }
      }
    } else {
      for( int i = 0; i < subExpressions.size(); i++ ) {
        userInputs.addAll( subExpressions.get( i ).getUserInputs( defaults ) );
      }
    }
    return userInputs;
  }


  /**
   * like getUserInputs, but without changing the values of inputs found in
   * the defaults.
   *
   * @param defaults predefined values for user parameters; a user input found
   * here is not listed.
   *
   * @return the list of user inputs or an empty list if no user inputs are
   * contained.
   */
  public List<String> getUserInputs2( Map<String,String> defaults ) {
    List<String> userInputs = new ArrayList<String>();
    if( isSimpleExpression ) {
      if( this.value != null ) {
        String input = getUserInput();
        // Context variables are never listed, because getUserInput returns null for them.
        if( input != null && ( defaults == null || !defaults.containsKey( input ) ) ) {
          userInputs.add( this.value.stringValue() );
        }
      }
    } else {
      for( int i = 0; i < subExpressions.size(); i++ ) {
        userInputs.addAll( subExpressions.get( i ).getUserInputs2( defaults ) );
      }
    }
    return userInputs;
  }


  /**
   * Sets the given user inputs as values.
   *
   * @param userInputs The user inputs to put in place.
   *
   * @return the index of the next user input to set in list userInputs
   * (i.e., index + number of inputs consumed here).
   */
  public int setUserInputs( List<String> userInputs, int index ) {
    // With no application or query, the input is stored as a plain String Value. Only the CONTAINS
    // operator still gets Value.create.
    return setUserInputs( userInputs, index, null, null );
  }


  /**
   * Sets the given user inputs as values.
   *
   * @param userInputs The user inputs to put in place.
   *
   * @return the index of the next user input to set in list userInputs
   * (i.e., index + number of inputs consumed here).
   */
  public int setUserInputs( List<String> userInputs,
                            int index,
                            Application application,
                            Query query ) {

    // The list is consumed in the same depth-first order as getUserInputs. Each placeholder leaf
    // takes exactly one entry at index, so userInputs must hold at least that many entries.
    if( isSimpleExpression ) {
      if( this.value != null ) {
        String stringValue = this.value.stringValue();
        if( stringValue != null &&
            stringValue.startsWith( "$$$USERINPUT$$$:" ) &&
            getUserInput() != null ) {
          String userInput = userInputs.get( index );
          // Wildcard rewriting applies only to the operators =, STARTS_WITH, ENDS_WITH, LIKE and
          // CONTAINS. Other operators take the input as it is.
          if( userInput != null &&
              ( this.operator == Value.EQUAL || this.operator == Value.CONTAINS ||
                this.operator == Value.CONTAINS_ONE || this.operator == Value.STARTS_WITH ||
                this.operator == Value.ENDS_WITH ) ) {
            // A lone "*" turns the condition into a LIKE on the empty string, marked as a
            // wildcard.
            if( userInput.trim().equals( "*" ) ) {
              this.operator = Value.CONTAINS; // LIKE = with wildcard search
              this.value = new Value( "" );
              setWildcard(true);
            } else {
              // A leading "*" gives ENDS_WITH, and a trailing "*" gives STARTS_WITH. Both together
              // give LIKE. For example, "*abc*" becomes LIKE "abc". This changes the operator for
              // good, so the expression keeps it after the call.
              if( userInput.trim().startsWith("*") ) {
                userInput = StringUtils.after( userInput.trim(), "*" );
                this.operator = Value.ENDS_WITH; // ENDS_WITH
              }
              if( userInput.trim().endsWith( "*" ) ) {
                userInput = StringUtils.before( userInput.trim(), "*" );
                if( this.operator == Value.ENDS_WITH ) {
                  this.operator = Value.CONTAINS; // LIKE
                } else {

                  this.operator = Value.STARTS_WITH; // STARTS_WITH
                }
              }
              // CONTAINS keeps the trimmed text and skips delocalization.
              if( this.operator == Value.CONTAINS_ONE ) { // CONTAINS
                this.value = Value.create( userInput );
              } else if( application != null && query != null ) {
                String documentType = this.getDocumentType();
                if( documentType == null ) {
                  documentType = query.getDocumentType();
                }
                String fieldName = this.getFieldName();
                String datastore = query.getDatastore();
                // If either the document type or the field name cannot be resolved, or no template
                // is found, the value stays the placeholder string.
                if( documentType != null && fieldName != null ) {
                  DocumentTemplate template = datastore == null ?
                    application.getTemplate( documentType ) :
                    application.getTemplate( datastore, documentType );
                  if( template != null ) {
                    // The template field must exist; a missing field throws here.
                    this.value = new Value( template.getField( fieldName )
                                  .delocalizeValue( application, userInput ) );
                  }
                }
              } else {
                this.value = new Value( userInput );
              }
            }
          } else {
            if( userInput != null && userInput.trim().equals( "*" ) ) {
              this.setWildcard( true );
            }
            this.value = Value.create( userInput );
          }
          // The index moves past every user-input placeholder, including a null input, whether
          // or not a value was set. Context placeholders are left for setContext.
          index++;
        }
      }
    } else {
      for( int i = 0; i < subExpressions.size(); i++ ) {
        QueryExpression exp = this.subExpressions.get( i );
        index = exp.setUserInputs( userInputs, index, application, query );
      }
    }
    return index;
  }


/**
 * Transformiert diese Query Expressions in einen String.
 * Bei Lokalisierung werden die Feldnamen umbenannt in "TemplateAlias.FeldnameAlias"
 * 
 * @return the IDQL text
 */
  public String toIdql(Query query,
                       Application application,
                       boolean localize,
                       boolean forceParanthesis,
                       boolean isSingleToplevelExpression ) {

    StringBuffer result = new StringBuffer();

    List<QueryExpressionToken> flat = flatten( forceParanthesis, isSingleToplevelExpression );
    for( int i = 0; i < flat.size(); i++ ) {

      QueryExpressionToken token = flat.get( i );
      if( token.type == QueryExpressionToken.OPEN ) {
        result.append( " (" );

      } else if( token.type == QueryExpressionToken.CLOSE ) {
        result.append( " )" );

      } else if( token.type == QueryExpressionToken.NOT ) {
        result.append( " NOT" );

      } else if( token.type == QueryExpressionToken.AND ) {
        result.append( " AND" );

      } else if( token.type == QueryExpressionToken.OR ) {
        result.append( " OR" );

      } else if( token.type == QueryExpressionToken.EXPRESSION ) {
        QueryExpression expression = token.queryExpression;
        
        // The tokens are joined with a leading space each, so the result starts with a space. For
        // example, " Order.Total > 5".
        result.append( " " );
        String documentType = expression.getDocumentType();
        
        String fieldName = expression.getFieldName();
        
        // When the name is localized, the field is localized before the type, because
        // localizeFieldName needs the original document type.
        if( localize ) {
          fieldName = Query.localizeFieldName( application, query,
                                                          documentType,
                                                          fieldName );
          documentType = Query.localizeDocumentType( application, documentType );
        }

        if( documentType != null ) {
          result.append( documentType + "." );
        }

        result.append( fieldName );

        if( expression.operator == Value.EQUAL ) {
          result.append( " =" );
        } else if( expression.operator == Value.NOT_EQUAL ) {
          result.append( " !=" );
        } else if( expression.operator == Value.LESS ) {
          result.append( " <" );
        } else if( expression.operator == Value.LESS_OR_EQUAL ) {
          result.append( " <=" );
        } else if( expression.operator == Value.GREATER ) {
          result.append( " >" );
        } else if( expression.operator == Value.GREATER_OR_EQUAL ) {
          result.append( " >=" );
        } else if( expression.operator == Value.CONTAINS ) {
          result.append( " LIKE" );
        } else if( expression.operator == Value.STARTS_WITH ) {
          result.append( " STARTS_WITH" );
        } else if( expression.operator == Value.ENDS_WITH ) {
          result.append( " ENDS_WITH" );
        } else if( expression.operator == Value.CONTAINS_ONE ) {
          result.append( " CONTAINS" );
        } else if( expression.operator == Value.LINKS_TO ) {
          result.append( " ->" );
        }
        result.append( " " );
        
        if( expression.hasField2() ) {
          String documentType2 = expression.getDocumentType2();
          String fieldName2 = expression.getFieldName2();
          
          // For the link operator, only the target type is written after "->". For example, "
          // Order.Customer -> Customer".
          if( expression.operator == Value.LINKS_TO ) {
            // fieldName2 is really the required joined document type !
            if( localize ) {
              documentType2 =  Query.localizeDocumentType( application, documentType2 );
            }
            result.append( documentType2 );
          } else {
            if( localize ) {
              fieldName2 = Query.localizeFieldName( application, query,
                                                              documentType2,
                                                              fieldName2 );
              documentType2 =  Query.localizeDocumentType( application, documentType2 );
            }

            if( documentType2 != null ) {
              result.append( documentType2 + "." );
            }

            result.append( fieldName2 );
          }
        } else {
          String text = formatValue( expression.value, localize, application, query, expression );

          // A user-input placeholder is printed bare, without the prefix and quotes. For example,
          // "$$$USERINPUT$$$:$Name" prints as $Name.
          if( text != null && text.startsWith( "\"$$$USERINPUT$$$:" ) ) {
            text = StringUtils.after( text, "\"$$$USERINPUT$$$:" );
            if( text.endsWith( "\"" ) ) {
              text = StringUtils.before( text, "\"" );
            }
          }

          // The expression operator is applied only to printed values. Field-to-field comparisons
          // never print it.
          if( expression.expressionOperator != null ) {
            if( expression.expressionOperator.isBinary()
                && expression.expressionOperand != null ) {
              text = text + " " + expression.expressionOperator.getText() + " "
                     + formatValue( expression.expressionOperand, localize, application, query, expression );

            } else if( expression.expressionOperator.isUnary() ) {
              text = expression.expressionOperator.getText() + " " + text;
            }
          }

          result.append( text );
        }
      }
    }
    return result.toString();
  }



  /**
   * Each value type is printed in a fixed way. Types 0, 5 and 8 are quoted, type 2 is printed as a
   * plain float unless it is localized, and null values print as an empty quoted string. A null
   * val throws.
   */
  private static String formatValue( Value val, boolean localize,
                                     Application application,
                                     Query query,
                                     QueryExpression expression ) {
    String text = null;

    byte valueType = val.getType();
    if( val.isNull() ) {
      text = "\"\"";
    } else if( valueType == Value.STRING ) {
      // Only type 0 values are localized, through the field named by the expression.
      if( localize ) {
        String localizedExpression =
          Query.localizeValue(application, query, expression.getDocumentType(),
              expression.getFieldName(), val.stringValue());
        text = "\"" + localizedExpression + "\"";
      } else {
        text = "\"" + val.stringValue() + "\"";
      }
    } else if( valueType == Value.INTEGER ) {
      text = val.stringValue();
    } else if( valueType == Value.FLOAT ) {
      if( localize ) {
        text = val.stringValue();
      } else {
        text = "" + val.floatValue();
      }
    } else if( valueType == Value.DATETIME
               || valueType == Value.DOCUMENT_LINK ) {

      text = "\"" + val.stringValue() + "\"";
    } else {
      text = val.stringValue();
    }
    return text;
  }

  /**
   * Unlike the variant that takes an application, types 5 and 8 are not quoted here, and language
   * is not used.
   */
  private static String formatValue( Value val, boolean localize, String language ) {
    String text = null;

    if( val.isNull() ) {
      text = "\"\"";
    } else if( val.getType() == Value.STRING ) {
      text = "\"" + val.stringValue() + "\"";
    } else if( val.getType() == Value.INTEGER ) {
      text = val.stringValue();
    } else if( val.getType() == Value.FLOAT ) {
      if( localize ) {
        text = val.stringValue();
      } else {
        text = "" + val.floatValue();
      }
      
    } else {
      text = val.stringValue();
    }
    return text;
  }



  /**
   * Transformiert diese Query Expressions in einen String.
   * Bei Lokalisierung werden die Feldnamen umbenannt in "TemplateAlias.FeldnameAlias"
   * 
   * @return the IDQL text
   */
    public String toIdql( Query query,
                         String language,
                         boolean localize,
                         boolean forceParanthesis,
                         boolean isSingleToplevelExpression ) {

      StringBuffer result = new StringBuffer();

      List<QueryExpressionToken> flat = flatten( forceParanthesis, isSingleToplevelExpression );
      for( int i = 0; i < flat.size(); i++ ) {

        QueryExpressionToken token = flat.get( i );
        if( token.type == QueryExpressionToken.OPEN ) {
          result.append( " (" );

        } else if( token.type == QueryExpressionToken.CLOSE ) {
          result.append( " )" );

        } else if( token.type == QueryExpressionToken.NOT ) {
          result.append( " NOT" );

        } else if( token.type == QueryExpressionToken.AND ) {
          result.append( " AND" );

        } else if( token.type == QueryExpressionToken.OR ) {
          result.append( " OR" );

        } else if( token.type == QueryExpressionToken.EXPRESSION ) {
          QueryExpression expression = token.queryExpression;
          
          result.append( " " );
          String documentType = expression.getDocumentType();
          
          String fieldName = expression.getFieldName();
          
          if( localize ) {
            fieldName = Query.localizeFieldName( language, query,
                                                            documentType,
                                                            fieldName );
            documentType = Query.localizeDocumentType( language, documentType );
          }

          if( documentType != null ) {
            result.append( documentType + "." );
          }

          result.append( fieldName );

          if( expression.operator == Value.EQUAL ) {
            result.append( " =" );
          } else if( expression.operator == Value.NOT_EQUAL ) {
            result.append( " !=" );
          } else if( expression.operator == Value.LESS ) {
            result.append( " <" );
          } else if( expression.operator == Value.LESS_OR_EQUAL ) {
            result.append( " <=" );
          } else if( expression.operator == Value.GREATER ) {
            result.append( " >" );
          } else if( expression.operator == Value.GREATER_OR_EQUAL ) {
            result.append( " >=" );
          } else if( expression.operator == Value.CONTAINS ) {
            result.append( " LIKE" );
          } else if( expression.operator == Value.STARTS_WITH ) {
            result.append( " STARTS_WITH" );
          } else if( expression.operator == Value.ENDS_WITH ) {
            result.append( " ENDS_WITH" );
          } else if( expression.operator == Value.CONTAINS_ONE ) {
            result.append( " CONTAINS" );
          } else if( expression.operator == Value.LINKS_TO ) {
            result.append( " ->" );
          }
          result.append( " " );
          
          if( expression.hasField2() ) {
            String documentType2 = expression.getDocumentType2();
            String fieldName2 = expression.getFieldName2();
            
            if( expression.operator == Value.LINKS_TO ) {
              // fieldName2 is really the required joined document type !
              if( localize ) {
                documentType2 =  Query.localizeDocumentType( language, documentType2 );
              }
              result.append( documentType2 );
            } else {
              if( localize ) {
                fieldName2 = Query.localizeFieldName( language, query,
                                                                documentType2,
                                                                fieldName2 );
                documentType2 =  Query.localizeDocumentType( language, documentType2 );
              }

              if( documentType2 != null ) {
                result.append( documentType2 + "." );
              }

              result.append( fieldName2 );
            }
          } else {
            String text = formatValue( expression.value, localize, language );

            if( text != null && text.startsWith( "\"$$$USERINPUT$$$:" ) ) {
              text = StringUtils.after( text, "\"$$$USERINPUT$$$:" );
              if( text.endsWith( "\"" ) ) {
                text = StringUtils.before( text, "\"" );
              }
            }

            if( expression.expressionOperator != null ) {
              if( expression.expressionOperator.isBinary()
                  && expression.expressionOperand != null ) {
                text = text + " " + expression.expressionOperator.getText() + " "
                       + formatValue( expression.expressionOperand, localize, language );

              } else if( expression.expressionOperator.isUnary() ) {
                text = expression.expressionOperator.getText() + " " + text;
              }
            }
            result.append( text );
          }
        }
      }
      return result.toString();
    }


  /**
   * List the document types that are concerned by this query expression, by
   * scanning all fieldnames of this query expression.
   *
   * @return a list of all document types concerned or an empty set if no
   * document types are concerned.
   */
  public Set<String> getAllDocumentTypes() {
    Set<String> result = new HashSet<String>();
    // flatten(false, false) is used only to walk every leaf. Bracket tokens are ignored.
    List<QueryExpressionToken> flat = flatten(false, false);
    for( QueryExpressionToken token : flat ){
      if( token.type == QueryExpressionToken.EXPRESSION ) {
        QueryExpression exp = token.queryExpression;
        String documentType1 = exp.getDocumentType();
        if( documentType1 != null ) {
          result.add(documentType1);
        }
        String documentType2 = exp.getDocumentType2();
        if( documentType2 != null ) {
          result.add(documentType2);
        }
      }
    }
    return result;
  }


  /**
   * Recurses through all expressions in this expression and collects all
   * fieldnames used for user input.
   *
   * @return the fieldhames of those fields that are used for user input.
   */
  public List<UserParameter> getUserInputFields( ) {

    List<UserParameter> result = new ArrayList<UserParameter>();
    
    if( isSimpleExpression ) {

      if( this.field != null && this.value != null ) {
        String input = getUserInput();
        if( input != null ) {
          UserParameter parameter = new UserParameter();
          parameter.name = input;
          parameter.field = field;
          result.add( parameter );
        }
      }
    } else {
      for( int i = 0; i < subExpressions.size(); i++ ) {
        result.addAll( subExpressions.get( i ).getUserInputFields() );
      }
    }
    
    return result;
  }


  /**
   * The value must be non-null. Callers check it first.
   */
  private String getUserInput() {

    // the name after "$$$USERINPUT$$$:$", unless it is a context variable
    String stringValue = this.value.stringValue();
    if( stringValue != null &&
        stringValue.startsWith( "$$$USERINPUT$$$:" ) ) {
      // StringUtils.after strips "$$$USERINPUT$$$:$", including the dollar sign. A name such as
      // "Context" or "Context.X" is a context variable, handled by setContext, and is not a user
      // input.
      String userInput = StringUtils.after( stringValue, "$$$USERINPUT$$$:$" );
      if( !userInput.equals( "Context" ) && !userInput.startsWith( "Context." ) ) {
        return userInput;
      }
    }
    return null;
  }
  


  /**
   * Iterates over the complete query expression and replaces all occurrences
   * of a fieldname's document type with a given one.
   * @param originalType The original docmument type.
   * @param newType The document type to use instead.
   */
  public void replaceDocumentType( String originalType, String newType ) {
    // The leaves are the live objects, so setDocumentType changes this tree in place.
    List<QueryExpressionToken> flat = flatten(false, false);
    for( QueryExpressionToken token : flat ){
      if( token.type == QueryExpressionToken.EXPRESSION ) {
        QueryExpression exp = token.queryExpression;
        String documentType1 = exp.getDocumentType();
        if( documentType1 != null && documentType1.equals( originalType ) ) {
          exp.setDocumentType( newType );
        }
        String documentType2 = exp.getDocumentType2();
        if( documentType2 != null && documentType2.equals( originalType ) ) {
          exp.setDocumentType2( newType );
        }
      }
    }
  }


  void setDocumentType( String documentType ) {
    // Only qualified names are renamed. A null type removes the qualifier from the name entirely.
    if( field != null && field.indexOf( '.' ) != -1 ) {
      field = ( (documentType == null) ? "" : documentType+'.') + getFieldName();
    }
  } 



  private void setDocumentType2( String documentType2 ) {
    if( field2 != null && field2.indexOf( '.' ) != -1 ) {
      // Unlike setDocumentType, a null here gives "null.<field>". For operator 10, field2 has no
      // dot and is left as it is.
      field2 = documentType2 + '.' + getFieldName2();
    }
  } 


  public static QueryExpression[] toArray(List<QueryExpression> list) {
    return list.toArray(new QueryExpression[0]);
  }


  public static QueryExpression[] creatreQueryArray( String fieldname, byte comparator, Collection<Value> vector ) {

    // Returns null, not an empty array, when there is no field name or no values. Each value is
    // unlinked by the constructor.
    if( fieldname == null || vector == null || vector.size() < 1 ) {
      return null;
    }
    QueryExpression[] expressions = new QueryExpression[vector.size()];
    int expIndex = 0;
    for( Value value : vector ) {
      expressions[expIndex] = new QueryExpression( fieldname, comparator, value );
      expIndex++;
    }
    return expressions;
  }


  /**
   * Tests if this expression is satisfied by the given document.
   * 
   * @param document the document to check
   * @param caseSensitive whether values of type STRING should be compared case sensitive
   * @param evaluationContext IN OUT: the evaluation context, which holds data
   * shared between expressions. An expression with operator 10 puts the
   * documents linked by its field into the context.
   * 
   * @return how often the given document satisfied the query. If a field is
   * given, only the values 0 or 1 will be returned. Without a field, all
   * fields of the document are checked and the number of matching fields is
   * returned.
   */
  protected int matchCondition( DataItem document, boolean caseSensitive,
                         EvaluationContext evaluationContext ) {

    String fieldname = getFieldName();
    String fieldname2 = getFieldName2();
    
    FigureAgeDefinition figureAge = new FigureAgeDefinition( FigureAgeMode.REPORT_DISPLAY );

    // A link expression never filters. It always returns 1, after putting each linked document
    // that can be loaded into the context under the field2 key, which is a document type.
    if( this.operator == Value.LINKS_TO ) {
      
      if( document.has( fieldname ) ) {
        // The figure is recalculated before it is read, so that the stored value is current at
        // report display age.
        document.recalculateFigure( fieldname, figureAge, true, true, true );
        Value value = document.get( fieldname );
        if( !value.isNull() ) {
          Set<DocumentLink> links = new HashSet<DocumentLink>();
          if( value.getType() == Value.DOCUMENT_LINK ) {
            links.add( value.documentLinkValue() );
          } else if( value.getType() == Value.COLLECTION ) {
            for( Value entry : value.collectionValue() ) {
              if( !entry.isNull() && entry.getType() == Value.DOCUMENT_LINK ) {
                links.add( entry.documentLinkValue() );
              }
            }
          }
          Application application = evaluationContext.getApplication();
          for( DocumentLink link : links ) {

            try {
              // Loading can throw AccessException or other runtime errors. Only a missing document
              // is skipped.
              Document linkedDocument = application.load( link );
              

              evaluationContext.put( fieldname2, linkedDocument );
            
            } catch( DataNotFoundException ex ) {
              // a link that points to no existing document is skipped
            }
          }
        }
      }
      
      return 1;
    }
      
    
    
    boolean hasField1 = J.isEmpty( fieldname ) ? false : document.has( fieldname );
    boolean hasField2 = J.isEmpty( fieldname2 ) ? false : document.has( fieldname2 );
    // If a named field is missing from the document, the result is 0 before negation, so a negated
    // expression also fails on a document without the field.
    if( J.notEmpty( fieldname ) && !hasField1 ) {
      return 0;
    }
    if( J.notEmpty( fieldname2 ) && !hasField2 ) {
      return 0;
    }

    if( hasField1 ){ // if fieldName is empty, compare all fields with wildcard match.
      document.recalculateFigure( fieldname, figureAge, true, true, true );
      if( hasField2 ){
        document.recalculateFigure( fieldname2, figureAge, true, true, true );
        // The second field is read through getLinked. Its declared type is taken from the raw get
        // when the operator is applied.
        Value value = document.getLinked( fieldname2 );
        
        Value modifiedValue = value;
        
        if( this.expressionOperator != null ) {
          
          byte type = document.get( fieldname2 ).getType();
          modifiedValue = new Value( value, type ).apply( expressionOperator, this.expressionOperand );
        }
        
        boolean match = ValueUtils.matchCondition( document.get(fieldname), operator, modifiedValue, caseSensitive );
        // If the raw comparison fails on a Document, it is retried against the localized display
        // text. A match on either one counts.
        if( !match && document instanceof Document ) {
          match = ValueUtils.matchCondition(
                                         getLocalizedValue( document, fieldname ),
                                         operator,
                                         modifiedValue,
                                         caseSensitive );
        }
        if( this.negate ) {
          match = !match;
        } 
        return match ? 1 : 0;
      } else {
        Value modifiedValue = this.value;
        if( this.expressionOperator != null ) {
          byte type = document.get( fieldname ).getType();
          modifiedValue = new Value( this.value, type ).apply( expressionOperator, this.expressionOperand );
        }
        boolean match = ValueUtils.matchCondition( document.get(fieldname), operator, 
                                                   modifiedValue, caseSensitive );
        // The localized retry is skipped for operator 1. Otherwise an inequality that fails on the
        // raw value could wrongly succeed on the display text.
        if( !match && document instanceof Document && operator != Value.NOT_EQUAL ) {
          match = ValueUtils.matchCondition( getLocalizedValue( document, fieldname ), operator,
                                             modifiedValue, caseSensitive );
        }
        if( this.negate ) {
          match = !match;
        } 
        return match ? 1 : 0;
      }
    } else {
      // With no field given, every field is tested, and the count of matches is returned. Negation
      // applies to each field, so a negated expression counts the fields that do not match.
      int result = 0;
      for( Iterator<String> i = document.getNames(); i.hasNext(); ) {
        String name = i.next();
        document.recalculateFigure( name, figureAge, true, true, true );
        Value modifiedValue = this.value;
        if( this.expressionOperator != null ) {
          byte type = document.get( name ).getType();
          modifiedValue = new Value( this.value, type ).apply( expressionOperator, this.expressionOperand );
        }
        boolean match = ValueUtils.matchCondition( document.get(name), operator, 
                                                   modifiedValue, caseSensitive );
        if( !match && document instanceof Document ){
          match = ValueUtils.matchCondition( getLocalizedValue(document,name), operator,
                                             modifiedValue, caseSensitive );
        }
        if( this.negate ) {
          match = !match;
        } 
        if( match ) {
          result++;
        }
      }
      return result;
    }
  }


  /**
   * Gets a localized value, without caluclating the figure, because the figure
   * is already recalculated in the calling method.
   * @param document the document holding the field
   * @param fieldname the name of the field
   * @return the localized value, or the plain value if the field has no
   * "Collection" property
   */
  private Value getLocalizedValue( DataItem document, String fieldname ) {

    Value fieldValue = document.get( fieldname );
    // The document must be a Document. Callers check this before calling.
    DocumentField field = ( (Document)document ).getField( fieldname );
    // Only fields with a "Collection" property are localized. For type 7, entries whose localized
    // text is null are dropped from the list.
    if( field != null && field.getProperty( "Collection" ) != null) {
      if( field.getType() == Value.COLLECTION ) {
        ValueList localizedValues = new ValueList();
        for( Value defaultValue : fieldValue.collectionValue() ) {
          String localizedValue =
            field.formatAndLocalize( ( (Document)document).getApplication(), defaultValue );
          if( localizedValue != null ) {
            localizedValues.add( new Value( localizedValue ) );
          }
        }
        fieldValue = new Value( localizedValues );
      } else {
        String localizedValue =
          field.formatAndLocalize( ( (Document)document).getApplication(), fieldValue );
        if( localizedValue != null ) {
          fieldValue = new Value( localizedValue );
        }
      }
    }
    return fieldValue;
  }


  public void add( QueryExpression expression ) {
    
    if( expression == null ) {
      return;
    }
    
    // Adding to a simple expression turns it into an AND compound with a copy of itself as the
    // first child. The old value and field stay on this node but are no longer used by evaluate.
    // The default and is true, unless it was set otherwise.
    if( isSimpleExpression ){
      subExpressions.add( new QueryExpression( this ) );
      this.isSimpleExpression = false;
      this.negate = false;
    }
    subExpressions.add( expression );
  }


  public boolean isContextSensitive() {

    if( isSimpleExpression ) {
      if( this.value != null ) {
        String stringValue = this.value.stringValue();
        if( stringValue != null &&
            ( stringValue.equals( "$$$USERINPUT$$$:$Context" ) ||
              stringValue.startsWith( "$$$USERINPUT$$$:$Context." ) ) ) {
          return true;
        }
      }
    } else {
      for( QueryExpression subExpression : subExpressions ) {
        if( subExpression.isContextSensitive() ) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Gets the user input fields that are contained in the query expression and
   * converts them to the corresponding interface.
   * 
   * @return the place holders based on user input fields.
   */
  public QueryPlaceHolders getPlaceHolders() {

    QueryPlaceHolders placeHolders =  new QueryPlaceHolders();
    // getUserInputs(null) changes nothing, because there is no defaults map.
    List<String> variables = getUserInputs( null );
    for( String variable : variables ) {
      placeHolders.add( variable );
    }
    return placeHolders;
  }


  private boolean wildcard = false;

  public boolean isWildcard() {
    return wildcard;
  }


  public void setWildcard(boolean wildcard) {
    this.wildcard = wildcard;
  }

  public QueryExpression not() {
    return negate();
  }
  
  
  public QueryExpression negate() {
      
    // Returns a new copy and leaves this expression unchanged. manualBrackets is not copied.
    QueryExpression negated = new QueryExpression( this );
    negated.negate = !negated.negate;
    return negated;
  }
  


  private ExpressionOperator expressionOperator;
  private Value expressionOperand;

  
  public ExpressionOperator getExpressionOperator() {
    return expressionOperator;
  }


  public void setExpressionOperator( ExpressionOperator expressionOperator ) {
    this.expressionOperator = expressionOperator;
  }


  public Value getExpressionOperand() {
    return expressionOperand;
  }


  public void setExpressionOperand(Value expressionOperand) {
    this.expressionOperand = expressionOperand;
  }
  

  /**
   * With no field type given, the raw value is returned. With a type, a copy is converted to that
   * type and the expression operator is applied, except that type 8 is never converted.
   */
  public Value getValue( Byte typeOfFieldname ) {

    if( typeOfFieldname == null ) {
      return this.value;
    } else if( this.value == null ) {
      return this.value;
    }else { // applies the expression operator to the value

      Value result = new Value( this.value );
      if( this.expressionOperator != null ) {
        if( expressionOperator.isBinary() ) {
          // A binary operator with no operand leaves the value unchanged and unconverted.
          if( this.expressionOperand != null ) {
            if( typeOfFieldname.byteValue() != Value.DOCUMENT_LINK ) {
              result.convertTo( typeOfFieldname );
            }
            result = result.apply( expressionOperator, this.expressionOperand);
          }
        } else { // unary expression operator
          if( typeOfFieldname.byteValue() != Value.DOCUMENT_LINK ) {
            result.convertTo( typeOfFieldname );
          }
          result = result.apply( expressionOperator );
        }
      }
      return result;
    }
  }

  
  public void setValue(Value value) {
    this.value = value;
  }


  public void setField(String field) {
    this.field = field;
  }

  
  public void setComparator( byte comp ) {
    operator = comp;
  }
  


  private boolean manualBrackets = false;
  
  
  public boolean getManualBrackets() {
    return manualBrackets;
  }
  
  
  public void setManualBrackets( boolean manualBrackets ) {
    
    this.manualBrackets = manualBrackets;
  }
  

  /**
   * @param indent the indentation of this level
   * @param name the label of this node
   * @return a tree representation of this expression
   * @see java.lang.Object#toString()
   */
  public String toTree( String indent,
                        String name ) {

    if( isSimpleExpression ) {
      return indent + name + this.toString();
    } else {
      StringBuffer tree = new StringBuffer();
      tree.append( indent + name +  " compound" );
      int i = 1;
      for( QueryExpression subExpression : subExpressions ) {
        tree.append( "\n" );
        tree.append( subExpression.toTree( indent + "  ", i+":" ) );
        i++;
      }
      return tree.toString();
    }
  }
  
  
  public Comparator.Type getComparator(){
    return Comparator.fromByte( this.operator );
  }
  
  
  public byte getValueType() {
    // 0 is returned for expressions without a value, which is the same as a real type-0 value.
    return ( value == null ) ? (byte) 0 : value.getType();
  }
  
  
  /**
   * Gets the value of this query expression.
   * @return the value or null when it is a compund query expression
   */
  public Value getValue() {    
    return this.value;
  }
  

}
