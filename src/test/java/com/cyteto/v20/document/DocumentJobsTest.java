/*
 * Exercises documents on a server started once for the class, through one UserApplication of su
 * that is logged out after the last test. Most tests save User or Group documents in the Rights
 * datastore under nanoTime-based names, then check loading, querying, reports, history, imports,
 * pooling or relations, and remove what they saved in finally. Other tests work on values, value
 * lists, links, formats, diffs and autonumbers, and one runs the SQL document service against an
 * in-memory H2 database. The static app field is shared by all tests and helpers.
 */
package com.cyteto.v20.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.AbstractDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.history.HistoryEvent;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.sql.DocumentService;
import com.cyteto.v20.sql.MappingConfig;
import com.cyteto.v20.sql.MappingService;
import com.cyteto.v20.sql.Relation;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.diffpatch.impl.PropertiesDiff;
import com.cyteto.v20.util.autonumber.NumberFormat;
import com.cyteto.v20.util.autonumber.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents, IDQL queries, list reports and history on the started server, with users of the
 * "Rights" datastore.
 */
public class DocumentJobsTest {

	/**
	 * Set in start before any test runs and shared by every test and helper.
	 */
	private static UserApplication app;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
	}

	@AfterClass
	public static void stop() {
		// Logs out the session opened in start.
		app.logout();
	}

	/**
	 * Creates a Rights User with only Login set and asserts the save; the caller must remove it.
	 */
	private static Document saveUser( String login ) throws Exception {
		Document user = app.create( "Rights", "User" );
		user.setValue( "Login", login );
		assertTrue( user.save( true ) );
		return user;
	}

	@Test
	public void createLoadChangeDelete() throws Exception {
		String login = "doc" + System.nanoTime();
		DocumentLink link = new DocumentLink( saveUser( login ) );
		// Loading through the link reads the stored document rather than the instance that was
		// saved.
		Document loaded = app.load( link );
		assertEquals( login, loaded.stringValue( "Login" ) );
		loaded.setValue( "Description", "changed" );
		assertTrue( loaded.save( true ) );
		assertEquals( "changed", app.load( link ).stringValue( "Description" ) );
		// remove is called on a freshly loaded copy and must report success.
		assertTrue( app.load( link ).remove() );
		try {
			// Loading a removed document throws DataNotFoundException; if it returns, the test
			// fails.
			app.load( link );
			fail( "deleted document loaded" );
		} catch( DataNotFoundException ex ) {
			// gone
		}
	}

	@Test
	public void idqlQueryFindsSavedDocument() throws Exception {
		String login = "idql" + System.nanoTime();
		Document user = saveUser( login );
		try {
			// The IDQL text names datastore and type, then a condition and a sort; the quoted
			// login matches only the user just saved.
			Query query = QueryManager.parse( "Rights.User : Login = \"" + login + "\" SORT Name", app, false );
			CollectionDocument found = app.perform( query );
			assertEquals( 1, found.getDocumentCount() );
			assertEquals( user.getValue( "Id" ), found.getDocument( 0 ).getValue( "Id" ) );
		} finally {
			user.remove();
		}
	}

	@Test
	public void negatedConditionWithAnAddedConditionIsNegatedOnce() throws Exception {
		String prefix = "neg" + System.nanoTime();
		Document first = saveUser( prefix + "a" );
		Document second = saveUser( prefix + "b" );
		try {
			// not login a, and login starting with the prefix: only b
			QueryExpression condition = Query.exp( "Login", "=", new Value( prefix + "a" ), true );
			condition.add( Query.exp( "Login", "~*", new Value( prefix ) ) );
			Query query = Query.create( "User" );
			query.add( condition );
			CollectionDocument found = app.perform( query, "Rights" );
			assertEquals( 1, found.getDocumentCount() );
			assertEquals( prefix + "b", found.getDocument( 0 ).stringValue( "Login" ) );
		} finally {
			first.remove();
			second.remove();
		}
	}

	@Test
	public void userInputAfterAContextPlaceholderGoesToItsOwnCondition() throws Exception {
		String login = "ctx" + System.nanoTime();
		Document user = saveUser( login );
		try {
			Query query = Query.create( "User" );
			query.setDatastore( "Rights" );
			// The first placeholder refers to $Context.Login, the context set below; the second
			// names the user input Start.
			query.add( Query.exp( "Login", "=", new Value( "$$$USERINPUT$$$:$Context.Login" ) ) );
			query.add( Query.exp( "Login", "~*", new Value( "$$$USERINPUT$$$:$Start" ) ) );
			// With Start set to ctx, the second condition keeps logins starting with ctx and the
			// first keeps only the context user's login, so exactly one row remains.
			query.setUserInputs( Collections.singletonMap( "Start", "ctx" ), app );
			query.setContext( user );
			CollectionDocument found = app.perform( query );
			assertEquals( 1, found.getDocumentCount() );
			assertEquals( login, found.getDocument( 0 ).stringValue( "Login" ) );
		} finally {
			user.remove();
		}
	}

	@Test
	public void queryOnlySortedByACollectionFieldFindsItsRows() throws Exception {
		String name = "sort" + System.nanoTime();
		Document group = app.create( "Rights", "Group" );
		group.setValue( "Name", name );
		assertTrue( group.save( true ) );
		try {
			// a collection field cannot be sorted on, so the query runs unsorted
			Query query = QueryManager.parse( "Rights.Group : Name = \"" + name + "\" SORT Users", app, false );
			assertEquals( 1, app.perform( query ).getDocumentCount() );
		} finally {
			group.remove();
		}
	}

	@Test
	public void emptyQueryGivesNoRows() throws Exception {
		// The query named Empty gives a result with no documents.
		assertEquals( 0, app.getQueryManager().getQueryResult( app, "Empty", false, null ).getDocumentCount() );
	}

	@Test
	public void csvListReportHoldsRows() throws Exception {
		String login = "rep" + System.nanoTime();
		Document user = saveUser( login );
		try {
			// Every user whose login starts with rep, which includes the one just saved.
			CollectionDocument rows = app.perform( QueryManager.parse( "Rights.User : Login STARTS_WITH \"rep\"", app, false ) );
			// A FULL list report on the User template; generate writes its files under tmp, and
			// the first file is read back as UTF-8 CSV.
			StandardReport definition = new StandardReport( app, "Users", app.getTemplate( "Rights", "User" ), DefaultReport.FULL );
			Report report = Report.createReport( app, definition, new DocumentList( rows ), OutputFormat.CSV, null, null );
			String csv = FileUtils.readFileToString( report.generate( "tmp" ).get( 0 ), StandardCharsets.UTF_8 );
			assertTrue( csv, csv.contains( login ) );
		} finally {
			user.remove();
		}
	}

	/** One request of a session: the entries of a transaction form one history event. */
	private static void saveInTransaction( Document user, String description ) throws Exception {
		// endTransaction in finally closes the transaction even when the save fails, so the next
		// call can start its own.
		app.startTransaction();
		try {
			user.setValue( "Description", description );
			assertTrue( user.save( true ) );
		} finally {
			app.endTransaction();
		}
	}

	@Test
	public void savingWritesHistory() throws Exception {
		Document user = app.create( "Rights", "User" );
		// an Id of its own: the history of a deleted user is removed in the background, by link
		user.setValue( "Id", (int)( System.nanoTime() % 1000000000 ) );
		saveInTransaction( user, "first" );
		try {
			saveInTransaction( user, "second" );
			// an entry keeps the value the field had before the change
			HistoryEvent last = HistoryManager.getInstance().findLast( app, new DocumentLink( user ) );
			assertEquals( "CHANGED", HistoryManager.typeName( last.getType() ) );
			assertEquals( "Description", last.get( 0 ).getField() );
			assertEquals( "first", last.get( 0 ).getValue().stringValue() );
		} finally {
			user.remove();
		}
	}

	@Test
	public void aCollectionWithoutEntriesIsEmpty() throws Exception {
		// A new collection without links is empty; adding one link, which is never loaded, makes
		// it non-empty.
		CollectionDocument collection = new CollectionDocument( app, "none" );
		assertTrue( collection.isEmpty() );
		collection.addDocumentLink( new DocumentLink( "Rights", "User", new Value( 1 ) ) );
		assertFalse( collection.isEmpty() );
	}

	@Test
	public void largeIntegersSortInOrder() throws Exception {
		// millisecond timestamps lie beyond the int range
		ValueList list = new ValueList();
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it must not be compared as an int.
		list.add( new Value( 3000000000L ) );
		list.add( new Value( 1L ) );
		list.sort();
		assertEquals( 1L, list.get( 0 ).longValue() );
		list.add( new Value( 2L ) );
		// After 2 is added and the list is sorted again with the application, 3000000000 must come
		// last, at index 2.
		list.sort( app );
		assertEquals( 3000000000L, list.get( 2 ).longValue() );
	}

	@Test
	public void incomparableTypesCompareTheOtherWayRoundWhenSwapped() throws Exception {
		ValueComparator comparator = new ValueComparator( app );
		Value time = new Value( new DateTime(), Value.TIME ), date = new Value( new DateTime(), Value.DATE );
		// Swapping the arguments must negate the result, for TIME against DATE as well as for a
		// list against a number.
		assertEquals( -comparator.compare( time, date ), comparator.compare( date, time ) );
		Value collection = new Value( new ValueList() ), number = new Value( 1L );
		collection.collectionValue().add( new Value( "a" ) );
		collection.collectionValue().add( new Value( "b" ) );
		assertEquals( -comparator.compare( collection, number ), comparator.compare( number, collection ) );
	}

	@Test
	public void sortingKeepsTheSelectedEntrySelected() throws Exception {
		ValueList list = new ValueList();
		list.add( new Value( "b" ) );
		list.add( new Value( "a" ) );
		// b, at index 0, is selected; after sorting, b sits at index 1, still selected, and it is
		// the only selected entry.
		list.select( 0, true );
		list.sort();
		assertEquals( "b", list.get( 1 ).stringValue() );
		assertTrue( list.isSelected( 1 ) );
		assertEquals( 1, list.getSelectedCount() );
	}

	@Test
	public void linkKeysThatAreLinksWithPrimaryKeysAreReadWhole() throws Exception {
		// The link's type is Position, and its two keys are themselves links with primary keys,
		// using the same | separator as the outer link; each key must be read whole.
		DocumentLink link = DocumentLink.parse( "^.|Data|Position|2|^.|Data|Order=5|^.|Data|Order=7" );
		assertEquals( "Position", link.getDocumentType() );
		assertEquals( "^.|Data|Order=5", link.getKey( 0, false ) );
		assertEquals( "^.|Data|Order=7", link.getKey( 1, false ) );
	}

	@Test
	public void anImportWhoseSaveFailsLeavesActionsAndHistoryOn() throws Exception {
		Document user = saveUser( "zip" + System.nanoTime() );
		Datastore rights = app.getDatastore( "Rights" );
		// The flags are read before the import and compared afterwards, so the import must leave
		// them as it found them.
		boolean actions = rights.actionsActivated(), history = rights.getHistoryOn();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ZipOutputStream zout = new ZipOutputStream( bytes ) ) {
			// a new document whose stored id is already taken, so its insert fails
			zout.putNextEntry( new ZipEntry( new DocumentLink( "Rights", "User", new Value( user.intValue( "Id" ) + 1000000 ) ).toString() ) );
			HashMap<String, Object> values = new HashMap<>();
			values.put( "Id", user.stringValue( "Id" ) );
			// The entry body is a serialized map of field names to values; flushing before the zip
			// stream closes puts all its bytes into the entry.
			ObjectOutputStream oout = new ObjectOutputStream( zout );
			oout.writeObject( values );
			oout.flush();
		}
		try {
			// unzip must return normally after the failed save, with actions, history and
			// autonumbers active again.
			DocumentUtils.unzip( app, new ByteArrayInputStream( bytes.toByteArray() ), true );
			assertEquals( actions, rights.actionsActivated() );
			assertEquals( history, rights.getHistoryOn() );
			assertTrue( app.getAutoNumbersActive() );
		} finally {
			user.remove();
		}
	}

	@Test
	public void anIncludedTypeIsPooledAndOthersAreNot() throws Exception {
		// The pool is activated and limited to Rights User, so putting the Group link afterwards
		// leaves the size at 1.
		DocumentPool pool = new DocumentPool( new DocumentPoolConfig( true ) );
		pool.activate( true );
		pool.include( "Rights", "User" );
		Document user = saveUser( "pool" + System.nanoTime() );
		try {
			pool.put( "0", new DocumentLink( user ), null, null );
			assertEquals( 1, pool.size() );
			pool.put( "0", new DocumentLink( "Rights", "Group", new Value( 1 ) ), null, null );
			assertEquals( 1, pool.size() );
		} finally {
			user.remove();
		}
	}

	private static Document saveGroup() throws Exception {
		Document group = app.create( "Rights", "Group" );
		group.setValue( "Name", "rel" + System.nanoTime() );
		assertTrue( group.save( true ) );
		return group;
	}

	/**
	 * Wraps each document in a link Value, in argument order.
	 */
	private static ValueList links( Document... documents ) {
		ValueList list = new ValueList();
		for( Document document : documents )
			list.add( new Value( new DocumentLink( document ) ) );
		return list;
	}

	@Test
	public void deepLinkRelationOverGroupsThatLinkEachOtherEnds() throws Exception {
		Document user = saveUser( "rel" + System.nanoTime() );
		Document first = saveGroup(), second = saveGroup();
		try {
			first.setValue( "Users", links( user ) );
			first.setValue( "Groups", links( second ) );
			// back to the first and to itself
			second.setValue( "Groups", links( first, second ) );
			assertTrue( first.save( true ) && second.save( true ) );
			// The relation, with its deep flag set, follows Groups from group to group and
			// collects Users. With first linking to second, and second linking to first and to
			// itself, the user must come back exactly once.
			LinkRelation relation = new LinkRelation( "Members", null, "Groups", "Users", true, "Rights", "Group" );
			assertEquals( Collections.singletonList( new DocumentLink( user ) ), relation.resolve( app.load( new DocumentLink( first ) ) ) );
		} finally {
			// The groups are deleted by name through the access manager, and the user with remove.
			AccessManager accessManager = Server.getServer().getAccessManager();
			accessManager.deleteGroup( "0", first.stringValue( "Name" ) );
			accessManager.deleteGroup( "0", second.stringValue( "Name" ) );
			user.remove();
		}
	}

	@Test
	public void deletingAllWithoutClientAccessDeletesTheHomeClientsRows() throws Exception {
		MappingConfig config = new MappingConfig();
		config.setTablePrefix( "T" );
		config.setRelationTablePrefix( "X" );
		// The prefixes give the table names: T with User gives TUSER, and X with Groups gives
		// XGROUPS, the tables created below.
		DocumentService service = new DocumentService( null, null, new MappingService( config ), null, "0" );
		SingleQuery query = new SingleQuery( "User" );
		try( Connection connection = DriverManager.getConnection( "jdbc:h2:mem:deleteall", "sa", "" ) ) {
			Statement statement = connection.createStatement();
			statement.execute( "CREATE TABLE TUSER ( BSMID INT, SYSCLIENT VARCHAR( 10 ) )" );
			statement.execute( "CREATE TABLE XGROUPS ( SOURCEID INT, TARGETID INT )" );
			statement.execute( "INSERT INTO TUSER VALUES ( 1, '0' )" );
			statement.execute( "INSERT INTO XGROUPS VALUES ( 1, 2 )" );
			// The relation delete removes the one XGROUPS row of user 1, and deleteAll then
			// removes the one TUSER row, whose SYSCLIENT is 0.
			assertEquals( 1, service.deleteAllRelations( connection, query, new Relation( "Groups" ), null, null, "Rights" ) );
			assertEquals( 1, service.deleteAll( connection, query, null, null, "Rights" ) );
		}
	}

	@Test
	public void anSqlDatastoreKeepsItsTwoTablePrefixes() throws Exception {
		DatastoreFactory factory = Server.getServer().getComponentOfType( DatastoreFactory.class );
		AbstractDatastore datastore = (AbstractDatastore) factory.createSQLDatastore( app, "Prefixes", "Default", "p", "q", "m", null, "sys", "mcl", true, false, null, null, null );
		// p and q must come back as the first and second table prefix of the new datastore's
		// config.
		assertEquals( "p", datastore.getConfig().getTablePrefix() );
		assertEquals( "q", datastore.getConfig().getTablePrefix2() );
	}

	@Test
	public void aFormatWhoseTextHoldsTheSeparatorsReadsBackWhole() throws Exception {
		ValueBasedFormatImpl format = new ValueBasedFormatImpl();
		format.setComparator( Comparator.Type.Less );
		format.setValue( "5" );
		// Text and hidden value contain ;, # and a space; formatting the list and parsing it back
		// must still give an equal format.
		format.setText( "low; see #2" );
		format.setHidden( "a;b" );
		ValueBasedFormatsImpl formats = new ValueBasedFormatsImpl();
		formats.add( format );
		assertEquals( format, new ValueBasedFormatsImpl( formats.format() ).get( 0 ) );
	}

	@Test
	public void aStoredPropertiesDiffRemovesAListEntry() throws Exception {
		ValueList before = new ValueList(), after = new ValueList();
		before.add( new Value( "a" ) );
		before.add( new Value( "b" ) );
		after.add( new Value( "b" ) );
		// The diff from a,b to b on Tags is stored and rebuilt from store() before patching, so
		// the stored form alone must carry the removal of a.
		PropertiesDiff diff = new PropertiesDiff( null, Collections.singletonMap( "Tags", new Value( before ) ),
			Collections.singletonMap( "Tags", new Value( after ) ) );
		Map<String,Value> properties = new HashMap<>( Collections.singletonMap( "Tags", new Value( new ValueList( before ) ) ) );
		// Patching starts from a,b and must leave only b.
		new PropertiesDiff( diff.store() ).patch( properties );
		assertEquals( after.toString(), properties.get( "Tags" ).collectionValue().toString() );
	}

	@Test
	public void aNumberNotIncreasedFromNoOrAnotherNumberStartsAtStart() throws Exception {
		NumberFormat format = Parser.parseNumberFormat( "INV-${AUTO}", app );
		Document user = app.create( "Rights", "User" );
		// On a new User, passing null or other in the fourth argument gives INV-1 both times, the
		// start of ${AUTO}.
		assertEquals( "INV-1", format.getNewNumber( user, "Login", null, null, null, false, false ) );
		assertEquals( "INV-1", format.getNewNumber( user, "Login", null, "other", null, false, false ) );
	}

	@Test
	public void roundingThatDoesNotMoveTheNumberKeepsAnEarlierChange() throws Exception {
		Value value = new Value( 2.5 );
		// Rounding 1.25 to 2 places leaves it at 1.25, but the earlier change from 2.5 must still
		// be reported.
		value.setValue( 1.25 );
		value.round( 2 );
		assertTrue( value.hasChanged() );
	}

}
