/*
 * Converts a Long internal value to its String form through Value and parses it back; the indexed
 * and keyed variants and getExternalContentType all return null.
 */
package com.cyteto.v20.bean.twoWayConverter;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.document.Value;

public class Long2String implements TwoWayConverter {

  @Override
  public Object getExternalValue( Object internalValue ) {

    // Null stays null in both directions.
    if ( internalValue == null ) { return null; }

    // The cast throws ClassCastException if the internal value is not a Long.
    return new Value( ( (Long)internalValue ).longValue() ).stringValue();

  }

  @Override
  public Object getInternalValue( Object externalValue ) {

    if ( externalValue == null ) { return null; }

    // The cast throws ClassCastException if the external value is not a String.
    return Value.toLong( (String)externalValue );

  }

  @Override
  public Class<?> getExternalType() {

    return String.class;

  }

  @Override
  public Object getExternalValue( Object internalValue, int index ) {

    return null;

  }

  @Override
  public Object getExternalValue( Object internalValue, String key ) {

    return null;

  }

  @Override
  public Object getInternalValue( Object externalValue, int index ) {

    return null;

  }

  @Override
  public Object getInternalValue( Object externalValue, String key ) {

    return null;

  }

  @Override
  public Class<?> getExternalContentType() {
    return null;
  }

}
