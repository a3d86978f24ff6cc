/*
 * Contract for rendering the tokens of a token stream onto a Writer.
 */
package com.cyteto.v20.idml;

import java.io.Writer;

public interface IDMLFormatter {

   void format( IDMLTokenStream tokens, Writer out ) throws Exception;

}
