/*
 * Marker subtype of Target that adds no methods of its own.
 */
package com.cyteto.v20.flow;

public interface Outlet extends Target {

}
