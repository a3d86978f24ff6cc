/*
 * Token source read one token at a time, which can pass itself to a formatter.
 */
package com.cyteto.v20.idml;

import java.io.Writer;

public interface IDMLTokenStream {

   boolean hasNext( );

   IDMLToken next( );

   void format( IDMLFormatter formatter, Writer out ) throws Exception;

}
