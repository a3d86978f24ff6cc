/*
 * Holds one condition on a value and tests candidate values against it with comply. It has two
 * modes: a comparator with a single value string, or a list of alternative values. The condition
 * round-trips through text. format writes either the comparator name followed by the encoded
 * value, or each encoded value preceded by ';'. parse reads the same text back and picks list mode
 * when the text starts with ';'. ChangeValueMask builds these conditions from its old-value and
 * new-value elements.
 */
package com.cyteto.v20.event.sender;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.ComparatorEnum;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.ParseableQP;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ChangeValueCondition implements ParseableQP {
  
  private byte comparator;
  private String value;
  /**
   * A non-null list selects list mode, in which comply and format ignore comparator and value.
   */
  private List<Value> values;
  
  
  public ChangeValueCondition( String conditionString ) throws ParseException {
    parse( conditionString );
  }
  
  
  public ChangeValueCondition( Value value ) {
    this( Value.EQUAL, value );
  }
  
  
  public ChangeValueCondition( byte comparator, Value value ) {
    this.comparator = comparator;
    this.value = value.stringValue();
  }
  
  
  public ChangeValueCondition( byte comparator, String value ) {
    this.comparator = comparator;
    this.value = value;
  }
  
  
  public ChangeValueCondition( Comparator.Type comparator, Value value ) {
    
    this.comparator = comparator.toByte();
    this.value = value.stringValue();
    
  }
  
  
  /**
   * The list is copied, so later changes to the caller's collection do not affect this condition.
   */
  public ChangeValueCondition( Collection<Value> values ) {
    this.values = new ArrayList<Value>( values );
  }
  
  
  /**
   * A null candidate complies in either mode. An empty list matches no non-null candidate.
   */
  public boolean comply( Value value ) {
    
    if ( values != null && value != null ) {
      for ( Value currentValue : values ) {
        // Each listed value is rebuilt with the candidate's type, so the equality test is made in
        // that type.
        Value comparable = new Value( currentValue, value.getType() );
        if ( value.compareTo( Value.EQUAL, comparable ) ) {
          return true;
        }
      }
      return false;
    } else if ( value == null ) {
      return true;
    } else {
      Value comparable = new Value( this.value, value.getType() );
      return value.compareTo( comparator, comparable );
    }
    
  }
  
  
  @Override
  public String format() {
    
    StringBuffer result = new StringBuffer();
    if ( values != null ) {
      // Only the separator is passed for encoding, so a ';' inside a value cannot split its token
      // when parse tokenizes on ';'.
      String encodeables = ";";
      for ( Value value : values ) {
        result.append( ';' );
        result.append( StringUtils.encodeQP( value.stringValue(), encodeables ) );
      }
    } else {
      result.append( Value.comparatorName( comparator ) );
      result.append( StringUtils.encodeQP( value ) );
    }
    return result.toString();
    
  }
  
  
  @Override
  public void parse( String data ) throws ParseException {
    
    // These are reset first, so a reused object does not keep list mode or a comparator from an
    // earlier parse.
    comparator = Value.EQUAL;
    values = null;
    
    if ( data.length() > 0 ) {
      // StringTokenizer skips empty tokens, so ";a;;b" yields two values, and ";" alone yields an
      // empty list.
      if ( data.charAt( 0 ) == ';' ) {
        values = new ArrayList<Value>();
        StringTokenizer tokens = new StringTokenizer( data, ";" );
        while ( tokens.hasMoreTokens() ) {
          values.add( new Value( parseValue( tokens.nextToken() ) ) );
        }
      } else {
        String comparatorName = startsWithComparator( data );
        if ( comparatorName != null ) {
          comparator = Value.comparator( comparatorName );
          value = parseValue( data.substring( comparatorName.length() ) );
        } else {
          value = parseValue( data );
        }
      }
    } else {
      // Empty text means equal to the empty string.
      value = "";
    }
    
  }
  
  
  private String parseValue( String name ) {
    return StringUtils.decodeQP( name );
  }
  
  
  private String startsWithComparator( String data ) {
    
    // The first name in getAll() order that prefixes the data wins, so if one name is a prefix of
    // another, iteration order decides which is taken.
    Iterator i = ComparatorEnum.getAll().iterator();
    while ( i.hasNext() ) {
      ComparatorEnum comparator = (ComparatorEnum) i.next();
      if ( data.startsWith( comparator.getName() ) ) {
        return comparator.getName();
      }
    }
    return null;
    
  }


  @Override
  public String toString() {
    
    return format();
    
  }

  
}
