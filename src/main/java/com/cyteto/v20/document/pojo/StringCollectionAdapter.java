package com.cyteto.v20.document.pojo;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores any collection as a COLLECTION of string Values, built by string concatenation of each
 * element, and reads it back as a List of String. getType reports COLLECTION for every class, and
 * valueOf ignores targetType.
 */
public class StringCollectionAdapter implements ValueAdapter {

  @Override
  public byte getType( Class<?> objectType ) {

    // 7 = collection type
    return Value.COLLECTION;
    
  }


  @Override
  public Object objectOf( Value value, Class<?> objectType ) {
    
    List<String> result = new ArrayList<String>();
    
    // When J.notNull(value) fails, an empty list is returned.
    if( J.notNull( value ) ) {
      for( Value entry: value.collectionValue() ) {
        result.add( "" + entry );
      }
    }
    
    return result;
    
  }

  
  @Override
  public Value valueOf( Object object, byte targetType ) {
    
    ValueList list = new ValueList();
    
    // object must be a non-null Collection; anything else throws.
    for( Object entry: ( Collection<?> ) object ) {
      list.add( new Value( "" + entry ) );
    }
    
    return new Value( list );
    
  }
  
}
