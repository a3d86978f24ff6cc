/*
 * Runs the command-line Main with module arguments and checks what it prints, captured through
 * SystemOut: the usage text for an unknown module, XML schema validation, and script files run by
 * the webtest module. One test drives a test engine's CheckLoggedIn step directly. Every file is
 * written into the JUnit temporary folder, which the rule removes after each test.
 */
package com.cyteto.v20;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.webtest.gui4.script.AbstractTestEngine;
import com.cyteto.v20.webtest.gui4.script.Action;
import com.cyteto.v20.webtest.gui4.script.Result;
import com.cyteto.v20.webtest.gui4.script.SessionInfo;
import com.cyteto.v20.webtest.gui4.script.Step;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test
	public void unknownModulePrintsUsage() throws Exception {
		String out = SystemOut.of( () -> Main.main( "nosuch" ) );
		assertTrue( out, out.startsWith( "Unknown module nosuch" ) );
		assertTrue( out, out.contains( "xml ............. xml processing" ) );
	}


	@Test
	public void xmlValidatePrintsTheProblems() throws Exception {
		// The schema declares one element, a, with an int attribute n, so n="3" validates and
		// n="x" does not.
		File xsd = write( "a.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\">"
			+ "<xs:complexType><xs:attribute name=\"n\" type=\"xs:int\"/></xs:complexType></xs:element></xs:schema>" );
		String schema = xsd.toURI().toString();
		String good = SystemOut.of( () -> Main.main( "xml", "-cmd", "validate", "-xmlFile",
			write( "good.xml", "<a n=\"3\"/>" ).getPath(), "-schemaLocation", schema ) );
		String bad = SystemOut.of( () -> Main.main( "xml", "-cmd", "validate", "-xmlFile",
			write( "bad.xml", "<a n=\"x\"/>" ).getPath(), "-schemaLocation", schema ) );
		assertFalse( good, good.contains( "problem" ) );
		assertTrue( good, good.contains( "Finished." ) );
		// The bad file's problem is reported with its line and position and with the offending
		// value quoted.
		assertTrue( bad, bad.contains( "line:1 pos:" ) && bad.contains( "'x'" ) );
	}


	@Test
	public void webtestRunsItsScript() throws Exception {
		// The script's constructor gets the context and prints the url from the system entry's
		// config, so the output shows the -url argument reached the script.
		write( "Probe.bsh", "public class Probe { public Probe( context ) {"
			+ " print( \"url: \" + context.get( \"system\" ).getConfig().url ); } }" );
		String out = SystemOut.of( () -> Main.main( "webtest", "-homeDir", folder.getRoot().getPath(),
			"-scriptFile", "Probe.bsh", "-url", "http://localhost:8080/projectile/start" ) );
		assertTrue( out, out.contains( "url: http://localhost:8080/projectile/start" ) );
		// The status line counts one finished run and none waiting or running.
		assertTrue( out, out.contains( "Waiting / Running / Finished: 0 / 0 / 1" ) );
	}


	@Test
	public void webtestScriptGetsTheIdOfAGridCell() throws Exception {
		// The script builds an anonymous Selenium whose getEval always returns the same id. This
		// checks that getCellId passes that answer through, with no real browser.
		write( "CellProbe.bsh", "public class CellProbe { public CellProbe( context ) {"
			+ " selenium = new com.thoughtworks.selenium.Selenium() { String getEval( String s ) { return \"ext-gen7\"; } };"
			+ " browser = new com.cyteto.v20.webtest.gui4.Gui4Browser( selenium, null, null );"
			+ " print( \"cell: \" + browser.getCellId( \"Main\", \"Items\", 0, 1 ) ); } }" );
		String out = SystemOut.of( () -> Main.main( "webtest", "-homeDir", folder.getRoot().getPath(),
			"-scriptFile", "CellProbe.bsh", "-url", "http://localhost:8080/projectile/start" ) );
		assertTrue( out, out.contains( "cell: ext-gen7" ) );
	}


	@Test
	public void webtestChecksLoggedInWithoutAName() throws Exception {
		SessionInfo loggedIn = new SessionInfo();
		loggedIn.isLoggedIn = true;
		// Every overridden method does nothing except two: getSessionInfo, which reports a session
		// that is logged in but has no name, and translate, which returns the message unchanged.
		AbstractTestEngine engine = new AbstractTestEngine() {
			public Result createDocument( String documentType ) { return null; }
			public Result fieldAction( Step step ) { return null; }
			public Result save( Step step ) { return null; }
			public Result setFieldValue( String field, String expression ) { return null; }
			public Result login( Step step, String login, String password ) { return null; }
			public Result logoff( Step step ) { return null; }
			public SessionInfo getSessionInfo() { return loggedIn; }
			public String getFieldValue( String field ) { return null; }
			public String translate( String group, String message ) { return message; }
		};
		// CheckLoggedIn must pass on isLoggedIn alone; the step is built with a null second
		// argument.
		Result result = engine.performStep( new Step( Action.CheckLoggedIn, null ) );
		assertTrue( result.toString(), result.isOk() );
	}


	private File write( String name, String content ) throws Exception {
		File file = new File( folder.getRoot(), name );
		FileUtils.writeStringToFile( file, content, StandardCharsets.UTF_8 );
		return file;
	}

}
