/*
 * Turns an IDML source string into a stream of tokens.
 */
package com.cyteto.v20.idml;

public interface IDMLTokenizer {

   IDMLTokenStream tokenize( String source );

}
