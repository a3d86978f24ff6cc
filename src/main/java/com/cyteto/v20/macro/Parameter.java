/*
 * Checks one step argument and throws SyntaxException when its text is not acceptable. NO_PARAMS
 * is a shared empty array.
 */
package com.cyteto.v20.macro;

public interface Parameter {

    Parameter[] NO_PARAMS = new Parameter[0];

    void check( String value ) throws SyntaxException;

}
