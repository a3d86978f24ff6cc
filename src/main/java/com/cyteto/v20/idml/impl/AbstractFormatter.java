/*
 * Drains a token stream and writes, for each token, the string returned by a per-type hook that
 * subclasses implement. Dispatch checks the token type against eight kinds. TABLE, ENDTABLE, CELL
 * and FILE tokens match no branch, so they are consumed without writing anything. Output order
 * follows stream order, and the only state involved is the stream's own read position.
 */
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDMLFormatter;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;

import java.io.IOException;
import java.io.Writer;

public abstract class AbstractFormatter implements IDMLFormatter {

   public AbstractFormatter( ) {
   }

   @Override
   public void format( IDMLTokenStream tokens, Writer out )
         throws IOException {

      // Loops until the stream reports no more tokens, so an empty stream writes nothing.
      while (tokens.hasNext( )) {
         IDMLToken token = tokens.next( );

         // Each branch writes the hook's result directly, with no separator between tokens.
         if (token.getType( ) == IDMLToken.Type.DOC) {
            out.write( formatDoc( token ) );
         } else if (token.getType( ) == IDMLToken.Type.IMAGE) {
            out.write( formatImage( token ) );
         } else if (token.getType( ) == IDMLToken.Type.INTERNAL) {
            out.write( formatInternal( token ) );
         } else if (token.getType( ) == IDMLToken.Type.TEXT) {
            out.write( formatText( token ) );
         } else if (token.getType( ) == IDMLToken.Type.BOLD) {
            out.write( formatBold( token ) );
         } else if (token.getType( ) == IDMLToken.Type.WEB) {
            out.write( formatWeb( token ) );
         } else if (token.getType( ) == IDMLToken.Type.STYLE) {
            out.write( formatStyle( token ) );

         } else if (token.getType( ) == IDMLToken.Type.UNSTYLE) {
            out.write( formatUnstyle( token ) );

         }
      }

   }

   /**
    * Each hook maps one token to the exact text written for it, and a subclass must supply all
    * eight.
    */
   protected abstract String formatDoc( IDMLToken token );

   protected abstract String formatImage( IDMLToken token );

   protected abstract String formatInternal( IDMLToken token );

   protected abstract String formatText( IDMLToken token );

   protected abstract String formatBold( IDMLToken token );

   protected abstract String formatWeb( IDMLToken token );

   protected abstract String formatStyle( IDMLToken token );

   protected abstract String formatUnstyle( IDMLToken token );



}
