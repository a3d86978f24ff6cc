/*
 * Builds a View for a given application and document through one method.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public interface DefaultViewCreator {

	View createView(Application app, Document document);

}
