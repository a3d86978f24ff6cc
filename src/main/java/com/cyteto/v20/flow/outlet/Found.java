/*
 * Three-valued count: none, one or many.
 */
package com.cyteto.v20.flow.outlet;

public enum Found {
    NONE,
    ONE,
    MANY
}
