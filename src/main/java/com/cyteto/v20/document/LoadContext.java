/*
 * Gives access to a context Document by numeric index, on a type that is also Nullable.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.util.lang.Nullable;

public interface LoadContext extends Nullable {

  Document getContextDocument( int contextIndex );

}
