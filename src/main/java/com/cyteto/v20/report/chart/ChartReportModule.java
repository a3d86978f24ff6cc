/*
 * Passes the application and the chart report configuration to SimpleModule and adds no behaviour
 * of its own.
 */
package com.cyteto.v20.report.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ChartReportModule
    extends SimpleModule
{

    public ChartReportModule(Application application, DocumentBasedChartReportConfig config )
    {
        super(application, config );
    }

}
