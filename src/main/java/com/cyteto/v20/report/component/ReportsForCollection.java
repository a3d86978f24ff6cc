/*
 * Opens a report selection view for a collection document. The action takes the document shown in
 * the source view, wraps its "Entries" collection in a document list, and shows a selection view
 * built with the default output format. Any other document type only logs a warning.
 */
package com.cyteto.v20.report.component;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;

public class ReportsForCollection extends GeneralAction {

    @Override
    public void perform( Object source ) {

        ReportManager reportManager = application.getComponentOfType( ReportManager.class );

        // The source must be a View; any other object makes this cast throw a ClassCastException.
        View view = ( View ) source;
        Document current = view.getDocument();

        if( current.getType().equals( "Collection" ) ) {

            DocumentList documents = new DocumentList( application,
                    current.collectionValue( "Entries" ) );

            View reportView = reportManager.createReportSelectionView(
                    new DefaultReportSelection( application, reportManager,
                            documents, OutputFormat.DEFAULT ), documents );

            application.show( reportView );

        } else {

            application.log( "Warning: Reports for collection called on a non-collection document" );

        }

    }

}
