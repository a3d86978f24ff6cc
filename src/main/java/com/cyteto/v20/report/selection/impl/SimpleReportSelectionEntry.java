/*
 * Plain holder tying one document type to the report definition and output format used for
 * documents of that type; the type is fixed at construction, while the definition and format can
 * be replaced through setters.
 */
package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.selection.ReportSelectionEntry;

/**
 * Model class for a single entry in the "Create Report Selection" dialog.
 *
 */
public class SimpleReportSelectionEntry implements ReportSelectionEntry {

  private String                   documentType;

  private ReportDefinitionAdapter  reportDefinition;

  private OutputFormat             outputFormat;

  public SimpleReportSelectionEntry( String documentType,
    ReportDefinitionAdapter reportDefinition, OutputFormat outputFormat ) {
    this.documentType = documentType;
    this.reportDefinition = reportDefinition;
    this.outputFormat = outputFormat;
  }

  @Override
  public String getDocumentType() {
    return documentType;
  }

  @Override
  public ReportDefinitionAdapter getReportDefinition() {
    return reportDefinition;
  }

  @Override
  public OutputFormat getOutputFormat() {
    return outputFormat;
  }

  @Override
  public void setReportDefinition( ReportDefinitionAdapter reportDefinition ) {
    this.reportDefinition = reportDefinition;
  }
  
  @Override
  public void setOutputFormat( OutputFormat outputFormat ) {
    this.outputFormat = outputFormat;
  }

  @Override
  public String toString() {
    // Produces, for example, "Invoice: <definition> [<format>]", with each part rendered by its
    // own toString; SimpleReportSelection prints its entry list through this.
    return documentType + ": " + reportDefinition + " [" + outputFormat + "]";
  }
}
