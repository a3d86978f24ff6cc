/*
 * A filter condition on one named document field, chained to further conditions through an AND or
 * OR connection. Virtual elements hold only the name of a source (targetName) instead of a value.
 * createFilter resolves them against user data or input collections and returns a new, non-virtual
 * tree, taking field types from the template where it defines the field. Only non-virtual trees,
 * such as those createFilter returns, can be used with compare, which tests a document in memory,
 * or with getQueryExpression, which builds a datastore query; both throw on a virtual element.
 * isEmptyFilter tells whether the tree carries no usable value.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.Tokenizer;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterElement {

  /**
   * Name of the document field the condition tests; also the key used to look up its type in the
   * template.
   */
  protected String fieldName;
  /**
   * Comparison value. A null or null-valued Value means no restriction, and a collection holds
   * several candidate values.
   */
  protected Value fieldValue;
  /**
   * Type code from Value, checked against Value.COLLECTION; createFilter replaces it with the
   * template's type when the template defines the field.
   */
  protected byte fieldType;
  /**
   * Comparison code passed to Value.compareTo and QueryExpression, or FALSE to make the element
   * never match.
   */
  protected byte comparator;
  /**
   * True for elements that still name a source in targetName instead of holding fieldValue; set by
   * the constructors that take a target name.
   */
  protected boolean virtual;
  /**
   * Decides where createFilter resolves a virtual element: from the input collection named
   * targetName when true, otherwise from the user-data field named targetName.
   */
  protected boolean fromInputData;
  protected String targetName;
  /**
   * AND or OR; joins this element's result with those in others, evaluated left to right.
   * Constructors without a connection leave it at 0 (AND) and also leave others null.
   */
  protected byte connection;
  /**
   * Further conditions chained after this one; null means a single condition.
   */
  protected List<FilterElement> others = null;

  public static final byte AND = 0;
  public static final byte OR = 1;
  /**
   * Comparator value that makes compare yield false and keeps isEmptyFilter from reporting the
   * element as empty.
   */
  public static final byte FALSE = -1;

  /**
   * This constructor and the next five are the virtual ones: they store a target name for
   * createFilter to resolve, and fieldValue stays null until then.
   */
  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    fromInputData = false;
  }

  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator,
                        boolean fromInputData ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    this.fromInputData = fromInputData;
  }

  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator,
                        byte connection,
                        List<FilterElement> others ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    fromInputData = false;
    this.connection = connection;
    this.others = others;
  }

  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator,
                        boolean fromInputData,
                        byte connection,
                        List<FilterElement> others ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    this.fromInputData = fromInputData;
    this.connection = connection;
    this.others = others;
  }

  /**
   * The single-other variants wrap the element in a new one-item list, while the list-taking
   * variants keep a reference to the caller's list.
   */
  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator,
                        byte connection,
                        FilterElement other ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    fromInputData = false;
    this.connection = connection;
    others = new ArrayList<FilterElement>();
    others.add( other );
  }

  public FilterElement( String fieldName,
                        String targetName,
                        byte comparator,
                        boolean fromInputData,
                        byte connection,
                        FilterElement other ) {
    virtual = true;
    this.fieldName = fieldName;
    this.comparator = comparator;
    this.targetName = targetName;
    this.fromInputData = fromInputData;
    this.connection = connection;
    others = new ArrayList<FilterElement>();
    others.add( other );
  }

  /**
   * This constructor and the following six hold a concrete value and set virtual to false.
   */
  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    fromInputData = false;
    this.fieldType = fieldType;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        boolean fromInputData,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    this.fromInputData = fromInputData;
    this.fieldType = fieldType;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        byte connection,
                        List<FilterElement> others,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    fromInputData = false;
    this.connection = connection;
    this.others = others;
    this.fieldType = fieldType;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        boolean fromInputData,
                        byte connection,
                        List<FilterElement> others,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    this.fromInputData = fromInputData;
    this.connection = connection;
    this.others = others;
    this.fieldType = fieldType;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        byte connection,
                        List<FilterElement> others ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    fromInputData = false;
    this.connection = connection;
    this.others = others;
    fieldType = 0;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        byte connection,
                        FilterElement other,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    fromInputData = false;
    this.connection = connection;
    others = new ArrayList<FilterElement>();
    others.add( other );
    this.fieldType = fieldType;
  }

  public FilterElement( String fieldName,
                        Value fieldValue,
                        byte comparator,
                        boolean fromInputData,
                        byte connection,
                        FilterElement other,
                        byte fieldType ) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.comparator = comparator;
    virtual = false;
    this.fromInputData = fromInputData;
    this.connection = connection;
    others = new ArrayList<FilterElement>();
    others.add( other );
    this.fieldType = fieldType;
  }

  /**
   * Builds a resolved copy of this tree. Each element in others is resolved recursively with the
   * same arguments, and the template's type replaces fieldType when the template has the field.
   * Needs a non-null template. userData is used only by virtual elements that do not read input
   * data, and inputData only by those that do.
   */
  public FilterElement createFilter( Document userData,
                                     Map<String, CollectionDocument> inputData,
                                     DocumentTemplate template ) {
    byte fieldType = this.fieldType;
    if ( template.hasValue( this.fieldName ) ) // Typ aus Template
    {
      fieldType = template.getField( this.fieldName ).getType();
    }
    // Virtual case: the value comes from a lookup by targetName, and the copy keeps fieldName,
    // comparator, connection and fromInputData.
    if ( virtual ) {
      List<FilterElement> other = null;
      if ( others != null ) {
        other = new ArrayList<FilterElement>();
        for ( FilterElement element : others ) {
          other.add( element.createFilter( userData, inputData, template ) );
        }
      }
      if ( fromInputData ) {
        // A missing collection gives a null value, which compare treats as no restriction and
        // isEmptyFilter treats as empty.
        CollectionDocument temp = inputData.get( this.targetName );
        if ( temp == null ) {
          // The cast selects the Value-taking constructor over the String-taking virtual one, so
          // the copy is not virtual.
          return new FilterElement( this.fieldName, (Value) null,
                                    this.comparator, this.fromInputData,
                                    connection, other, fieldType );
        }
        else {
          // The collection's whole Entries value becomes the comparison value.
          return new FilterElement( this.fieldName,
                                    temp.getValue( "Entries" ),
                                    this.comparator, this.fromInputData,
                                    connection, other, fieldType );
        }

      }
      else {
        // A negative index means the user data has no such field, and the value stays null.
        int index = userData.getIndex( this.targetName );
        Value value = null;
        if ( index >= 0 ) {
          value = userData.getValue( index );

          // A Separator property marks a field holding several values in one string, which is
          // split into a collection.
          if ( userData.getProperty( index, "Separator" ) != null ) {
            // An empty or null string gives a null value instead of being split.
            if ( value.stringValue() == null || value.stringValue().equals( "" ) ) {
              value = null;
            }
            else {

              String separator = userData.getProperty( index, "Separator" ).stringValue();
              // A missing or null StringDelimeter property falls back to the empty string.
              Value strDel = userData.getProperty( index, "StringDelimeter" );
              String delimeter;
              if ( strDel != null )
              {
                delimeter = strDel.stringValue();
              }
              else
              {
                delimeter = "";
              }
              if ( delimeter == null )
              {
                delimeter = "";
              }
              try {
                // Each token is wrapped as a string Value, and the resulting ValueList replaces
                // the raw string.
                List v = Tokenizer.tokenize( value.stringValue(), separator, delimeter, true, false );
                ValueList c = new ValueList();
                for ( int i = 0; i < v.size(); i++ ) {
                  c.add( new Value( (String) v.get( i ) ) );
                }
                value = new Value( c );
              }
              catch ( Exception ex ) {
                // On failure the error goes to ExceptionFormatter, and value keeps the unsplit
                // string because it is only reassigned after a successful split.
                ExceptionFormatter.handle( ex );
              }
            }
          }
        }
        return new FilterElement( this.fieldName, value, this.comparator,
                                  this.fromInputData, connection, other,
                                  fieldType );
      }
    }
    else {
      // Non-virtual case: only the children are resolved, and fieldValue is reused as it is.
      List<FilterElement> other = null;
      if ( others != null ) {
        other = new ArrayList<FilterElement>();
        for ( FilterElement element : others ) {
          other.add( element.createFilter( userData, inputData, template ) );
        }
      }
      return new FilterElement( this.fieldName, this.fieldValue,
                                this.comparator, this.fromInputData,
                                connection, other, fieldType );
    }
  }

  /**
   * Tests a document against this chain. The own condition gives true when the document lacks the
   * field, when either value is null or null-valued, or when fieldValue is an empty collection, so
   * missing data does not exclude a document; FALSE gives false. The chain then folds left to
   * right: before each next element, OR returns at once on true and AND on false; otherwise the
   * result becomes that element's result. Example with AND, own true, others false then true:
   * result becomes false, and the next check returns false.
   */
  public boolean compare( Document document ) {
    if ( virtual ) {
      // A virtual element has no value yet, so createFilter must run first.
      throw new NullPointerException( "Comparing virtual FilterElement" );
    }
    boolean result = true;
    if ( comparator != FALSE ) {
      Value temp = null;
      if ( document.getIndex( fieldName ) != -1 ) {
        temp = document.getValue( fieldName );
      }
      if ( temp != null && fieldValue != null && !temp.isNull()
           && !fieldValue.isNull() ) {
        // Date, time and datetime values are compared only when fieldValue yields a non-null date;
        // otherwise the result stays true.
        if ( fieldValue.getType() == Value.DATETIME
             || fieldValue.getType() == Value.DATE
             || fieldValue.getType() == Value.TIME ) {
          if ( fieldValue.dateTimeValue() != null
               && !( fieldValue.getType() == Value.COLLECTION && fieldValue.collectionValue().size() == 0 ) ) {
            result = temp.compareTo( comparator, fieldValue ); // ****************************************???? Kann er da sicher sein
                              // dass es beides datentyp Values sind???? *******
          }
        }
        else {
          if ( !( fieldValue.getType() == Value.COLLECTION && fieldValue.collectionValue().size() == 0 ) ) {
            result = temp.compareTo( comparator, fieldValue ); // ****************************************???? Kann er da sicher
                              // sein dass es beides datentyp Values sind???? ********
          }
        }
      }
    }
    else {
      result = false;
    }
    if ( others != null ) {
      Iterator<FilterElement> it = others.iterator();
      while ( it.hasNext() ) {
        FilterElement element = it.next();
        if ( connection == OR && result ) {
          return true;
        }
        if ( connection == AND && !result ) {
          return false;
        }
        // Each child's compare first folds its own others, so nested chains act as grouped terms.
        result = element.compare( document );
      }
    }
    return result;
  }

  /**
   * Reports whether the chain restricts nothing. The own part is empty when fieldValue is null,
   * null-valued or an empty collection, but not when the comparator is FALSE. Children are folded
   * as in compare, so with AND one non-empty element makes the answer false, and with OR one empty
   * element makes it true.
   */
  public boolean isEmptyFilter() {

    boolean result = ( fieldValue == null || fieldValue.isNull() );

    if ( fieldValue != null
         && !fieldValue.isNull()
         && fieldValue.getType() == Value.COLLECTION
         && fieldValue.collectionValue().size() == 0 ) {
      result = true;
    }

    if ( comparator == FALSE ) {
      result = false;
    }

    if ( others != null ) {
      Iterator<FilterElement> it = others.iterator();
      while ( it.hasNext() ) {
        FilterElement element = it.next();
        if ( connection == OR && result ) {
          return true;
        }
        if ( connection == AND && !result ) {
          return false;
        }
        result = element.isEmptyFilter();
      }
    }
    return result;
  }

  /**
   * Converts the resolved chain to a QueryExpression. Children that give null are dropped. If none
   * remain, the own expression alone is returned. Otherwise the children, with the own expression
   * placed last, are joined by a QueryExpression whose flag is true for AND and false for any
   * other connection. The result may be null when everything is empty.
   */
  public QueryExpression getQueryExpression() {
    if ( virtual ) {
      throw new NullPointerException( "Comparing virtual FilterElement" );
    }

    if ( others != null ) {
      List<QueryExpression> expressionVector = new ArrayList<QueryExpression>();
      Iterator<FilterElement> it = others.iterator();

      while ( it.hasNext() ) {
        FilterElement element = it.next();
        QueryExpression expr = element.getQueryExpression();

        if ( expr != null ) {
          expressionVector.add( expr );
        }
      }
      int i = expressionVector.size();

      if ( i == 0 ) {
        return getQueryExpressionInternal();
      }
      else {
        // The array is one slot longer when the own expression exists; toArray fills the child
        // slots and the own expression takes the last one. Example: two children plus the own
        // expression give i = 3 and expressions[2] = own.
        QueryExpression expr = getQueryExpressionInternal();
        if ( expr != null ) {
          i++;
        }
        QueryExpression[] expressions = expressionVector.toArray( new QueryExpression[i] );
        if ( expr != null ) {
          expressions[i - 1] = expr;
        }
        boolean and = false;
        if (connection == AND)
        {
          and = true;
        }
        return new QueryExpression( and, expressions );
      }
    }
    else {
      return getQueryExpressionInternal();
    }
  }

  /**
   * Builds the expression for this element alone, ignoring connection. Returns null when
   * isEmptyFilter is true (which also walks others) or when there is no value. A CONTAINS_ONE
   * comparator with a collection value becomes one test per list item, using EQUAL, or
   * CONTAINS_ONE when fieldType is COLLECTION. These tests are joined with the same false flag
   * getQueryExpression uses for OR, so values a, b, c give three tests of which one must hold. A
   * single item gives a plain test, and any other case compares the whole value with the own
   * comparator.
   */
  private QueryExpression getQueryExpressionInternal() {
    byte comparatorType = Value.EQUAL; // default compare type for same Types
    if ( fieldType == Value.COLLECTION ) {
      comparatorType = Value.CONTAINS_ONE; // default compare type for list and value
    }
    if ( isEmptyFilter() ) {
      return null;
    }
    if ( fieldValue == null ) {
      return null;
    }
    if ( comparator == Value.CONTAINS_ONE
         && fieldValue.getType() == Value.COLLECTION ) {
      ValueList allValues = fieldValue.collectionValue();
      if (allValues == null)
      {
        return null;
      }
      if ( allValues.size() == 0 ) {
        return null;
      }
      if ( allValues.size() == 1 ) {
        return new QueryExpression( this.fieldName, comparatorType,
                                    allValues.get( 0 ) );
      }

      else {
        QueryExpression[] expressions = new QueryExpression[allValues.size()];
        for ( int i = 0; i < allValues.size(); i++ ) {
          expressions[i] = new QueryExpression( this.fieldName, comparatorType,
                                                allValues.get( i ) );
        }

        return new QueryExpression( false, expressions );
      }
    }
    else {
      return new QueryExpression( this.fieldName, comparator, fieldValue );
    }

  }
}
