/*
 * Converts between Java objects and document Values, and chooses a Value type for a class.
 */
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.Value;

public interface ValueAdapter {

  public Value valueOf( Object object, byte targetType );
  
  
  public Object objectOf( Value value, Class<?> objectType );

  
  public byte getType( Class<?> objectType );
  
}
