/*
 * Declares one lookup that returns a context Document for a DocumentLink.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public interface WorkContext {

	public Document getContextDocument( DocumentLink linkTo );

}
