/*
 * Turns a key-based link into its standard form; Links implements it with getStandardLink.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;

public interface NonStandardLinkReplacer {
	DocumentLink replace( DocumentLink nonStandardLink ) throws DataNotFoundException;
}
