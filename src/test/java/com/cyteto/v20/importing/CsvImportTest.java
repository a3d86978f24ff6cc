/*
 * Drives the importer against a running server and the Rights datastore, first row by row from
 * parsed CSV text and then through a provider with a row range. A last test writes a CSV file and
 * reads it back. Each import test builds a column configuration for User documents and uses a
 * time-based tag so that its logins are unique per run. It deletes the matching users in a finally
 * block. importCsv feeds parsed lines to importRowImpl and counts the rows reported as imported,
 * and load finds users by login.
 */
package com.cyteto.v20.importing;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.text.CSVDocument;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.base.AbstractProvider;
import com.cyteto.v20.importing.base.BasicColumnConfig;
import com.cyteto.v20.importing.base.BasicImportConfig;
import com.cyteto.v20.importing.base.ImporterImpl;
import com.cyteto.v20.importing.base.SimpleRowData;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.CSVParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Imports CSV rows into User documents through a registered import configuration, then again as
 * an update of the same documents.
 */
public class CsvImportTest {

	@Test
	public void importsCsvRowsAndUpdatesThemByKey() throws Exception {
		// The server must be running before ComponentApplication is built and before the helpers
		// call Server.getServer.
		RunningServer.start();
		// the Rights datastore holds the User template
		Application application = new ComponentApplication( "0" );
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		// The id stays between 1000000 and 1000999999; a remainder of 123456 gives 1123456, and
		// the second row uses id + 1.
		long id = 1000000 + System.currentTimeMillis() % 1000000000;
		String tag = "imp" + id;
		BasicImportConfig config = new BasicImportConfig( "User" );
		config.addColumnConfig( new BasicColumnConfig( 0, "Id" ) );
		// Login is the only column given the extra true flag; the second import finds Ann's
		// document again by it.
		config.addColumnConfig( new BasicColumnConfig( 1, "Login", true ) );
		config.addColumnConfig( new BasicColumnConfig( 2, "Name" ) );
		config.addColumnConfig( new BasicColumnConfig( 3, "Email" ) );
		application.getComponentOfType( ImportConfigContainer.class ).put( tag, config );
		// The config is read back from the container, so the importer works with what the
		// container returns.
		ImportConfig registered = application.getComponentOfType( ImportConfigContainer.class ).get( tag );
		ImporterImpl importer = (ImporterImpl)application.getComponentOfType( Importer.class );
		try {
			// Both rows are new, so both count, including Bob's row with an empty Email field.
			assertEquals( 2, importCsv( importer, registered, id + ";" + tag + "a;Ann;ann@example.org\n" + ( id + 1 ) + ";" + tag + "b;Bob;\n" ) );
			assertEquals( "Ann", load( tag + "a" ).getDocument( 0 ).stringValue( "Name" ) );
			// the same key again updates the document; an unchanged row is not imported
			assertEquals( 1, importCsv( importer, registered, id + ";" + tag + "a;Anne;ann@example.org\n" + ( id + 1 ) + ";" + tag + "b;Bob;\n" ) );
			CollectionDocument ann = load( tag + "a" );
			// Ann's login still has one document, so the update replaced the name instead of
			// adding a copy.
			assertEquals( 1, ann.getDocumentCount() );
			assertEquals( "Anne", ann.getDocument( 0 ).stringValue( "Name" ) );
		} finally {
			// Cleanup runs even when an assertion fails and removes every user found for the tag's
			// logins.
			for( String login : new String[] { tag + "a", tag + "b" } )
				for( Document user : load( login ) )
					user.delete( null );
		}
	}


