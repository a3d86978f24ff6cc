package com.cyteto.v20.format;

import com.cyteto.v20.format.token.TokenStream;

/**
 * A block.
 *
 * A block may appear in a format. Each time it occurs, the same result is
 * generated as if the block's content would have been placed physically at the
 * marker's location.
 */
public interface Block {


   /**
    * Implementations may return the same stream on every call, so callers should not assume a
    * fresh stream per evaluation.
    */
   TokenStream evaluate ( Context context );


}
