/*
 * Unit tests of flow building blocks: an XML item reading values through a field mapping, EasyCron
 * expressions, the rename and set-client filters, an SQL actor rendering a Velocity template, a
 * CSV tap naming columns, locking in MemoryResourceLoader, and per-thread validity in FlowState.
 * Only the SQL actor test starts the server and uses a database connection.
 */
package com.cyteto.v20.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Month;
import com.cyteto.v20.common.Weekday;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.csv.CsvConfig;
import com.cyteto.v20.datastore.sql.ConnectionPool;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.sql.PooledConnection;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.flow.actor.SqlActor;
import com.cyteto.v20.flow.base.SimpleFlowContext;
import com.cyteto.v20.flow.base.SimpleFlowItem;
import com.cyteto.v20.flow.filter.RenameFilter;
import com.cyteto.v20.flow.filter.SetClientFilter;
import com.cyteto.v20.flow.item.XmlItem;
import com.cyteto.v20.flow.tap.CsvTap;
import com.cyteto.v20.flow.util.EasyCron;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.templating.velocity.MemoryResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class FlowTest {


    @Test
    public void xmlItemTakesMappedValuesOfItsNode() throws Exception {
        // Item 1 of the person elements is the second one, id 8 with name Bob.
        String xml = "<list><person id='7'><name>Ann</name></person><person id='8'><name>Bob</name></person></list>";
        // The JDK's parser: the old Xerces that comes with ddlutils does not run on this JDK.
        Node second = DocumentBuilderFactory.newInstance( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null ).newDocumentBuilder()
                .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) )
                .getElementsByTagName( "person" ).item( 1 );
        XmlItem.Mapping mapping = new XmlItem.Mapping();
        // "@id" reads the id attribute, while "name" on the next line reads the text of the child
        // element.
        mapping.put( "Id", "@id" );
        mapping.put( "Name", "name" );

        XmlItem item = new XmlItem( second, mapping );

        assertEquals( "person", item.getType() );
        assertEquals( "8", item.get( "Id" ).stringValue() );
        assertEquals( "Bob", item.get( "Name" ).stringValue() );
    }


    @Test
    public void cronMonthsCountFromOne() {
        // Months land in the fifth field counting from one, so January gives 1 and March with
        // December gives "3,12".
        assertEquals( "0 0 0 * 1 ?", new EasyCron().atMonth( Month.January ).toString() );
        assertEquals( "0 0 0 * 3,12 ?", new EasyCron().atMonths( Month.March, Month.December ).toString() );
    }


    @Test
    public void renameFilterSwapsTwoFieldsWithoutLosingEither() {
        SimpleItem item = new SimpleItem( "person", "person" );
        item.set( "First", new Value( "Ann" ) );
        item.set( "Last", new Value( "Lee" ) );
        Map<String,String> renames = new HashMap<>();
        renames.put( "First", "Last" );
        renames.put( "Last", "First" );

        // Both renames target a field that is itself renamed; the assertions pass only if each
        // value moves to the other field and neither is overwritten before it is read.
        FlowItem result = new RenameFilter( null, renames, true ).filter( new SimpleFlowItem( item ), null );

        assertEquals( "Lee", result.get( "First" ).stringValue() );
        assertEquals( "Ann", result.get( "Last" ).stringValue() );
    }


    @Test
    public void setClientFilterKeepsValueWithoutMatchOrDefault() {
        SimpleItem item = new SimpleItem( "person", "person" );
        item.set( "Client", new Value( "7" ) );
        Map<Value,Value> mapping = new HashMap<>();
        mapping.put( new Value( "1" ), new Value( "2" ) );

        // The mapping only covers "1" and no default is given, so client "7" must come through as
        // it is.
        FlowItem result = new SetClientFilter( null, "Client", mapping, null, true ).filter( new SimpleFlowItem( item ), null );

        assertEquals( "7", result.getClientId() );
    }


    @Test
    public void cronWeekdaysLeaveTheDayOpen() {
        // The scheduler refuses a day and a weekday both set, so the day field must be "?".
        assertEquals( "0 0 0 ? * MON", new EasyCron().atWeekDay( Weekday.Monday ).toString() );
        // Several weekdays are joined with a comma in the sixth field.
        assertEquals( "0 0 0 ? * MON,FRI", new EasyCron().atWeekDays( Weekday.Monday, Weekday.Friday ).toString() );
    }


    @Test
    public void sqlActorStoresAFieldValueWithAnApostropheAsIs() throws Exception {
        Server server = RunningServer.start();
        // The connection borrowed from the Default pool is returned in the outer finally, even
        // when creating the table fails.
        ConnectionPool pool = server.instance( ConnectionPools.class ).get( "Default" );
        PooledConnection pooled = pool.getConnection( "FlowTest" );
        try ( Statement statement = pooled.getConnection().createStatement() ) {
            // The table exists only for this test; the inner finally drops it even when an
            // assertion fails.
            statement.execute( "CREATE TABLE sqlactortest (Name VARCHAR(50))" );
            try {
                // The template puts $Name inside a quoted SQL literal, so "O'Brien" must reach the
                // table unchanged although its apostrophe could end the literal.
                MemoryResourceLoader.put( "sqlActorTest", "INSERT INTO sqlactortest (Name) VALUES ('$Name')" );
                SimpleItem item = new SimpleItem( "person", "person" );
                item.set( "Name", new Value( "O'Brien" ) );

                new SqlActor( new VelocityComponent(), "sqlActorTest", server.instance( ConnectionPools.class ),
                    server.instance( JdbcConfigurationContainer.class ).get( "Default" ) )
                    .act( item, new SimpleFlowContext( server, new MemoryLog() ) );

                ResultSet rows = statement.executeQuery( "SELECT Name FROM sqlactortest" );
                assertTrue( rows.next() );
                assertEquals( "O'Brien", rows.getString( 1 ) );
            } finally {
                statement.execute( "DROP TABLE sqlactortest" );
            }
        } finally {
            pool.returnConnection( pooled );
        }
    }


    @Test
    public void csvTapNamesAColumnWithoutTitleByItsIndex() throws Exception {
        File csv = File.createTempFile( "flow", ".csv" );
        csv.deleteOnExit();
        // The header's second title is empty while the third is "b", so the middle value is
        // expected under c1, its zero-based index.
        Files.write( csv.toPath(), "a,,b\n1,2,3\n".getBytes( StandardCharsets.UTF_8 ) );
        CsvConfig config = new CsvConfig();
        config.setTitlesInFirstLine( true );

        // An anonymous subclass adds items() to call readFile on the temporary file.
        DataItem item = (DataItem) new CsvTap( null, null, null, csv.getParentFile(), csv.getName(), config ) {
            Collection items() throws Exception { return readFile( csv ); }
        }.items().iterator().next();

        assertEquals( "2", item.get( "c1" ).stringValue() );
        assertEquals( "3", item.get( "b" ).stringValue() );
    }


    @Test
    public void aTemplateLoadWaitsWhileATemplateIsPutOrRemoved() throws Exception {
        MemoryResourceLoader.put( "loadWaitTest", "$Name" );
        Thread load = new Thread( () -> new MemoryResourceLoader().getResourceStream( "loadWaitTest" ) );
        synchronized ( MemoryResourceLoader.class ) { // as put and remove hold it
            load.start();
            // The thread still being alive after 500 ms shows it waits for the class lock held
            // here; once the block is left, the join below lets it finish.
            load.join( 500 );
            assertTrue( load.isAlive() );
        }
        load.join();
        // Removes the template put at the start of the test.
        MemoryResourceLoader.remove( "loadWaitTest" );
    }


    @Test
    public void aStepKeepsItsValidityWhileAnotherStepSetsOne() throws Exception {
        // FAILURE is one shared constant, but the validity set here in the test's thread must
        // survive another thread setting a different one, so it has to be kept per thread.
        DocumentValidity mine = new DocumentValidity( null ), other = new DocumentValidity( null );
        FlowState.FAILURE.setValidity( mine );
        Thread step = new Thread( () -> FlowState.FAILURE.setValidity( other ) );
        step.start();
        step.join();
        assertSame( mine, FlowState.FAILURE.getValidity() );
    }

}
