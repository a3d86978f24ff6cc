/*
 * Splits source text into plain text runs and bracketed segments, and turns each bracketed segment
 * into a typed token. A segment takes the form type|content|caption, and INTERNAL is assumed when
 * it has no separator. Unknown types and an unclosed bracket come back as TEXT that holds the
 * original characters, so stray or invalid markup stays visible.
 */
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.idml.IDMLTokenizer;

public class TokenizerImpl implements IDMLTokenizer{


	   /**
	    * {@inheritDoc }
	    */
		@Override
	   public IDMLTokenStream tokenize( String source ) {

	      BasicTokenStream result = new BasicTokenStream( );

	      String currentLink = null;
	      String currentText = null;

	      // A null source skips the loop and yields an empty stream.
	      for (int i = 0; source != null && i < source.length( ); i++) {
	         char c = source.charAt( i );

	         // A '[' opens a segment only when none is open, so a nested '[' becomes part of the
	         // segment; a ']' with no open segment falls through to plain text.
	         if (c == '[' && currentLink == null) {
	            if (currentText != null) {
	               result.add( new BasicToken( IDMLToken.Type.TEXT, currentText, null ) );
	               currentText = null;
	            }
	            currentLink = "";
	         } else if (c == ']' && currentLink != null) {
	            // For example, "[image|a.png|Logo]" passes "image|a.png|Logo" to parseToken.
	            result.add( parseToken( currentLink ) );
	            currentLink = null;
	         } else {
	            if (currentLink != null) {
	               currentLink += c;
	            } else {
	               if (currentText != null) {
	                  currentText += c;
	               } else {
	                  currentText = "" + c;
	               }
	            }
	         }
	      }

	      // Trailing text is flushed here because no later '[' would trigger it.
	      if (currentText != null) {
	         result.add( new BasicToken( IDMLToken.Type.TEXT, currentText, null ) );
	      }

	      // The opening bracket is added back because it was never stored in currentLink.
	      if( currentLink != null ) {
	         // Add something like an unfinished link
	         result.add( new BasicToken( IDMLToken.Type.TEXT, "[" + currentLink, null ) );
	      }

	      return result;

	   }

	   private IDMLToken parseToken( String link ) {

	      // i1 and i2 locate the first two '|' separators, and any later '|' stays in the caption.
	      int i1 = link.indexOf( '|' );
	      int i2 = -1;
	      if (i1 != -1) {
	         i2 = link.indexOf( '|', i1+1 );
	      }
	      // With no separator, the whole segment becomes the content of an INTERNAL link, so
	      // "Home" gives INTERNAL/Home.
	      String type = "INTERNAL";
	      if (i1 != -1) {
	         type = link.substring( 0, i1 );
	      }
	      String content = null;
	      String caption = null;

	      if (i1 == -1) {
	         content = link;
	      } else if (i2 == -1) {
	         content = link.substring( i1+1 );
	      } else {
	         content = link.substring( i1+1, i2 );
	         caption = link.substring( i2+1 );
	      }

	      try {

	         // valueOf throws for unknown or empty names such as "foo|x" or "|x", and the catch
	         // turns the segment back into literal text.
	         IDMLToken.Type tokenType = IDMLToken.Type.valueOf( type.toUpperCase( ) );

	         if( tokenType == IDMLToken.Type.DOC && caption != null ) {
	            // The filename may include a | sign, we do not know for sure which | separates the
	            // filename from a description. Therefore, if it is a doc token, we will try to join
	            // name parts.
	            content = content + "|" + caption;
	            // For example, "doc|a|b.pdf" first splits into content "a" and caption "b.pdf",
	            // then is rejoined as content "a|b.pdf" with no caption.
	            caption = null;
	         }

	         return new BasicToken( tokenType, content, caption );
	      } catch (Exception ex) {
	         return new BasicToken( IDMLToken.Type.TEXT, "[" + link + "]", null );
	      }

	   }


}
