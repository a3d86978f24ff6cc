/*
 * Collects tokens in a list and reads them through an iterator created on first use. Adding a
 * token discards that iterator, so the next read starts again from the first token. Formatting
 * hands the stream itself to the formatter.
 */
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDMLFormatter;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A very basic token stream.
 *
 */
public class BasicTokenStream implements IDMLTokenStream {

   private List<IDMLToken> tokens = new ArrayList<>();
   private Iterator iterator;

   public void add( IDMLToken token ) {
      tokens.add( token );
      // Without this reset, reading would continue on an iterator made before the list changed.
      iterator = null;
   }


   @Override
   public boolean hasNext() {
      return getIterator( ).hasNext( );
   }


   @Override
   public IDMLToken next() {
      return (IDMLToken) getIterator( ).next( );
   }


   private Iterator getIterator() {
      if( iterator == null ) {
         iterator = tokens.iterator( );
      }
      return iterator;
   }


   @Override
   public void format(IDMLFormatter formatter, Writer out) throws Exception {
      formatter.format( this, out );
   }
}
