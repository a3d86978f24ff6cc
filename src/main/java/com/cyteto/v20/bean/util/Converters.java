/*
 * A registry of beanutils Converters keyed by exact target type, with an optional parent that is
 * asked when no local entry exists. If the whole chain has no entry, the value is returned
 * unconverted.
 */
package com.cyteto.v20.bean.util;

import com.cyteto.v20.util.StringList;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.Converter;

public class Converters {

  private Map<Class<?>, Converter> converters;
  private Converters parent;

  public Converters() {

    this.converters = new HashMap<Class<?>, Converter>();

  }

  public Converters( Converters parent ) {

    this();

    this.parent = parent;

  }

  public void add( Class<?> targetType, Converter converter ) {

    this.converters.put( targetType, converter );

  }

  public Object convert( Object value, Class<?> targetType ) {

    if ( value == null ) { return null; }

    // Lookup uses the exact class, so a converter registered for a supertype is not found.
    Converter converter = this.converters.get( targetType );

    if ( converter == null ) {

      if ( this.parent != null ) {

        return this.parent.convert( value, targetType );

      } else {

        // At the end of the chain the value comes back unchanged rather than raising an error.
        return value;

      }

    } else {

      return converter.convert( targetType, value );

    }

  }

  public boolean isEmpty() {

    return this.converters.isEmpty();

  }

  /**
   * Copies only the other instance's own entries, not its parent's, and replaces any local entries
   * for the same types.
   */
  public void addAll( Converters converters ) {

    this.converters.putAll( converters.converters );

  }

  @Override
  public String toString() {

    // The parent is shown only when it has entries of its own, so a grandparent behind an empty
    // parent is not printed.
    return ( isEmpty() ? "none" : toString( this.converters ) )
        + ( ( this.parent == null || this.parent.isEmpty() ) ? "" : " parent: " + this.parent );

  }

  private String toString( Map<Class<?>, Converter> converters ) {

    StringList result = new StringList( ", " );

    for ( Map.Entry<Class<?>, Converter> entry : converters.entrySet() ) {
      result.add(
          entry.getKey().getSimpleName() + "=" + entry.getValue().getClass().getSimpleName() );
    }

    return result.toString();

  }

}
