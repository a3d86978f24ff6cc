/*
 * Builds a default report selection with one entry per distinct document type. Each type is paired
 * with the alphabetically first report the report container offers for it, or with the minimal
 * default report when it offers none. One constructor derives the types from documents and the
 * other takes them directly. Both name the selection by wrapping the default name in square
 * brackets, give each entry the same output format, and add entries through the inherited
 * addSelectionEntry.
 */
package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default selection for a list of documents. This works by inspecting the document
 * types of the documents and finding a suitable report from the report container.
 *
 */
public class DefaultReportSelection extends SimpleReportSelection {

  public DefaultReportSelection( ReportManager reportManager, CollectionDocument reportData,
          OutputFormat outputFormat ) {
    // Wraps the collection in a DocumentList, takes the application from the collection itself,
    // then reuses the list-based constructor.
    this( reportData.getApplication(), reportManager, new DocumentList( reportData ),
            outputFormat );
  }

  public DefaultReportSelection( Application application, ReportManager reportManager,
          DocumentList reportData, OutputFormat outputFormat ) {
    super( "[" + getDefaultSelectionName().toString(application) + "]" );

    // Distinct types are kept in first-seen order, so documents of types A, B, A yield entries A
    // then B; a list with contains is used rather than a set to keep that order.
    List<String> documentTypes = new ArrayList<String>();
    for ( Document document : reportData ) {
      if ( !documentTypes.contains( document.getDocumentType() ) ) {
        documentTypes.add( document.getDocumentType() );
      }
    }

    for ( String documentType : documentTypes ) {
      // The names are copied into an ArrayList because Collections.sort needs a mutable List. The
      // collator orders them by the application's locale, so for the names "Summary" and "Invoice"
      // the entry gets "Invoice".
      List<String> reports = new ArrayList<String>(
              reportManager.getReportContainer().getNames( application, documentType ) );
      Collections.sort( reports, Collator.getInstance( application.getLocale() ) );

      ReportDefinitionAdapter reportDefinition;
      if ( reports.size() > 0 ) {
        reportDefinition = new SimpleReportDefinitionAdapter( reports.get( 0 ) );
      } else {
        // In case no report exists for a document type, we use a minimal report instead.
        reportDefinition = new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL );
      }

      addSelectionEntry( new SimpleReportSelectionEntry( documentType, reportDefinition,
              outputFormat ) );
    }
  }

  public DefaultReportSelection( ReportManager reportManager, Application application,
          Collection<String> documentTypes, OutputFormat outputFormat ) {
    super( "[" + getDefaultSelectionName().toString(application) + "]" );

    // Makes the same report choice as the list-based constructor, but each element of the given
    // collection becomes an entry as it stands, in its iteration order.
    for ( String documentType : documentTypes ) {
      List<String> reports = new ArrayList<String>(
              reportManager.getReportContainer().getNames( application, documentType ) );
      Collections.sort( reports, Collator.getInstance( application.getLocale() ) );

      ReportDefinitionAdapter reportDefinition;
      if ( reports.size() > 0 ) {
        reportDefinition = new SimpleReportDefinitionAdapter( reports.get( 0 ) );
      } else {
        // In case no report exists for a document type, we use a minimal report instead.
        reportDefinition = new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL );
      }

      addSelectionEntry( new SimpleReportSelectionEntry( documentType, reportDefinition,
              outputFormat ) );
    }
  }

  public static LocalizedString getDefaultSelectionName() {
    return new LocalizedString( "System", "New report selection" );
  }
}
