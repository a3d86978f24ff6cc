package com.cyteto.v20.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;

/**
 * The value of a table row representing a
 * relation between a source and a target.
 */
public class TargetValue
{
  private Object value;
  private byte type;
  
  public TargetValue( Long primaryKey )
  { 
    value = primaryKey;
    type = 0;
  }


  public TargetValue( DocumentLink documentLink )
  { 
    value = documentLink;
    type = 1;
  }


  public TargetValue( String string )
  { 
    value = string;
    type = 2;
  }


  public boolean isPrimaryKey()
  {
    return type == 0;
  }


  public boolean isDocumentLink()
  {
    return type == 1;
  }


  public boolean isString()
  { 
    return type == 2;
  }


  public Long getPrimaryKey()
  {
    return type == 0 ? (Long)value : null;
  }


  public DocumentLink getDocumentLink()
  {
    return type == 1 ? (DocumentLink)value : null;
  }


  public String getString()
  {
    return type == 2 ? (String)value : null;
  }


  /**
   * A null value hashes by its type, so two nulls of the same type, which equals treats as
   * equal, share a hash code.
   */
  public int hashCode()
  { 
    return value == null ? type : value.hashCode();
  }
  
  
  public boolean equals( Object o )
  { 
    if( o instanceof TargetValue )
    { 
      TargetValue other = (TargetValue)o;
      // Values must be of the same kind to be equal. A key 5 and the string "5" are different.
      if( other.type == type )
      {
        return J.equal( other.value, value );
      }
    }
    
    return false;
  }
}
