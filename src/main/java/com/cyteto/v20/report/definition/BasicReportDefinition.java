package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinition;

/**
 * A basic report definition
 */
public class BasicReportDefinition extends ReportDefinition {

   private static final long serialVersionUID = 1L;


   /**
    * Create a report
    * @param reportDocument The report document
    */
   public BasicReportDefinition( Document reportDocument ) {
      // All construction logic lives in ReportDefinition; this class only exposes its
      // constructors.
      super( reportDocument );
   }



   /**
    * Create a report from another report definition
    * @param application              The application
    * @param reportDefinition         The report definition
    */
   public BasicReportDefinition( Application application,
                                 ReportDefinition reportDefinition ) {

      super( application, reportDefinition );
   }



   /**
    * Create a report from a template
    * @param application              The application
    * @param name                     The report name
    * @param template                 The report template
    * @param defaultReportDefinition  The default report
    */
   public BasicReportDefinition( Application application,
                                 String name,
                                 DocumentTemplate template,
                                 DefaultReport defaultReportDefinition ) {

      // The default report is passed through as given.
      super( application, name, template, defaultReportDefinition );

   }


   /**
    * Create a report
    * @param name        The report name
    * @param application The application
    */
   public BasicReportDefinition( String name, Application application ) {

      super( name, application );

   }

}
