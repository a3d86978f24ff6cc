/*
 * Runs the command-line mains of several utilities and compares the text they print, captured by
 * SystemOut.of, with the expected output. Input files are written as UTF-8 into a temporary folder
 * that each test gets fresh. Expected lines are joined with the platform line separator N, so the
 * comparisons hold on any operating system.
 */
package com.cyteto.v20.util;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.SystemOut;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * The small utilities' mains: each reads its arguments or a file and prints what it found.
 */
public class UtilityMainsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String N = System.lineSeparator();


	@Test
	public void csvParser() throws Exception {
		// A quoted field may hold the separator, and a doubled quote inside quotes stands for one
		// quote, so "x ""y""" reads as x "y".
		String csv = write( "t.csv", "a;\"b;c\"\n1;\"x \"\"y\"\"\"\n" ).getPath();
		assertEquals( "Line 1" + N + "Value 1 = a" + N + "Value 2 = b;c" + N
			+ "Line 2" + N + "Value 1 = 1" + N + "Value 2 = x \"y\"" + N,
			SystemOut.of( () -> CSVParser.main( new String[] { csv } ) ) );
	}


	@Test
	public void csvParserReadsWindowsLineEnds() throws Exception {
		// CRLF line ends must leave no carriage return on the last value of a line, such as b and
		// 2.
		String csv = write( "w.csv", "a;b\r\n1;2\r\n" ).getPath();
		assertEquals( "Line 1" + N + "Value 1 = a" + N + "Value 2 = b" + N
			+ "Line 2" + N + "Value 1 = 1" + N + "Value 2 = 2" + N,
			SystemOut.of( () -> CSVParser.main( new String[] { csv } ) ) );
	}


	@Test
	public void characterIterator() throws Exception {
		// From a to c with length 2 the main prints the three two-letter combinations ab, ac and
		// bc, each in ascending order without a repeated letter.
		assertEquals( "1: ab" + N + "2: ac" + N + "3: bc" + N,
			SystemOut.of( () -> CharacterIterator.main( new String[] { "a", "c", "2", "false", "false" } ) ) );
	}


	@Test
	public void tokenizer() throws Exception {
		// Arguments are separator, quote character and text: a quoted token keeps its comma and
		// its quotes, and a backslash-escaped comma stays in the token together with its
		// backslash.
		assertEquals( "a" + N + "\"b,c\"" + N + "d\\,e" + N,
			SystemOut.of( () -> Tokenizer.main( new String[] { ",", "\"", "a,\"b,c\",d\\,e" } ) ) );
	}


	@Test
	public void tokenizerKeepsTextBeforeATwoCharacterSeparator() throws Exception {
		// With the separator ", " a lone comma is ordinary text, so a,, b splits into a, and b.
		assertEquals( "a," + N + "b" + N,
			SystemOut.of( () -> Tokenizer.main( new String[] { ", ", "\"", "a,, b" } ) ) );
	}


	@Test
	public void xmlUtilsLoadsWellFormedXmlOnly() throws Exception {
		String good = write( "good.xml", "<a><b/></a>" ).getPath();
		// A well-formed file loads with no output; a broken one makes main throw
		// SAXParseException.
		assertEquals( "", SystemOut.of( () -> XMLUtils.main( new String[] { "load", good } ) ) );
		try {
			XMLUtils.main( new String[] { "load", write( "bad.xml", "<a><b></a>" ).getPath() } );
			throw new AssertionError( "not well-formed XML was loaded" );
		} catch( SAXParseException expected ) {
		}
	}


	@Test
	public void zipUtilsListsFilesOfADirectory() throws Exception {
		// Entries: a top-level file, the directory entry d/, a file in d and one in the nested
		// d/e.
		File zip = new File( folder.getRoot(), "t.zip" );
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) ) {
			for( String name : new String[] { "top.txt", "d/", "d/f.txt", "d/e/g.txt" } ) {
				out.putNextEntry( new ZipEntry( name ) );
				out.closeEntry();
			}
		}
		// Without the third argument only files directly in d are listed; TRUE adds nested ones,
		// and in both runs the entry d/ itself is not printed.
		assertEquals( "1: d/f.txt" + N,
			SystemOut.of( () -> ZipUtils.main( new String[] { zip.getPath(), "d" } ) ) );
		assertEquals( "1: d/f.txt" + N + "2: d/e/g.txt" + N,
			SystemOut.of( () -> ZipUtils.main( new String[] { zip.getPath(), "d", "TRUE" } ) ) );
	}


	private File write( String name, String content ) throws Exception {
		File file = new File( folder.getRoot(), name );
		FileUtils.writeStringToFile( file, content, StandardCharsets.UTF_8 );
		return file;
	}

}
