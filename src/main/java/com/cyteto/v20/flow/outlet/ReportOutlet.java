/*
 * Collects pushed items as documents and writes them as one report on each flush. push only
 * converts and buffers. flush builds the report through ReportManager, using either the given
 * definition or one derived from the first buffered document, and then clears the buffer. If no
 * definition can be obtained, flush returns and the data stays buffered for the next flush. For
 * example, three pushes followed by a flush give one report with three documents, and a second
 * flush with no new pushes does nothing.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;

/**
 * For PDF, Excel etc. reports.
 */
public class ReportOutlet extends AbstractOutlet {

    /**
     * Null when the four-argument constructor is used, until getReportDefinition derives it.
     */
    private ReportDefinition reportDefinition;
    private ReportManager reportManager;
    private OutputFormat outputFormat;
    /**
     * Holds the documents pushed since the last successful flush.
     */
    private DocumentList reportData = new DocumentList();
    private Application application;
    private String targetDir;

    public ReportOutlet( Application application,
      ReportManager reportManager,
      OutputFormat outputFormat,
      String targetDir ) {

        this.application = application;
        this.reportManager = reportManager;
        this.outputFormat = outputFormat;
        this.targetDir = targetDir;
    }

    public ReportOutlet( Application application,
      ReportManager reportManager,
      ReportDefinition reportDefinition,
      OutputFormat outputFormat,
      String targetDir ) {

        this.application = application;
        this.reportManager = reportManager;
        this.reportDefinition = reportDefinition;
        this.outputFormat = outputFormat;
        this.targetDir = targetDir;
    }

    @Override
    public void push( FlowItem item, FlowContext ctx ) {
        // Each item becomes a document right away, so conversion problems surface at push time.
        reportData.add( ItemUtils.toDocument( application, item ) );
    }

    @Override
    public void flush(FlowContext ctx) {

        // never create an empty report
        if ( reportData.size() > 0 ) {

            ReportDefinition definition = getReportDefinition();
            if ( definition == null ) {
                // data is kept so the next flush can try again
                return;
            }
            // The report's document type is taken from the definition, not from the buffered
            // documents.
            reportManager.perform(
                    reportData,
                    definition,
                    outputFormat, // default output format
                    definition.getDocumentType(),
                    targetDir, // default target dir
                    null );

            // Cleared only after perform returns; if perform throws, the data stays buffered.
            reportData.clear();
        }

    }

    private ReportDefinition getReportDefinition() {

        // Once set, the definition is cached and reused for later flushes, even if those items
        // have a different type.
        if ( reportDefinition == null ) {

            try {
                // Needs reportData to be non-empty, which flush checks first.
                Document sample = reportData.get( 0 ).getDocument( application );
                DocumentTemplate template = sample.getTemplate();
                if ( template == null ) {
                    // create on-the-fly template
                    template = new DocumentBasedTemplate( sample, null, false );
                }

                reportDefinition = new StandardReport( application, sample.getType(), template );
            } catch ( DataNotFoundException ex ) {
                // The failure is only logged, so the definition stays null and flush keeps the
                // data.
                application.log( ex );
            }

        }


        return reportDefinition;
    }

}