	@Test
	public void anEmptyRowInTheRangeCountsAsARow() throws Exception {
		RunningServer.start();
		Application application = new ComponentApplication( "0" );
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		String tag = "rng" + System.currentTimeMillis();
		BasicImportConfig config = new BasicImportConfig( "User" );
		config.addColumnConfig( new BasicColumnConfig( 0, "Login", true ) );
		ImporterImpl importer = (ImporterImpl)application.getComponentOfType( Importer.class );
		// rows 0 to 2 are a, an empty row and b; c is row 3, past the end
		final Iterator<SimpleRowData> rows = Arrays.asList( row( tag + "a" ), new SimpleRowData(), row( tag + "b" ), row( tag + "c" ) ).iterator();
		// Only hasMore and next feed rows; the table and column methods return nothing here.
		RowDataProvider provider = new AbstractProvider() {
			public List<String> getTablesNames() { return null; }
			public void loadTable( String name ) {}
			public void loadTable( String fileindex, int tableindex ) {}
			public boolean hasMore() { return rows.hasNext(); }
			public RowData next() { return rows.next(); }
			public List<String> getColumnNames() { return null; }
		};
		try {
			// The range 0 to 2 covers a, the empty row and b. The empty row takes up a place, so
			// the returned list has two entries and c falls outside the range.
			assertEquals( 2, importer.importAll( provider, config, new MemoryLog( Server.getServer() ), true, true, true, 0, 2 ).size() );
			// No user with login c exists, so row 3 was not imported.
			assertEquals( 0, load( tag + "c" ).getDocumentCount() );
		} finally {
			for( String login : new String[] { tag + "a", tag + "b", tag + "c" } )
				for( Document user : load( login ) )
					user.delete( null );
		}
	}


	@Test
	public void aLetterOutsideLatin1DoesNotShiftTheColumnsOfAWrittenCsvRow() throws Exception {
		RunningServer.start();
		Application application = new ComponentApplication( "0" );
		File file = File.createTempFile( "names", ".csv" );
		try {
			FileOutputStream header = new FileOutputStream( file );
			// The file starts with a header line encoded in ISO-8859-1.
			header.write( "Name;City\r\n".getBytes( "ISO-8859-1" ) );
			header.close();
			Document row = new Document( application );
			row.addValue( "Name", new Value( "\u013Buba" ), false );
			row.addValue( "City", new Value( "Riga" ), false );
			CollectionDocument data = new CollectionDocument( application, "" );
			data.addDocument( row );
			CSVDocument.createCSV( application, file.getPath(), null, data, ";", "\"", true, false, false, false, null );
			// Reading back must still find Riga under City, so the Name value did not spill into
			// the next column.
			assertEquals( "Riga", CSVDatastore.readFile( file, ";", "\"", application, true, false, false ).getDocument( 0 ).stringValue( "City" ) );
		} finally {
			file.delete();
		}
	}


	/**
	 * Builds a one-column row that holds the given login.
	 */
	private static SimpleRowData row( String login ) {
		SimpleRowData row = new SimpleRowData();
		row.add( new Value( login ) );
		return row;
	}


	/**
	 * Each parsed line becomes one row of Values in column order. Every row gets a fresh log, and
	 * the count covers only rows whose result reports imported.
	 */
	private static int importCsv( ImporterImpl importer, ImportConfig config, String csv ) throws Exception {
		CSVParser parser = new CSVParser();
		parser.parse( new StringReader( csv ) );
		int imported = 0;
		while( parser.nextLine() ) {
			SimpleRowData row = new SimpleRowData();
			for( int i = 0; i < parser.valueCount(); i++ )
				row.add( new Value( parser.getValue( i ) ) );
			MemoryLog log = new MemoryLog( Server.getServer() );
			if( importer.importRowImpl( row, config, log, true, true, true ).getImported() )
				imported++;
		}
		return imported;
	}


	/**
	 * Searches the Rights datastore through the server for User documents with exactly this login;
	 * an empty result means none exist.
	 */
	private static CollectionDocument load( String login ) {
		Query query = Query.create( false, "User" );
		query.add( Query.exp( "Login", "=", new Value( login ) ) );
		return Server.getServer().perform( query, "Rights" );
	}

}
