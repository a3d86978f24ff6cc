/*
 * Before the tests, start writes a flat ODF Writer template with a table named Users. Report
 * builds two unsaved User documents in the Rights datastore and a report definition naming that
 * template, table and output format, with columns Login, Name and Id. ReportMaker then turns them
 * into the first result file. One test reads content.xml of the ODT and the first page of the PDF;
 * the other points the office config at a closed port and expects a connection failure.
 */
package com.cyteto.v20.openoffice.report;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.openoffice.config.DefaultOfficeConfig;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.Reporting;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An office report: LibreOffice (started by the connection, as Office_Default.xml says) fills a
 * Writer template from two documents and stores it as Writer document and as PDF (the entry of the
 * shipped collection Printing_OutputMode that the designer's OpenOffice tab offers).
 */
public class OpenOfficeReportTest {

	/**
	 * A header row and a row of ${Login}, ${Name} and ${Id} placeholders. The assertions need that
	 * row filled for both documents, with no ${ left over.
	 */
	private static final String TEMPLATE =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
		+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
		+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
		+ " office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.text\">"
		+ "<office:body><office:text><text:p>Users</text:p>"
		+ "<table:table table:name=\"Users\"><table:table-column table:number-columns-repeated=\"3\"/>"
		+ "<table:table-row><table:table-cell><text:p>Login</text:p></table:table-cell>"
		+ "<table:table-cell><text:p>Name</text:p></table:table-cell><table:table-cell><text:p>Id</text:p></table:table-cell></table:table-row>"
		+ "<table:table-row><table:table-cell><text:p>${Login}</text:p></table:table-cell>"
		+ "<table:table-cell><text:p>${Name}</text:p></table:table-cell><table:table-cell><text:p>${Id}</text:p></table:table-cell></table:table-row>"
		+ "</table:table></office:text></office:body></office:document>\n";

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		File templates = Fullname.fullname( new File( "config/templates/ootemplates/report" ) );
		// Mkdirs creates the folder when it is missing. The template file is rewritten on every
		// run.
		templates.mkdirs();
		Files.write( new File( templates, "Users.fodt" ).toPath(), TEMPLATE.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** The office report of the users annika (Anni, 31) and bertold (Berti, 52) in the given output format. */
	private static File report( String outputFormat ) throws Exception {
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		app.setCurrentDatastore( app.getDatastore( "Rights" ) );
		DocumentList users = new DocumentList();
		for( String[] row : new String[][] { { "annika", "Anni", "31" }, { "bertold", "Berti", "52" } } ) {
			// Users are created but never saved; they reach the report only through the list.
			Document user = app.create( "User" );
			user.setValue( "Login", row[ 0 ] );
			user.setValue( "Name", row[ 1 ] );
			user.setValue( "Id", Integer.parseInt( row[ 2 ] ) );
			users.add( user );
		}
		// a new definition with its defaults, as the designer starts one (FixHeader ticked)
		Document stored = new ReportDefinition( "Users", app ).toDocument( app );
		stored.setValue( "DocumentType", "User" );
		stored.setValue( "Datastore", "Rights" );
		stored.setValue( "OpenOffice_Template", "Users.fodt" );
		stored.setValue( "OpenOffice_TableName", "Users" );
		stored.setValue( "OpenOffice_OutputFormat", outputFormat );
		// The definition is built from the edited document, so it carries the template, table and
		// output format set above.
		ReportDefinition definition = new ReportDefinition( stored );
		// The column names match the template's placeholders by name.
		definition.add( "Login", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, null, false );
		definition.add( "Name", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, null, false );
		definition.add( "Id", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, null, false );
		return ReportMaker.createReportResult( app, definition, users, OutputFormat.OPENOFFICE, null ).getFiles().get( 0 );
	}

	@Test
	public void fillsTemplateOfThreeColumnsFromTwoDocumentsAsWriterDocumentAndPdf() throws Exception {
		String content;
		try( ZipFile odt = new ZipFile( report( "ODT" ) ) ) {
			// An ODT file is a zip archive, and its text body is the content.xml entry.
			content = IOUtils.toString( odt.getInputStream( odt.getEntry( "content.xml" ) ), StandardCharsets.UTF_8 );
		}
		// (?s) lets the dot match line breaks. The six values must appear in row order, and no
		// placeholder may remain.
		assertTrue( content, content.matches( "(?s).*>annika<.*>Anni<.*>31<.*>bertold<.*>Berti<.*>52<.*" ) && !content.contains( "${" ) );

		ValueList outputModes = Server.getServerCollectionManager().getCollection( "0", "Printing_OutputMode" );
		// The PDF format is taken from the shipped Printing_OutputMode entry whose value is "PDF",
		// so the test uses the entry the designer offers.
		PdfReader pdf = new PdfReader( report( outputModes.get( outputModes.getIndex( new Value( "PDF" ) ) ).stringValue() ).getPath() );
		// Only page 1 is read, so both rows must fall on it.
		String text = new PdfTextExtractor( pdf ).getTextFromPage( 1 );
		pdf.close();
		assertTrue( text, text.matches( "(?s).*annika.*Anni.*31.*bertold.*Berti.*52.*" ) );
	}

	@Test
	public void unreachableOfficeGivesTheConnectionMessage() throws Exception {
		DefaultOfficeConfig config = Server.getServer().getComponentOfType( DefaultOfficeConfig.class );
		// The socket is opened on port 0 and closed right away, which leaves a port number with
		// nothing listening on it.
		try( ServerSocket free = new ServerSocket( 0 ) ) {
			config.setPort( free.getLocalPort() );
		}
		// The executable is cleared as well as the port, so the report cannot reach an office.
		config.setOfficeExecutable( null );
		// Only one try is allowed. The property is cleared in finally.
		System.setProperty( "bsm.openoffice.performTries", "1" );
		try {
			report( "ODT" );
			fail( "no office, but a report" );
		} catch( RuntimeException ex ) {
			// The exception's text must name the failed connection.
			assertTrue( ex.toString(), ex.toString().contains( "connection failed" ) );
		} finally {
			System.clearProperty( "bsm.openoffice.performTries" );
			// Reload is used to undo setPort and setOfficeExecutable for the other test.
			config.reload();
		}
	}

}
