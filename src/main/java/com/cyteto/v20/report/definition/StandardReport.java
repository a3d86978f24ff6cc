/*
 * A concrete ReportDefinition that only forwards its constructor arguments to the superclass and
 * adds no behaviour of its own. Two constructors take an Application, and the third takes a
 * translator, a client id and a maximum figure age instead.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinition;

/**
 * A standard report definition.
 */
public class StandardReport extends ReportDefinition {

    private static final long serialVersionUID = 1L;


    /**
     * Uses DefaultReport.FULL as the default report type when none is given.
     */
    public StandardReport(Application application, String name, DocumentTemplate type) {
        this(application, name, type, DefaultReport.FULL);
    }

    public StandardReport(Application application, String name, DocumentTemplate type, DefaultReport defaultReportType) {
        super(application, name, type, defaultReportType);
    }

    /**
     * This variant takes no Application; translator, clientId and maxAgeOfFigures reach the
     * superclass unchanged.
     */
    public StandardReport(
            String name,
            DocumentTemplate type,
            DefaultReport defaultReportType,
            AppFreeTranslator translator,
            String clientId,
            double maxAgeOfFigures) {

        super(name, type, defaultReportType, translator, clientId, maxAgeOfFigures);
    }

}
