/*
 * A two-macro worksheet is built and stored with XlsMacroFile, then loaded back. The first macro
 * runs on a Gui5MacroEngine that has no GUI, and the test checks that the shared MemoryLog has no
 * errors. A second, in-memory macro must then fail with an AssertionFailedException.
 */
package com.cyteto.v20.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.macro.persist.XlsMacroFile;
import com.cyteto.v20.webtest.gui5.Gui5MacroEngine;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Stores a macro with a called sub macro as a worksheet, loads it back and runs it on the engine.
 * Only the engine's own commands run here: the browser steps need the licensed GUI.
 */
public class MacroEngineTest {

	@Test
	public void runsStoredMacroWithCallAndAssertions() throws Exception {
		Macro written = new Macro( "main" );
		written.addStep( new Step( Command.SETVAR, "x", "1" ) );
		written.addStep( new Step( Command.CALL, "sub" ) );
		// The sub macro sets x to 2, yet main must still see 1 here. So the test requires the sub
		// macro's variable to stay apart from the caller's.
		written.addStep( new Step( Command.ASSERT_EQUAL, "1", "$x" ) );
		written.addStep( new Step( Command.EXIT ) );
		// This step follows EXIT and must never run. If it ran, it would log an error and the
		// check on log.hasErrors would fail.
		written.addStep( new Step( Command.ASSERT_EQUAL, "never", "$x" ) );
		// MACRO opens a second macro definition, so the stored file loads back as two macros: main
		// and sub.
		written.addStep( new Step( Command.MACRO, "sub" ) );
		written.addStep( new Step( Command.SETVAR, "x", "2" ) );
		written.addStep( new Step( Command.ASSERT_NOT_EQUAL, "1", "$x" ) );
		File file = File.createTempFile( "macro", ".xls" );
		file.deleteOnExit();
		XlsMacroFile.store( written, file );

		List<Macro> macros = XlsMacroFile.load( file );
		assertEquals( 2, macros.size() );
		MemoryLog log = new MemoryLog();
		Engine engine = new Gui5MacroEngine( null );
		// The context gets the whole loaded list, so that CALL can reach sub by name.
		engine.perform( macros.get( 0 ), new Context( log, macros ) );
		assertFalse( log.toString(), log.hasErrors() );

		Macro failing = new Macro( "failing" );
		failing.addStep( new Step( Command.SETVAR, "y", "a" ) );
		failing.addStep( new Step( Command.ASSERT_EQUAL, "b", "$y" ) );
		try {
			// The failed assertion has to surface as an exception here, not only as a log entry.
			engine.perform( failing, new Context( log, macros ) );
			fail();
		} catch( AssertionFailedException ex ) {
			// getActual gives the value $y resolved to, "a", not the expected "b".
			assertEquals( "a", ex.getActual() );
		}
	}

}
