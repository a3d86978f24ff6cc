/*
 * Only forwards its Document to the DefaultDocumentBasedModuleConfig constructor; all other
 * behavior comes from that superclass, exactly as in DocumentBasedChartConfig.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedChartDesignerConfig
    extends DefaultDocumentBasedModuleConfig {


  public DocumentBasedChartDesignerConfig( Document document ) {
    super( document );
  }


}
