/*
 * Declares one conversion from an arbitrary object to a Value.
 */
package com.cyteto.v20.document;

public interface ObjectToValueAdapter {

  Value getValue( Object object );

}
