/*
 * Builds import column configs from a report definition document. Each visible, imported report
 * column becomes a ReportBasedColumnConfig aimed at the field that the column resolves to in the
 * template. load reloads the report document, calls clear, parses the report against the given
 * template, and adds configs in report order. reload repeats this but shows any failure through
 * the application instead of throwing. The super constructor receives the report's DocumentType,
 * or null when it is absent.
 */
package com.cyteto.v20.importing.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.importing.base.BasicImportConfig;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.poi.XlsUtils;

public class ReportBasedImportConfig extends BasicImportConfig {
  
  public ReportBasedImportConfig(
      Document reportDocument, 
      DocumentTemplate documentTemplate)
      throws NoSuchPathException, ParseException, DatastoreException {
    super(reportDocument.has("DocumentType") 
      ? reportDocument.stringValue("DocumentType") 
      : null);
    this.reportDocument = reportDocument;
    this.documentTemplate = documentTemplate;
    load();
  }
  
  /**
   * The constructor calls this method, and reload calls it again.
   */
  public void load() 
      throws ParseException, NoSuchPathException, DatastoreException {
    this.reportDocument.reload();
    clear();
    Application application = this.reportDocument.getApplication();
    ReportDefinition report = new ReportDefinition(reportDocument);
    report.setTemplate(this.documentTemplate);
    report.parseAll(this.reportDocument.getApplication());
    DocumentTemplate template = report.getTemplate();
    // index counts every report column, including skipped ones, so the default source position
    // matches the report position: if column 0 is hidden, column 1 still reads source index 1.
    int index = 0;
    for ( ReportColumn column : report ) {
      DocumentTemplate targetTemplate = column.getTargetTemplate(
        template, 
        report.getInternational(),
        application);
      int targetIndex = column.getTargetIndex(
        template,
        report.getInternational(),
        application);
      String fieldName = targetTemplate.getName(targetIndex);
      if ( column.isVisible() && column.isImported() ) {
        int columnNumber = index;
        // An explicit import column is first read as a spreadsheet column reference; if XlsUtils
        // throws, it is read as a plain number with Value.toInt.
        if ( J.notEmpty(column.getImportColumn()) ) {
          try {
            columnNumber = XlsUtils.getXlsColumnIndex(column.getImportColumn());
          } catch( Exception ex ) {
            columnNumber = Value.toInt(column.getImportColumn());
          }
        }
        // A new link format pool is created for each imported column, bound to the current
        // datastore.
        DocumentLinkFormatPool documentLinkFormatPool = new DocumentLinkFormatPool(
          application.getCurrentDatastore(), 
          application);
        addColumnConfig(
          new ReportBasedColumnConfig(
            report, 
            fieldName, 
            columnNumber, 
            targetTemplate,
            column,
            this,
            documentLinkFormatPool));
      }
      ++index;
    }
  }
  
  @Override
  public void reload() {
    try {
      load();
    } catch( Exception ex ) {
      this.reportDocument.getApplication().show(ex);
    }
  }

  private Document reportDocument;
  private DocumentTemplate documentTemplate;
}
