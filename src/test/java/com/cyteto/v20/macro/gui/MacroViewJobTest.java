/*
 * Each test opens a MacroView for the superuser and feeds it macro files through upload. Upload
 * attaches a file to the view document's Upload field, then fires an "Upload" action, so the file
 * must be registered before the event. The macros the view loaded are counted in the application's
 * LoadedMacros collection. Syntax errors are read from the document's Log field.
 */
package com.cyteto.v20.macro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.macro.Command;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.macro.Step;
import com.cyteto.v20.macro.persist.XlsMacroFile;

import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.Test;

/**
 * The macro view offers the MacroEngine documents of the Clients datastore (template
 * config/templates/clients/MacroEngine_.xml), loads an uploaded file of two macros and reports the
 * syntax error of a file with an unknown command. Running the macros needs a browser (Webtest).
 */
public class MacroViewJobTest {

	@Test
	public void macroViewTakesAnEngineAndTwoMacrosAndReportsASyntaxError() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		Document engine = application.create( "Clients", "MacroEngine" );
		// The time suffix keeps this engine's name apart from engines made by earlier runs.
		engine.setValue( "Name", "Local" + System.currentTimeMillis() );
		engine.setValue( "Url", "http://localhost:8080/projectile/start" );
		// The engine is saved before the view is built. It is deleted with delete(null) at the end
		// of the test.
		engine.save( true );

		MacroView view = new MacroView( application );
		Document document = view.getDocument();
		// The view's document must already hold a link to a MacroEngine document, and that
		// engine's Type must read Webtest.
		assertTrue( document.documentLinkValue( "MacroEngine" ) instanceof DocumentLink );
		assertEquals( "Webtest", application.getDocument( document.documentLinkValue( "MacroEngine" ) ).stringValue( "Type" ) );

		Macro main = new Macro( "main" );
		// Main calls sub, and MACRO sub opens a second definition, so one upload yields two loaded
		// macros.
		main.addStep( new Step( Command.CALL, "sub" ) );
		main.addStep( new Step( Command.MACRO, "sub" ) );
		main.addStep( new Step( Command.SETVAR, "x", "1" ) );
		upload( server, view, main );
		assertEquals( 2, application.getCollectionManager().get( "LoadedMacros" ).size() );

		File bad = File.createTempFile( "bad", ".xlsx" );
		try( org.apache.poi.ss.usermodel.Workbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
		     java.io.OutputStream out = new java.io.FileOutputStream( bad ) ) {
			// The only cell of sheet "Macro" holds a command word the parser does not know.
			workbook.createSheet( "Macro" ).createRow( 0 ).createCell( 0 ).setCellValue( "JUMP" );
			workbook.write( out );
		}
		server.getFileManager().newFile( document, "Upload", bad, bad.getName() );
		view.actionPerformed( new ActionEvent( view, 0, "Upload" ) );
		// The Log text is used as the failure message, so a failing run shows what the view
		// reported instead.
		assertTrue( document.stringValue( "Log" ), document.stringValue( "Log" ).contains( "Unknown command 'JUMP'" ) );
		engine.delete( null );
	}


	@Test
	public void clearEmptiesTheMacroList() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		MacroView view = new MacroView( application );
		Macro main = new Macro( "main" );
		main.addStep( new Step( Command.SETVAR, "x", "1" ) );
		upload( server, view, main );
		// This macro has no MACRO step, so exactly one entry is loaded before Clear empties the
		// list.
		assertEquals( 1, application.getCollectionManager().get( "LoadedMacros" ).size() );

		view.actionPerformed( new ActionEvent( view, 0, "Clear" ) );
		assertEquals( 0, application.getCollectionManager().get( "LoadedMacros" ).size() );
	}


	/**
	 * The macro is stored in a temporary .xls file and registered with the file manager as the
	 * Upload field of the view's document. Only then is the Upload action fired, which makes the
	 * view read the file.
	 */
	private static void upload( Server server, MacroView view, Macro macro ) throws Exception {
		File file = File.createTempFile( "macro", ".xls" );
		XlsMacroFile.store( macro, file );
		server.getFileManager().newFile( view.getDocument(), "Upload", file, file.getName() );
		view.actionPerformed( new ActionEvent( view, 0, "Upload" ) );
	}

}
