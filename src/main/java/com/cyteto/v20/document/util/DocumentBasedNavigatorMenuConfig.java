/*
 * Adds nothing to DefaultDocumentBasedModuleConfig; it only passes the given document to the
 * superclass constructor.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedNavigatorMenuConfig
    extends DefaultDocumentBasedModuleConfig {

    public DocumentBasedNavigatorMenuConfig( Document document ) {
        super( document );
    }

}
