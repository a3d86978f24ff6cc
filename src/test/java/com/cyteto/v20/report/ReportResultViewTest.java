/*
 * Report tests that each start the running server and log in a user application, then log it out
 * in a finally block so a failed assertion leaves no session open. They cover ReportMaker's result
 * view for CSV output and the Aggregator, through a helper that feeds one single-column row per
 * value. They also cover a column header with no template, sorting in an InMemoryStream, the
 * access-denied flag through a FileStream, and replacing a persisted report selection with a
 * smaller one.
 */
package com.cyteto.v20.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.SimpleReportSelection;
import com.cyteto.v20.report.selection.impl.SimpleReportSelectionEntry;
import com.cyteto.v20.report.stream.FileStream;
import com.cyteto.v20.report.stream.InMemoryStream;
import com.cyteto.v20.report.stream.Row;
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
			// Runs a Rights.User query for one login and wraps the hits as the report rows.
			DocumentList rows = new DocumentList( app.perform( QueryManager.parse( "Rights.User : Login = \"su\"", app, false ) ) );
			StandardReport definition = new StandardReport( app, "Users", app.getTemplate( "Rights", "User" ), DefaultReport.FULL );
			// With CSV output, the result's view must be a FilesetView that has both a FILES and a
			// PRINT tab.
			ReportResult result = ReportMaker.createReportResult( app, definition, rows, OutputFormat.CSV, null );
			assertTrue( result.getView() instanceof FilesetView );
			assertNotNull( result.getView().getFromTab( null, "FILES" ) );
			assertNotNull( result.getView().getFromTab( null, "PRINT" ) );
		} finally {
			app.logout();
		}
	}

	@Test
	public void maximumOfNegativeNumbers() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			// Both inputs are negative, so the expected -3 can only come from comparing the values
			// themselves, not from a starting point of zero.
			assertEquals( -3, aggregate( app, Reporting.AGG_MAX, new Value( -5 ), new Value( -3 ) ).intValue() );
		} finally {
			app.logout();
		}
	}

	@Test
	public void averageLeavesOutEmptyCells() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			// The middle value is an empty FLOAT. Left out, the average is (4.0 + 8.0) / 2 = 6.0;
			// counted as a row, it would be 12.0 / 3 = 4.0.
			assertEquals( 6.0, aggregate( app, Reporting.AGG_AVG, new Value( 4.0 ), new Value( Value.FLOAT ), new Value( 8.0 ) ).doubleValue(), 0.001 );
		} finally {
			app.logout();
		}
	}

	@Test
	public void averageOfWholeNumbersKeepsTheFractionBetweenRows() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			// After two rows, the mean of 1 and 2 is 1.5. The final (1 + 2 + 3) / 3 = 2.0 needs
			// that fraction kept rather than cut to a whole number between rows.
			assertEquals( 2.0, aggregate( app, Reporting.AGG_AVG, new Value( 1 ), new Value( 2 ), new Value( 3 ) ).doubleValue(), 0.001 );
		} finally {
			app.logout();
		}
	}

	@Test
	public void columnHeaderWithoutTemplate() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			ReportDefinition definition = new ReportDefinition( "Test", app );
			// One column with no aggregate and no template; its header falls back to the localized
			// Column caption plus a one-based number, so column index 0 reads as 1.
			definition.add( "Amount", true, Reporting.AGG_NO, false, null, null, 0, 0, 0, 0, false, null, false );
			assertEquals( app.getCaption( "Report", "Column" ) + " 1",
					Report.getColumnHeader( app, definition.get( 0 ), 0, false, false, null ) );
		} finally {
			app.logout();
		}
	}

	@Test
	public void sortsCellsWithoutTemplateByTheirText() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			ReportDefinition definition = new ReportDefinition( "Test", app );
			// Sort key 1 makes this the sort column; with no template, its cells can only be
			// compared by their text.
			definition.add( "Name", true, Reporting.AGG_NO, false, null, null, 0, 0, 0, 0, false, null, false ).setSortKey( "1" );
			InMemoryStream stream = new InMemoryStream( new SortColumns( definition ), app );
			String[] names = { "bob", "ann", "carl" };
			for( int i = 0; i < names.length; i++ ) {
				// Rows go in as bob, ann, carl and must come out in alphabetical order, not in the
				// order they were added.
				ReportCell cell = new ReportCell( 0, null, -1, definition.get( 0 ) );
				cell.setValue( new Value( names[ i ] ) );
				Row row = new Row( i );
				row.set( 0, cell );
				stream.add( row );
			}
			assertEquals( "ann", stream.next().get( 0 ).getValue().stringValue() );
			assertEquals( "bob", stream.next().get( 0 ).getValue().stringValue() );
			assertEquals( "carl", stream.next().get( 0 ).getValue().stringValue() );
		} finally {
			app.logout();
		}
	}

	@Test
	public void fileStreamKeepsDeniedAccess() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			ReportDefinition definition = new ReportDefinition( "Actions", app );
			definition.setDocumentType( "TimedAction" );
			definition.add( "TimedAction", true, Reporting.AGG_NO, false, null, null, 0, 0, 0, 0, false, null, false );
			Report report = Report.createReport( app, definition, new DocumentList(), OutputFormat.CSV, null, null );
			FileStream stream = new FileStream( new SortColumns( definition ), app, 10, report );
			for( int i = 0; i < 2; i++ ) {
				ReportCell cell = new ReportCell( 0, null, -1, definition.get( 0 ) );
				cell.setValue( new Value( "action" + i ) );
				// Only the second of the two cells is marked denied, so each flag value must come
				// back on its own row after passing through the stream.
				cell.setAccessDenied( i == 1 );
				Row row = new Row( i );
				row.set( 0, cell );
				stream.add( row );
			}
			assertFalse( stream.next().get( 0 ).getAccessDenied() );
			assertTrue( stream.next().get( 0 ).getAccessDenied() );
		} finally {
			app.logout();
		}
	}

	@Test
	public void updatedSelectionWithFewerEntriesReloadsWithoutTheRemovedOnes() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		// The selection is declared before the try so the finally can delete whichever object was
		// last assigned to it.
		ReportSelectionPersister persister = app.getComponentOfType( ReportSelectionPersister.class );
		ReportSelection selection = new SimpleReportSelection( "Shrinking" );
		try {
			selection.addSelectionEntry( new SimpleReportSelectionEntry( "User", new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL ), OutputFormat.CSV ) );
			selection.addSelectionEntry( new SimpleReportSelectionEntry( "Group", new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL ), OutputFormat.CSV ) );
			persister.insert( selection );
			// A new selection with the same name and only the User entry replaces the stored one
			// through update. After reload, find must report a size of 1, matching the single
			// entry the update kept.
			selection = new SimpleReportSelection( "Shrinking" );
			selection.addSelectionEntry( new SimpleReportSelectionEntry( "User", new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL ), OutputFormat.CSV ) );
			persister.update( selection );
			persister.reload();
			assertEquals( 1, persister.find( "Shrinking" ).size() );
		} finally {
			persister.delete( selection );
			app.logout();
		}
	}

	/**
	 * Builds a one-column definition with the given aggregate and wraps each value in a cell of
	 * its own row. It feeds the rows one by one to the Aggregator and returns the first entry of
	 * getResults as the column's aggregate.
	 */
	private static Value aggregate( UserApplication app, byte aggregate, Value... values ) throws Exception {
		ReportDefinition definition = new ReportDefinition( "Test", app );
		definition.add( "Amount", true, aggregate, false, null, null, 0, 0, 0, 0, false, null, false );
		Aggregator aggregator = new Aggregator( app, null, definition );
		for( int i = 0; i < values.length; i++ ) {
			ReportCell cell = new ReportCell( 0, null, i, definition.get( 0 ) );
			cell.setValue( values[ i ] );
			Row row = new Row( i );
			row.set( 0, cell );
			aggregator.aggregate( row, null );
		}
		return aggregator.getResults()[ 0 ];
	}

}
