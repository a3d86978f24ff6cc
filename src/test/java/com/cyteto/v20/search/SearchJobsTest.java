/*
 * Search tests. A saved TimedAction must be found by the search engine through a quoted phrase and
 * its unique name, and a SearchResult filter must widen again after a narrower one. File search
 * over a Lucene index built from temporary HTML files must return the right page with its title
 * and teaser, and must not hold index files open over repeated searches.
 */
package com.cyteto.v20.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.fulltext.lucene.CreateIndex;
import com.cyteto.v20.fulltext.lucene.FileSearch;
import com.cyteto.v20.fulltext.lucene.LuceneResult;
import com.cyteto.v20.locale.NullTranslator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/**
 * Document search through the search engine (any of the terms in any text field), and file search through a Lucene index.
 */
public class SearchJobsTest {

	@Test
	public void searchEngineFindsSavedDocument() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		// nanoTime makes the name unique so only this document can match; the finally removes it
		// again.
		String name = "search" + System.nanoTime();
		Document action = app.create( "Default", "TimedAction" );
		action.setValue( "TimedAction", name );
		action.setValue( "Description", "found by search" );
		assertTrue( action.save( true ) );
		try {
			SearchRequest request = new SearchRequest();
			request.setDocumentType( "TimedAction" );
			// The quoted phrase and the name are given as separate terms, and exactly one hit is
			// expected.
			request.setPattern( "\"found by search\" " + name );
			SearchResult result = new SearchEngine( app ).search( request );
			assertNull( result.getProblem() );
			assertEquals( 1, result.getCollectionDocument().getDocumentCount() );
			assertEquals( action.getValue( "TimedAction" ), result.getCollectionDocument().getDocument( 0 ).getValue( "TimedAction" ) );
		} finally {
			action.remove();
			app.logout();
		}
	}

	@Test
	public void aWiderFilterFindsWhatTheEarlierOneLeftOut() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		try {
			ValueList entries = new ValueList();
			entries.add( new Value( "abc" ) );
			entries.add( new Value( "abd" ) );
			SearchResult result = new SearchResult( new CollectionDocument( app, "", entries ) );
			// The second filter is wider, so it must start again from all entries, not from the
			// one the first filter kept: abc keeps 1, then ab must bring back both.
			result.filter( "abc", false, app );
			assertEquals( 1, result.getFilteredEntries().size() );
			result.filter( "ab", false, app );
			assertEquals( 2, result.getFilteredEntries().size() );
		} finally {
			app.logout();
		}
	}

	@Test
	public void fileSearchFindsIndexedPage() throws Exception {
		File docs = Files.createTempDirectory( "docs" ).toFile();
		File index = Files.createTempDirectory( "index" ).toFile();
		Files.write( new File( docs, "a.html" ).toPath(),
			"<html><head><title>Invoices</title></head><body>How to print an invoice</body></html>".getBytes( StandardCharsets.UTF_8 ) );
		Files.write( new File( docs, "b.html" ).toPath(),
			"<html><body>Contacts and addresses</body></html>".getBytes( StandardCharsets.UTF_8 ) );
		// The list holding print is passed to index creation; the expected teaser, with two spaces
		// in How to  an invoice, shows that print is left out of the indexed text.
		CreateIndex.create( index.getPath(), docs, docs.getPath(), ".html", Collections.singletonList( "print" ) );
		Collection<LuceneResult> hits = FileSearch.search( new NullTranslator(), index.getPath(), "invoice" );
		assertEquals( 1, hits.size() );
		LuceneResult hit = hits.iterator().next();
		// The hit path is relative to the docs directory and starts with the platform's separator.
		assertEquals( File.separator + "a.html", hit.getPath() );
		assertEquals( "Invoices", hit.getTitle() );
		assertEquals( "How to  an invoice", hit.getTeaser() );
	}

	@Test
	public void repeatedFileSearchesLeaveNoIndexFileOpen() throws Exception {
		File docs = Files.createTempDirectory( "docs" ).toFile();
		File index = Files.createTempDirectory( "index" ).toFile();
		Files.write( new File( docs, "a.html" ).toPath(),
			"<html><head><title>Invoices</title></head><body>An invoice</body></html>".getBytes( StandardCharsets.UTF_8 ) );
		CreateIndex.create( index.getPath(), docs, docs.getPath(), ".html", Collections.<String>emptyList() );
		FileSearch.search( new NullTranslator(), index.getPath(), "invoice" );
		// Counts the process's open file descriptors through the Linux proc directory, after a
		// first search so that files opened once on that search are not counted.
		int openFiles = new File( "/proc/self/fd" ).list().length;
		for ( int n = 0; n < 20; n++ ) {
			assertEquals( "Invoices", FileSearch.search( new NullTranslator(), index.getPath(), "invoice" ).iterator().next().getTitle() );
		}
		// Other threads of the test run may hold a few files for a moment; a leak holds one a search.
		assertTrue( new File( "/proc/self/fd" ).list().length < openFiles + 10 );
	}

}
