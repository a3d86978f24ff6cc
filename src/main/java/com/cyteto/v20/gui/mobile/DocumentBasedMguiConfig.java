/*
 * Supplies the mobile GUI module configuration by reusing the document-backed default module
 * config and marking it as an MguiConfig.
 */
package com.cyteto.v20.gui.mobile;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Default module config implementation.
 */
public class DocumentBasedMguiConfig extends DefaultDocumentBasedModuleConfig implements MguiConfig {
   
   private static final long serialVersionUID = 1L;


   public DocumentBasedMguiConfig( Document document ) {
      super( document );
   }

}
