/*
 * Runs the flow command line's main with a setup script and an LDAP properties file. Console input
 * is a single empty line, and the output printed during the run is captured. The script prints the
 * host from the file named by the ldap.properties system property and the value of flow.test,
 * which must be "true". Afterwards console input, both system properties and the root logger's
 * appenders are restored.
 */
package com.cyteto.v20.flow.base;

import static org.junit.Assert.assertTrue;

import com.cyteto.v20.SystemOut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CliTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test
	public void runsTheSetupScriptWithTheLdapProperties() throws Exception {
		File script = new File( folder.getRoot(), "Setup.bsh" );
		// The script reads the file whose path is in the ldap.properties system property, so that
		// property must be set while Cli runs.
		FileUtils.writeStringToFile( script, "public class Setup { public Setup( parameters ) {\n"
			+ "  p = new java.util.Properties();\n"
			+ "  p.load( new java.io.FileReader( System.getProperty( \"ldap.properties\" ) ) );\n"
			+ "  print( \"ldap host: \" + p.getProperty( \"host\" ) + \" test: \" + System.getProperty( \"flow.test\" ) ); } }",
			StandardCharsets.UTF_8 );
		File ldap = new File( folder.getRoot(), "ldap.properties" );
		FileUtils.writeStringToFile( ldap, "host=ldap.example.org\n", StandardCharsets.UTF_8 );

		InputStream in = System.in;
		// Snapshot of the root logger's appenders, so the finally block removes only those added
		// during the run.
		List<?> appenders = Collections.list( Logger.getRootLogger().getAllAppenders() );
		System.setIn( new ByteArrayInputStream( "\n".getBytes() ) );
		try {
			// The script comes first and the properties file second in the arguments.
			String out = SystemOut.of( () -> Cli.main( new String[] { script.getPath(), ldap.getPath() } ) );
			assertTrue( out, out.contains( "ldap host: ldap.example.org test: true" ) );
		} finally {
			System.setIn( in );
			System.clearProperty( "flow.test" );
			System.clearProperty( "ldap.properties" );
			// Cli configures log4j for the console; the other tests keep their own logging
			for( Object appender : Collections.list( Logger.getRootLogger().getAllAppenders() ) )
				if( !appenders.contains( appender ) )
					Logger.getRootLogger().removeAppender( (Appender)appender );
		}
	}

}
