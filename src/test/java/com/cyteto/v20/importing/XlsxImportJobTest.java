/*
 * Checks XlsUtils on in-memory workbooks: how header rows name columns, cell creation past row
 * 32767 and row insertion at that row. It then runs a whole import through ImportView with a
 * superuser application. The import test writes a real .xlsx file and registers a column config
 * under a unique tag. It sets the tag and the upload on the view's document, starts the view, and
 * looks the new users up by login before deleting them.
 */
package com.cyteto.v20.importing;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.base.BasicColumnConfig;
import com.cyteto.v20.importing.base.BasicImportConfig;
import com.cyteto.v20.importing.gui.ImportView;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.poi.XlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * An .xlsx file of a header and two rows, uploaded to the import view, becomes two User documents.
 */
public class XlsxImportJobTest {

	@Test
	public void aWorksheetHasJustTheColumnsOfItsHeader() throws Exception {
		try( Workbook workbook = new XSSFWorkbook() ) {
			Sheet sheet = workbook.createSheet( "Users" );
			sheet.createRow( 0 ).createCell( 0 ).setCellValue( "Login" );
			sheet.createRow( 1 ).createCell( 0 ).setCellValue( "ann" );
			// The header row gives the column names and is not returned as data, so get(0) is the
			// sheet's second row.
			RowList rows = XlsUtils.readWorksheet( workbook, null );
			assertEquals( Arrays.asList( "Login" ), rows.getColumnNames() );
			// A row has as many values as the header has columns, here one.
			assertEquals( 1, rows.get( 0 ).size() );
		}
	}

	@Test
	public void aHeaderFromColumnBNamesTheCellsBelowIt() throws Exception {
		try( Workbook workbook = new XSSFWorkbook() ) {
			Sheet sheet = workbook.createSheet( "Users" );
			// Both cells are in column B, index 1, and the value is still found under the header
			// name.
			sheet.createRow( 0 ).createCell( 1 ).setCellValue( "Login" );
			sheet.createRow( 1 ).createCell( 1 ).setCellValue( "ann" );
			assertEquals( "ann", XlsUtils.readWorksheet( workbook, null ).get( 0, "Login" ) );
		}
	}

	@Test
	public void aMissingCellIsCreatedInRow40000() throws Exception {
		try( Workbook workbook = new XSSFWorkbook() ) {
			Sheet sheet = workbook.createSheet( "Users" );
			// Row 40000 is past the largest short value, 32767; the true argument has the missing
			// row and cell created.
			XlsUtils.getCell( sheet, 40000, (short) 0, true ).setCellValue( "ann" );
			assertEquals( "ann", sheet.getRow( 40000 ).getCell( 0 ).getStringCellValue() );
		}
	}

	@Test
	public void aRowInsertedAt32767MovesTheRowsBelowItDownByOne() throws Exception {
		// HSSFWorkbook is the .xls format; rows 32767 and 32769 hold values and row 32770 exists
		// empty before the insert.
		try( Workbook workbook = new HSSFWorkbook() ) {
			Sheet sheet = workbook.createSheet( "Users" );
			sheet.createRow( 32767 ).createCell( 0 ).setCellValue( "ann" );
			sheet.createRow( 32769 ).createCell( 0 ).setCellValue( "bob" );
			sheet.createRow( 32770 );
			// (short) 32767 is the largest short value. ann moves from 32767 to 32768 and bob from
			// 32769 to 32770.
			XlsUtils.insertRow( sheet, (short) 32767 );
			assertEquals( "ann", sheet.getRow( 32768 ).getCell( 0 ).getStringCellValue() );
			assertEquals( "bob", sheet.getRow( 32770 ).getCell( 0 ).getStringCellValue() );
		}
	}

	@Test
	public void twoXlsxRowsBecomeTwoDocuments() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		String tag = "xlsx" + System.currentTimeMillis();
		File file = File.createTempFile( "users", ".xlsx" );
		try( Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream( file ) ) {
			Sheet sheet = workbook.createSheet( "Users" );
			// A header and two rows; each Name equals its Login so the lookup below can compare
			// them.
			String[][] rows = { { "Login", "Name" }, { tag + "a", tag + "a" }, { tag + "b", tag + "b" } };
			for( int i = 0; i < rows.length; i++ ) {
				Row row = sheet.createRow( i );
				row.createCell( 0 ).setCellValue( rows[ i ][ 0 ] );
				row.createCell( 1 ).setCellValue( rows[ i ][ 1 ] );
			}
			workbook.write( out );
		}
		BasicImportConfig config = new BasicImportConfig( "User" );
		config.addColumnConfig( new BasicColumnConfig( 0, "Login", true ) );
		config.addColumnConfig( new BasicColumnConfig( 1, "Name" ) );
		ImportConfigContainer configs = application.getComponentOfType( ImportConfigContainer.class );
		// The config is registered under the tag, which the view's Config value names below.
		configs.put( tag, config );

		ImportView view = new ImportView( application, configs, application.getComponentOfType( Importer.class ),
			application.getComponentOfType( ProviderContainer.class ), null );
		Document document = view.getDocument();
		// The file is attached to the view document's Upload field under the name users.xlsx.
		server.getFileManager().newFile( document, "Upload", file, "users.xlsx" );
		document.setValue( "Config", tag );
		document.setValue( "OnlyFirst", new Value( false ) );
		document.setValue( "SaveImports", new Value( true ) );
		// The queries follow as soon as start returns, so the test depends on the import having
		// finished by then.
		view.start( null, view );
		try {
			for( String login : new String[] { tag + "a", tag + "b" } ) {
				Query query = Query.create( false, "User" );
				query.add( Query.exp( "Login", "=", new Value( login ) ) );
				assertEquals( login, application.perform( query, "Rights" ).getDocument( 0 ).stringValue( "Name" ) );
			}
		} finally {
			// Users are removed through the access manager by login.
			server.getAccessManager().deleteUser( "0", tag + "a" );
			server.getAccessManager().deleteUser( "0", tag + "b" );
		}
	}

}
