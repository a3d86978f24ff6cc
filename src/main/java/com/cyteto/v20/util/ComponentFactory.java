/*
 * Builds an object for a given key on request.
 */
package com.cyteto.v20.util;

public interface ComponentFactory {

    Object createComponent( Object key );

}
