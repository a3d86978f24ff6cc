/*
 * Wraps a report definition name in the ReportDefinitionAdapter interface and records whether it
 * denotes one of the built-in FULL or MINIMAL reports. The name-based constructor works this out
 * by comparing the name with each default's caption, while the enum-based constructor marks the
 * report as default directly.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinitionAdapter;

public class SimpleReportDefinitionAdapter implements ReportDefinitionAdapter {

    private String name;

    private DefaultReport defaultReportType;

    private boolean defaultReport;

    public SimpleReportDefinitionAdapter(String name) {
        this.name = name;

        this.defaultReport = true;
        // Captions are fetched with a null first argument and true; a name matching neither
        // caption leaves defaultReportType null and defaultReport false.
        if (name.equals(DefaultReport.FULL.getCaption(null, true))) {
            this.defaultReportType = DefaultReport.FULL;
        } else if (name.equals(DefaultReport.MINIMAL.getCaption(null, true))) {
            this.defaultReportType = DefaultReport.MINIMAL;
        } else {
            this.defaultReport = false;
        }
    }

    /**
     * This constructor leaves name null, so getName returns null and toString prints "null
     * (default)".
     */
    public SimpleReportDefinitionAdapter(DefaultReport defaultReportType) {
        this.defaultReport = true;
        this.defaultReportType = defaultReportType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefaultReport() {
        return defaultReport;
    }

    @Override
    public String toString() {
        return name + (defaultReport ? " (default)" : "");
    }

    @Override
    public DefaultReport getDefaultReportType() {
        return defaultReportType;
    }

}
