/*
 * Adds nothing to DefaultDocumentBasedModuleConfig except a constructor that passes its Document
 * straight to the superclass.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedChartConfig
  extends DefaultDocumentBasedModuleConfig {


  public DocumentBasedChartConfig( Document document ) {
    super( document );
  }


}
