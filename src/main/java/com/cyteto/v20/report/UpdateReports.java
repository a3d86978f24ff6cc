package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.gui.ReportSelectionView;

import java.util.List;

public class UpdateReports extends DocumentAction {
  
  public UpdateReports() {
    super();
  }
  
  public void perform() {

    // Notify server and its components
    ReportUtils.markReportsDirty( document.getApplication() );
    if ( ( document.getApplication() instanceof Server ) ||
         ( document.getApplication() instanceof ShellApplication ) ) {
      // Done
      return;
    }

    // If reports are updated on a client, the client's views will be
    // refreshed and the Available Reports collection will be updated
    Application application = document.getApplication();
    List<View> views = application.getViews();
    // Report designer?

    for ( int i = 0; views != null && i < views.size(); ++i ) {

      View view = views.get( i );
      if ( view != null ) {
        // Designers are updated before redisplay so they show the reloaded definitions.
        if ( view instanceof ReportMaker ) {
          ReportMaker designer = ( ReportMaker ) view;
          designer.update();
          designer.redisplay();
        }
        else if ( view instanceof ReportSelectionView ) {
          ReportSelectionView selector = ( ReportSelectionView ) view;
          selector.reloadReportDefinitions();
          selector.redisplay();
        }
      }

    }

    // Current displayed document is a report?
    View currentView = application.getCurrentView();
    if ( currentView != null && currentView.getDocument() != null ) {

      Document currentDocument = currentView.getDocument();
      // Only a displayed, named report document updates the Available Reports collection.
      if ( currentDocument.getType().equals( "Report" ) &&
          currentDocument.hasValue( "Name" ) ) {

        Value nameValue = currentDocument.getValue( "Name" );

        // Update Available Reports Collection
        ValueList availableReportsValueList =
          application.getCollectionManager().getCollection( "QueryManager_AvailableReports" );
        // The name is added with flag value 1.
        availableReportsValueList.add( nameValue, ValueList.DISCARD_DUPLICATE );

        // Refresh views
        for ( int i = 0; views != null && i < views.size(); ++i ) {

          // Like the first loop, this loop skips null entries in the view list.
          View view = views.get( i );
          Document viewDocument = ( view != null ) ? view.getDocument() : null;
          // Any view whose document refers to a report is redisplayed.
          if ( ( viewDocument != null ) && viewDocument.hasValue( "Report" ) ) {
            view.redisplay();
          }
        }
      }
    }
    
  }
  
}
