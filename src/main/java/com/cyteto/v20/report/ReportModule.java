/*
 * Sets up reporting as a module: construction seeds two server-wide collections used by the report
 * designer, and getMaxLinesAllowed reads per-format line limits from the report configuration
 * document, which ReportManager.checkMax enforces.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.report.definition.ReportTemplates;

public class ReportModule extends SimpleModule implements Reporting {

    public ReportModule(
        Application application,
        DocumentBasedReportConfig config,
        ReportTemplates templates
    ) {
        super( application, config );

        // ReportDesigner_ChartTypes is created only if the server collection manager has none yet,
        // so an existing collection is kept as it is.
        ValueList chartTypes = Server.getServerCollectionManager()
            .getCollection( null, "ReportDesigner_ChartTypes" );
        if ( chartTypes == null ) {
            chartTypes = new ValueList( Server.getServer() );
            // Add failures are ignored and the partly filled list is still stored.
            try {
                chartTypes.add( new Value( 1 ) );
                chartTypes.add( new Value( 2 ) );
                chartTypes.add( new Value( 4 ) );
                chartTypes.add( new Value( 5 ) );
                chartTypes.add( new Value( 6 ) );
                chartTypes.add( new Value( 7 ) );
                chartTypes.add( new Value( 8 ) );
                chartTypes.add( new Value( 9 ) );
                chartTypes.add( new Value( 10 ) );
                chartTypes.add( new Value( 11 ) );
                chartTypes.add( new Value( 12 ) );
                chartTypes.add( new Value( 13 ) );
                chartTypes.add( new Value( 14 ) );
                chartTypes.add( new Value( 15 ) );
                chartTypes.add( new Value( 16 ) );
                chartTypes.add( new Value( 17 ) );
                chartTypes.add( new Value( 18 ) );
                chartTypes.add( new Value( 19 ) );
            }
            catch ( Exception ex ) {
                //Ignored.
            }
            Server.getServerCollectionManager().setCollection(
                "ReportDesigner_ChartTypes",
                chartTypes
            );
        }

        ValueList chartFileFormats = Server.getServerCollectionManager()
            .getCollection( null, "ReportDesigner_ChartFileFormats" );
        // ReportDesigner_ChartFileFormats follows the same create-if-absent rule.
        if ( chartFileFormats == null ) {
            chartFileFormats = new ValueList( Server.getServer() );
            try {
                chartFileFormats.add( new Value( 0 ) );
                chartFileFormats.add( new Value( 1 ) );
            }
            catch ( Exception ex ) {
                //Ignored.
            }
            Server
                .getServerCollectionManager()
                .setCollection( "ReportDesigner_ChartFileFormats", chartFileFormats );
        }
    }

    /**
     * Maps the format to a key suffix and reads MaxLines plus that suffix from the config
     * document, so XLSX reads MaxLinesXlsx. Formats without a suffix, such as XML, and missing or
     * null values give -1, which checkMax treats as no limit.
     */
    public int getMaxLinesAllowed( OutputFormat format ) {
        String suffix = null;
        if ( format == OutputFormat.CSV ) {
            suffix = "Csv";
        }
        else if ( format == OutputFormat.HTML ) {
            suffix = "Html";
        }
        else if ( format == OutputFormat.PDF ) {
            suffix = "Pdf";
        }
        else if ( format == OutputFormat.RTF ) {
            suffix = "Rtf";
        }
        else if ( format == OutputFormat.VIEW ) {
            suffix = "View";
        }
        else if ( format == OutputFormat.XLS ) {
            suffix = "Xls";
        }
        else if ( format == OutputFormat.XLSX ) {
            suffix = "Xlsx";
        }
        else {
            return -1;
        }
        // Relies on the module's config being a DocumentBasedReportConfig, the type the
        // constructor accepts.
        Value limit = ( (DocumentBasedReportConfig) config ).getDocument().getValue(
            "MaxLines" + suffix
        );
        if ( limit == null || limit.isNull() ) {
            return -1;
        }
        else {
            return limit.intValue();
        }
    }
}
