/*
 * Maps property names to the TwoWayConverter used to change their type; getConverter returns null
 * for a name with no mapping.
 */
package com.cyteto.v20.bean.util;

import com.cyteto.v20.bean.TwoWayConverter;

import java.util.HashMap;
import java.util.Map;

public class Retyper {

  private Map<String, TwoWayConverter> retypes;

  public Retyper() {

    this.retypes = new HashMap<>();

  }

  public Retyper( Retyper original ) {

    this();

    // The copy has its own map, so later retype calls on either instance don't affect the other,
    // though the converters themselves are shared.
    this.retypes.putAll( original.retypes );

  }

  public boolean isEmpty() {

    return this.retypes.isEmpty();

  }

  public void retype( String string, TwoWayConverter converter ) {

    this.retypes.put( string, converter );

  }

  public TwoWayConverter getConverter( String propertyName ) {

    return this.retypes.get( propertyName );

  }

}
