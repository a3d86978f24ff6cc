package com.cyteto.v20.report.selection;

import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;

/**
 * A ReportSelectionEntry describes which ReportDefinition is used for a given document
 * type, and how it is to be exported.
 */
public interface ReportSelectionEntry {
    
    
    /**
     * The document type to which this report selection entry applies.
     */
    String getDocumentType();


    /**
     * Report definition as a whole. This could be one of the default reports.
     */
    ReportDefinitionAdapter getReportDefinition();
    /**
     * Setting a default report is done by passing an adapter for a default report type rather than
     * a named definition.
     */
    void setReportDefinition( ReportDefinitionAdapter reportDefinition );


    OutputFormat getOutputFormat();
    void setOutputFormat( OutputFormat outputFormat );


}
