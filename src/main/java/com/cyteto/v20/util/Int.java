/*
 * Holds an int in a public field that can be read and changed in place, so all code sharing one
 * instance sees each update.
 */
package com.cyteto.v20.util;

/**
 * Mutable integer wrapper
 */
public class Int {

	// =========================================================================

    public int value;

	// =========================================================================

    public Int( int value ) {
        this.value = value;
    } // Int

	// =========================================================================

} // Int
