/*
 * Groups the designer's aggregation and chart data collections so other code can reach both
 * through getInstance. getInstance looks up the component of this type registered with the running
 * server. The class only holds the references given to its constructor, and reload does nothing.
 */
package com.cyteto.v20.report.base;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component combining several subcomponents.
 */
public class ReportDesignerCollections
       implements ServerComponent {

  private ReportDesignerAggregations aggregations;
  private ReportDesignerChartData chartData;


  public ReportDesignerCollections( ReportDesignerAggregations aggregations,
                                    ReportDesignerChartData chartData ) {
    this.aggregations = aggregations;
    this.chartData = chartData;
  }


  public ReportDesignerAggregations aggregations() {
    return aggregations;
  }

  public ReportDesignerChartData chartData() {
    return chartData;
  }

  public void reload() {
  }
  
  public static ReportDesignerCollections getInstance() {
    return Server.getServer().getComponentOfType( ReportDesignerCollections.class );
  }

}
