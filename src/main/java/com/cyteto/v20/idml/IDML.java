package com.cyteto.v20.idml;

import java.io.Writer;

/**
 * Main IDML interface. Renders IDML source.
 *
 */
public interface IDML {

   /**
    * Writes the rendered output of the IDML source to the given writer; failures propagate to the
    * caller.
    */
   void render( String idmlCode, Writer out ) throws Exception;

   /**
    * Returns the rendered IDML source as a string.
    */
   String render( String idmlCode );

}
