package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.ReportSelection;

import java.util.List;

/**
 *
 * This interface should be implemented if the user should be able to
 * design the report for a chart. This option is available from the
 * end user and must be implemented so to provide one ( or more ) report.
 *
 *
 */

public interface ReportBasedChart
extends
    Chart
{

    /**
     * Returns the report selection for the given chart parameters.
     */
    ReportSelection getReportSelection( ChartParameters parameters );


    /**
     * Returns the report selection stored in a chart definition document.
     */
    ReportSelection getReportSelection( Document definition );


    /**
     * Sample report templates the user can start a design from.
     */
    DocumentTemplate[] createReportSamples();


    void doChart( ChartParameters parameters, View view );


    List getDocumentTypes( ChartParameters parameters );


    /**
     * Tells whether the user may design the report for this chart.
     */
    boolean isDesigneableReport();


    List getAvailableReportSelections();
}
