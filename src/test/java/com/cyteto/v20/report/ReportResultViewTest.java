package com.cyteto.v20.report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.FilesetView;

import org.junit.Test;

/**
 * The report of the GUI: its result view is built from FilesetView.rav.
 */
public class ReportResultViewTest {

	@Test
	public void csvReportGivesFilesetView() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			DocumentList rows = new DocumentList( app.perform( QueryManager.parse( "Rights.User : Login = \"su\"", app, false ) ) );
			StandardReport definition = new StandardReport( app, "Users", app.getTemplate( "Rights", "User" ), DefaultReport.FULL );
			ReportResult result = ReportMaker.createReportResult( app, definition, rows, OutputFormat.CSV, null );
			assertTrue( result.getView() instanceof FilesetView );
			assertNotNull( result.getView().getFromTab( null, "FILES" ) );
			assertNotNull( result.getView().getFromTab( null, "PRINT" ) );
		} finally {
			app.logout();
		}
	}

}
