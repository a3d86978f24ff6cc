/*
 * Runs Ant build files through AntUtils.ant and checks what they leave on disk. Each run gets a
 * "dir" property that points at the test's temporary folder, so the build writes its output there.
 * The document tests then read the XML documents back with XmlReader and check collection entries
 * and field order. Tests that need their own input write a document and a build file into the
 * folder with write, bind the task classes with taskdef and run the default target. The DATEV test
 * passes a byte file in through the "source" property, then checks both the XML documents and the
 * byte file written back.
 */
package com.cyteto.v20.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tasks in Ant on the example build file ant/example.xml and on a build file of its kind.
 */
public class AntTasksTest {

	/**
	 * Each test gets a fresh folder, removed afterwards. Its path is handed to every build as
	 * "dir", which is where the builds write and where the tests read.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	@Test
	public void theExampleAppendsRemovesByEntryAndMovesToTheEnd() throws Exception {
		// Runs the "documents" target of the example build. Order.xml can only be found in the
		// temporary folder because the build writes to the path given as dir.
		ant( new File( "ant/example.xml" ), "documents", null );
		Document order = XmlReader.read( new File( folder.getRoot(), "Order.xml" ), "0" );
		// The expected toString gives the size, then each entry's index, type and quoted value.
		// Exactly "gold" and "copper" must remain, in that order.
		assertEquals( "Collection size=2: 0 STRING \"gold\", 1 STRING \"copper\"", order.collectionValue( "Metals" ).toString() );
		// The last field, at index size() - 1, must be Name, so the build has moved it to the end.
		assertEquals( "Name", order.getName( order.size() - 1 ) );
	}


	@Test
	public void entriesGoToEmptyAndMissingCollectionsAndAFieldMovesToTheStart() throws Exception {
		// Colours exists but is an empty COLLECTION, and Tags does not exist at all, so the two
		// adds test both cases.
		File doc = write( "Car.xml", "<Car><Name IsKey=\"1\" Type=\"STRING\">Beetle</Name>"
			+ "<Colours Type=\"COLLECTION\"></Colours><Year Type=\"INTEGER\">1970</Year></Car>" );
		// Each taskdef binds an element name to a task class. The move target "!" must put Year at
		// the start, as the last assertion checks.
		File build = write( "build.xml", "<project default=\"all\">"
			+ "<taskdef name=\"add\" classname=\"com.cyteto.v20.ant.AddCollectionEntryTask\"/>"
			+ "<taskdef name=\"move\" classname=\"com.cyteto.v20.ant.MoveFieldTask\"/>"
			+ "<target name=\"all\"><add file=\"" + doc + "\" field=\"Colours\" value=\"red\"/>"
			+ "<add file=\"" + doc + "\" field=\"Tags\" value=\"classic\"/>"
			+ "<move file=\"" + doc + "\" field=\"Year\" target=\"!\"/></target></project>" );
		// With no target given, the project's default target "all" runs.
		ant( build, null, null );
		Document car = XmlReader.read( doc, "0" );
		assertEquals( "Collection size=1: 0 STRING \"red\"", car.collectionValue( "Colours" ).toString() );
		// The add to the missing Tags field must have created the collection with its single
		// entry.
		assertEquals( "Collection size=1: 0 STRING \"classic\"", car.collectionValue( "Tags" ).toString() );
		assertEquals( "Year", car.getName( 0 ) );
	}


	@Test
	public void aFieldMovesJustBeforeANamedTarget() throws Exception {
		File doc = write( "Car.xml", "<Car><Name IsKey=\"1\" Type=\"STRING\">Beetle</Name>"
			+ "<Colour Type=\"STRING\">red</Colour><Year Type=\"INTEGER\">1970</Year></Car>" );
		File build = write( "build.xml", "<project default=\"all\">"
			+ "<taskdef name=\"move\" classname=\"com.cyteto.v20.ant.MoveFieldTask\"/>"
			+ "<target name=\"all\"><move file=\"" + doc + "\" field=\"Year\" target=\"Name\"/></target></project>" );
		ant( build, null, null );
		Document car = XmlReader.read( doc, "0" );
		// Moving Year before Name turns the order Name, Colour, Year into Year, Name, Colour.
		assertEquals( "Year Name Colour", car.getName( 0 ) + " " + car.getName( 1 ) + " " + car.getName( 2 ) );
	}


	@Test
	public void anEntryAtTheIndexAfterTheLastIsAppended() throws Exception {
		// Colours holds one entry, so index 1 is one past the last entry.
		File doc = write( "Car.xml", "<Car><Name IsKey=\"1\" Type=\"STRING\">Beetle</Name>"
			+ "<Colours Type=\"COLLECTION\"><Element Type=\"STRING\">red</Element></Colours></Car>" );
		File build = write( "build.xml", "<project default=\"all\">"
			+ "<taskdef name=\"add\" classname=\"com.cyteto.v20.ant.AddCollectionEntryTask\"/>"
			+ "<target name=\"all\"><add file=\"" + doc + "\" field=\"Colours\" value=\"blue\" index=\"1\"/></target></project>" );
		ant( build, null, null );
		Document car = XmlReader.read( doc, "0" );
		// An index equal to the current size (1 here) appends the entry after "red" instead of
		// being rejected.
		assertEquals( "Collection size=2: 0 STRING \"red\", 1 STRING \"blue\"", car.collectionValue( "Colours" ).toString() );
	}


	@Test
	public void datevControlFileToDocumentsAndBack() throws Exception {
		// The kne folder is passed to the build as "source", and EV01 inside it is the input file.
		File kne = new File( folder.getRoot(), "kne" );
		String header = "001   1234567Müller    0000100001" + StringUtils.repeat( " ", 95 );
		String entry = "V0000111AB1234567000420000010000010124311224001    00002001 1V01,5,5,SELF  "
			+ StringUtils.repeat( " ", 53 );
		// ISO-8859-1 gives exactly one byte per character, including the umlaut, so the comparison
		// of the written-back file below works byte for byte.
		byte[] ev01 = ( header + entry ).getBytes( StandardCharsets.ISO_8859_1 );
		FileUtils.writeByteArrayToFile( new File( kne, "EV01" ), ev01 );
		ant( new File( "ant/example.xml" ), "datev", kne.getPath() );
		// The two files in datev/xml are read and joined because listFiles gives no fixed order.
		// The check below only needs the text to appear in either file.
		String documents = FileUtils.readFileToString( new File( folder.getRoot(), "datev/xml" ).listFiles()[0], StandardCharsets.UTF_8 )
			+ FileUtils.readFileToString( new File( folder.getRoot(), "datev/xml" ).listFiles()[1], StandardCharsets.UTF_8 );
		// The padded name from the header must appear, trailing spaces included, as the whole text
		// of an element.
		assertTrue( documents, documents.contains( ">Müller   <" ) );
		// The build must write EV01 to datev/kne with the same bytes that were read.
		assertArrayEquals( ev01, FileUtils.readFileToByteArray( new File( folder.getRoot(), "datev/kne/EV01" ) ) );
	}


	/**
	 * A null target runs the build's default target. "source" is set only when a source is given.
	 */
	private void ant( File build, String target, String source ) {
		Map<String,String> properties = new HashMap<>();
		properties.put( "dir", folder.getRoot().getPath() );
		if ( source != null )
			properties.put( "source", source );
		AntUtils.ant( build, null, target, properties, null );
	}


	/**
	 * Writes the content as UTF-8 and returns the file, so its path can go into a build file.
	 */
	private File write( String name, String content ) throws Exception {
		File file = new File( folder.getRoot(), name );
		FileUtils.writeStringToFile( file, content, StandardCharsets.UTF_8 );
		return file;
	}

}
