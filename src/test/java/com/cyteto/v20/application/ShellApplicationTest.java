/*
 * Starts ShellApplication in a child JVM on a fresh copy of the application directory, logged in
 * as su. It writes one script line and "." to the child's standard input, then checks the exit
 * code and the output.
 */
package com.cyteto.v20.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class ShellApplicationTest {


	/**
	 * Its own JVM, since the shell starts its own server (MariaDB on localhost) and ends with System.exit.
	 */
	@Test
	public void logsInAndRunsTheLinesRead() throws Exception {
		File dir = new File( "target/shell-application" );
		// Deleting first keeps leftovers of an earlier run out of the copy.
		FileUtils.deleteDirectory( dir );
		FileUtils.copyDirectory( new File( "application" ), dir );
		File output = new File( "target/shell-application.out" );
		// The child uses the same java binary and class path as the test JVM. Its arguments are
		// the directory, the login and the password, in that order.
		Process shell = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
			"-cp", System.getProperty( "java.class.path" ), ShellApplication.class.getName(), dir.getPath(), "su", "su" )
			.redirectErrorStream( true ).redirectOutput( output ).start();
		try {
			// Closing the stream ends the child's input after the line and ".", which lets the
			// shell finish and exit.
			try( OutputStream in = shell.getOutputStream() ) {
				in.write( "java.lang.System.out.println( 'user: ' + application.getUser().getLogin() )\n.\n"
					.getBytes( StandardCharsets.UTF_8 ) );
			}
			assertTrue( "shell did not end", shell.waitFor( 5, TimeUnit.MINUTES ) );
		} finally {
			// Kills the child if the wait timed out or threw. After a normal end the process is
			// already gone.
			shell.destroyForcibly();
		}
		String out = FileUtils.readFileToString( output, StandardCharsets.UTF_8 );
		// Passing out as the message shows the shell's output when the check fails.
		assertEquals( out, 0, shell.exitValue() );
		// the line and its repetition (".")
		assertEquals( out, 2, StringUtils.countMatches( out, "user: su" + System.lineSeparator() ) );
		assertTrue( out, out.contains( "(0:0) (. = last command) > " ) );
	}

}
