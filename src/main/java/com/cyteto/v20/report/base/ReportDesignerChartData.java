/*
 * Server collection that offers the report designer five chart data roles in fixed order, from
 * INDEX to DISCRIMINATOR. The constructor adds all entries first and then registers this instance
 * with the manager under NAME, so the collection is complete when it is registered.
 */
package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

public class ReportDesignerChartData extends SimpleServerCollection
       implements ServerComponent {

  private static final long serialVersionUID = 1L;

  public static final String NAME = "ReportDesigner_ChartData";


  public ReportDesignerChartData( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, NAME );
    add( new Value( "INDEX" ) );
    add( new Value( "DATA" ) );
    add( new Value( "z-DATA" ) );
    add( new Value( "ANNOTATION" ) );
    add( new Value( "DISCRIMINATOR" ) );
    serverCollectionManager.setCollection( NAME, this );
  }

  public String getCollectionName() {
    return NAME;
  }
}
