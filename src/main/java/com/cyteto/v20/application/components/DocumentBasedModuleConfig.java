/*
 * A module config backed by a Document that it can expose and save.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.document.Document;

public interface DocumentBasedModuleConfig
	extends ModuleConfig
{
	
	Document getDocument();
	
	void save();

}
