/*
 * Validates XML files through the main command line against a schema named by a bare file name,
 * and checks the report it prints.
 */
package com.cyteto.v20.util.xsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.Main;
import com.cyteto.v20.SystemOut;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RelativeSchemaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test
	public void aRelativeSchemaLocationResolvesBesideTheFile() throws Exception {
		// The schema lies in the same temporary folder as the XML files, so order.xsd is resolved
		// relative to each file's own location.
		write( "order.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"order\">"
			+ "<xs:complexType><xs:attribute name=\"qty\" type=\"xs:int\"/></xs:complexType></xs:element></xs:schema>" );
		String head = "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"order.xsd\"";
		String good = validate( write( "good.xml", head + " qty=\"3\"/>" ) );
		String bad = validate( write( "bad.xml", head + " qty=\"three\"/>" ) );
		// A valid file prints Finished. and no problem; the invalid one must name the value
		// 'three' with no schema_reference error, which would mean the schema file itself was not
		// found.
		assertFalse( good, good.contains( "problem" ) );
		assertTrue( good, good.contains( "Finished." ) );
		assertTrue( bad, bad.contains( "'three'" ) );
		assertFalse( bad, bad.contains( "schema_reference" ) );
	}


	private String validate( File xml ) throws Exception {
		// Runs the xml validate command on the file and returns its console output as text.
		return SystemOut.of( () -> Main.main( "xml", "-cmd", "validate", "-xmlFile", xml.getPath() ) );
	}


	private File write( String name, String content ) throws Exception {
		File file = new File( folder.getRoot(), name );
		FileUtils.writeStringToFile( file, content, StandardCharsets.UTF_8 );
		return file;
	}

}
