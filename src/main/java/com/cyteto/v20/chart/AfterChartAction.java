/*
 * Shows a chart document in the application and then, if its "Results" collection has any entries,
 * the document linked by the first entry. Both perform overloads take this path, and the context
 * argument is not used.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Shows the chart document and its first result
 */
public class AfterChartAction extends Action {


  private Document chartDocument;


  public AfterChartAction(Document chartDocument) {
    // The action is named by the document's toString, labelled with its display name and given
    // Access.ALL_RIGHTS.
    super( chartDocument.toString(), 
           new LocalizedString(null, chartDocument.getDisplayName()), 
           null, 
           true, 
           true, 
           null, 
           null, 
           null, 
           null, 
           null, 
           null, 
           Access.ALL_RIGHTS);
    this.chartDocument = chartDocument;
  }


  public void perform(Application application) throws Exception {

    perform(application, null);

  }


  public void perform(Application application, Object context) throws Exception {

    try {

      application.show(chartDocument);

      ValueList results = chartDocument.collectionValue("Results");
      // Only the first result is opened. An empty list leaves just the chart shown.
      if ( results.size() > 0 ) {
        // Access or not-found errors for the result are swallowed so the chart stays shown. Other
        // ApplicationExceptions reach the outer catch and are shown to the user.
        try {
          Document result =
            application.getDocument(results.get(0).documentLinkValue());
          application.show(result);
        } catch ( AccessException ex ) {
          // Nothing
        } catch ( DataNotFoundException ex ) {
          // Nothing
        }
      }

    } catch ( ApplicationException ex ) {
      application.show(ex);
    }

  }


}
