/*
 * Collects status documents for a set of open ballots and shows them as a standard "Workflows"
 * report, or only an info message when the set is empty. The constructor fetches the open ballots
 * of one document from the BallotManager component and passes them to showReport, which
 * UserInitiatedWorkflows also calls with its own ballot set. showReport turns each ballot into a
 * BallotStatus document, gathers these in a CollectionDocument and hands that collection to the
 * ReportManager, whose result view the application then shows.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.util.Collection;
import java.util.Iterator;

public class DocumentRunningWorkflows {

    /**
     * All work happens during construction: creating the object fetches the document's open
     * ballots and shows the report at once, and the instance keeps no state.
     */
    public DocumentRunningWorkflows( Document document ) {
        Application application = document.getApplication();
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        Collection<Ballot> ballots = ballotManager.getOpenBallotsForDocument( document );
        showReport( ballots, application );
    }

    public static void showReport(
            Collection<Ballot> ballots, Application application ) {
        // The empty case must be handled here because the report below reads its template from
        // document 0 of the collection, which exists only when at least one ballot was added.
        if( ballots.size() == 0 ) {
            application.getCurrentView().showMessage(
                    ViewDialog.INFO,
                    new LocalizedString( "System", "No ballots found" ) );
        }
        else {
            DirectoryService directoryService
                    = application.getComponentOfType( DirectoryService.class );
            WorkflowContainer workflowContainer =
                    application.getComponentOfType( WorkflowContainer.class );
            CollectionDocument statusReport =
                    new CollectionDocument( application, false );
            Iterator<Ballot> i = ballots.iterator();
            while( i.hasNext() ) {
                Ballot ballot = i.next();
                BallotStatus ballotStatus = new BallotStatus( application,
                        directoryService, ballot, workflowContainer );
                // Each ballot contributes exactly one status document, added in the collection's
                // iteration order.
                statusReport.addDocument( ballotStatus.createDocument() );
            }
            ReportManager reportManager =
                    application.getComponentOfType( ReportManager.class );
            // The template of the first status document is used for the whole report, which treats
            // every status document as having that same template.
            DocumentTemplate template = statusReport.getDocument( 0 ).getTemplate();
            ReportDefinition reportDefinition = new StandardReport( application,
                    "Workflows", template );
            reportDefinition.setTitle( application.getCaption( "Workflow",
                    "Workflow status" ) );
            // Subtotals and totals are both turned off, and collection values are printed one per
            // line.
            reportDefinition.setShowSubTotals( ShowSums.NONE );
            reportDefinition.setShowTotals( ShowSums.NONE );
            reportDefinition.setCollectionDisplay( CollectionDisplay.NewLineSeparated );
            // The result is produced in VIEW format for the template's type, and its view is what
            // the application shows.
            ReportResult report = reportManager.perform( statusReport,
                    reportDefinition, OutputFormat.VIEW, template.getType() );
            application.show( report.getView() );
        }
    }


}
