/*
 * Serves a drill-down tree of traces read from an H2 database, with one level per trace type. The
 * constructor declares the columns. getChildren maps a node id to the query for the next level
 * down and fills TracingRow objects through a TraceIterator. Each row's id is its type name in
 * capitals, a hyphen and its database id, which is the form getChildren parses when that row is
 * expanded, so the id prefixes and the branches must stay in step. Sql rows get an empty children
 * list, marking the bottom of the tree.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.drill.DrillColumn;
import com.cyteto.v20.ajax.drill.DrillData;
import com.cyteto.v20.ajax.drill.DrillRow;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.sql.RowIterator;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.InheritFields;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@InheritFields
public class H2TraceDrill extends DrillData {

    /**
     * The first argument of each DrillColumn is the same name as a TracingRow field and as the
     * JSON key createJSON writes.
     */
    public H2TraceDrill() {
        setTitle( "Trace" );
        DrillColumn column;
        column = new DrillColumn( "id", "Id", 180, "string" );
        add( column );
        column = new DrillColumn( "start", "Start", 135, "date" );
        column.dateFormat = "d.m.Y G:i:s,u";
        add( column );
        column = new DrillColumn( "clientId", "Client", 40, "string" );
        add( column );
        column = new DrillColumn( "userId", "User", 40, "int" );
        add( column );
        column = new DrillColumn( "action", "Action", null, "string" );
        column.inDetail = true;
        add( column );
        column = new DrillColumn( "detailInfo", "Detail", null, "string" );
        column.inDetail = true;
        add( column );
        column = new DrillColumn( "stackTrace", "Stack", null, "string" );
        column.inList = false;
        column.inDetail = true;
        add( column );
        column = new DrillColumn( "duration", "Duration", null, "int" );
        add( column );
        column = new DrillColumn( "transactionTime", "TransactionTime", null, "int" );
        add( column );
        column = new DrillColumn( "transactionCount", "TransactionCount", null, "int" );
        add( column );
        column = new DrillColumn( "computationTime", "ComputationTime", null, "int" );
        add( column );
        column = new DrillColumn( "computationCount", "ComputationCount", null, "int" );
        add( column );
        column = new DrillColumn( "datastoreTime", "DatastoreTime", null, "int" );
        add( column );
        column = new DrillColumn( "datastoreCount", "DatastoreCount", null, "int" );
        add( column );
        column = new DrillColumn( "sqlTime", "SqlTime", null, "int" );
        add( column );
        column = new DrillColumn( "sqlCount", "SqlCount", null, "int" );
        add( column );
    }


    /**
     * Example: node id "COMPUTATION-7" loads the Datastore rows with ComputationId=7 as
     * "DATASTORE-" rows; an id with an unknown prefix returns an empty list.
     */
    public List<DrillRow> getChildren( String nodeId ) {
        List<DrillRow> children = new ArrayList<>();
        // try-with-resources closes the connection after each call, whichever branch runs.
        try ( Connection connection = TracingUtils.getStandardH2Connection() ) {
            // Each branch lists the table one level below the node, filtered by the parent's id
            // column; "root" lists every Session row.
            if ( nodeId.equals( "root" ) ) {
                RowIterator rowIterator = new TraceIterator( children, RowType.Session );
                SqlUtils.loadData( connection, "SELECT * FROM Session", rowIterator );
            } else if ( nodeId.startsWith( "SESSION-" ) ) {
                // The id is parsed to a long before the SQL is built, so only a number reaches the
                // WHERE clause.
                long id = Long.parseLong( J.after( nodeId, "SESSION-" ) );
                RowIterator rowIterator = new TraceIterator( children, RowType.Transaction );
                SqlUtils.loadData( connection, "SELECT * FROM Transaction WHERE SessionId=" + id, rowIterator );
            }  else if ( nodeId.startsWith( "TRANSACTION-" ) ) {
                long id = Long.parseLong( J.after( nodeId, "TRANSACTION-" ) );
                RowIterator rowIterator = new TraceIterator( children, RowType.Computation );
                SqlUtils.loadData( connection, "SELECT * FROM Computation WHERE TransactionId=" + id, rowIterator );
            }  else if ( nodeId.startsWith( "COMPUTATION-" ) ) {
                long id = Long.parseLong( J.after( nodeId, "COMPUTATION-" ) );
                RowIterator rowIterator = new TraceIterator( children, RowType.Datastore );
                SqlUtils.loadData( connection, "SELECT * FROM Datastore WHERE ComputationId=" + id, rowIterator );
            }  else if ( nodeId.startsWith( "DATASTORE-" ) ) {
                long id = Long.parseLong( J.after( nodeId, "DATASTORE-" ) );
                RowIterator rowIterator = new TraceIterator( children, RowType.Sql );
                SqlUtils.loadData( connection, "SELECT * FROM Sql WHERE DatastoreId=" + id, rowIterator );
            }
        } catch ( SQLException ex ) {
            // SQL failures are logged, not thrown, and whatever rows were collected are still
            // returned.
            BsmLogger.log( ex );
        } catch ( NumberFormatException ex ) {
            // node id without a numeric trace id has no children
        }
        return children;
    }


    /**
     * One node of the drill tree; fields not set for its level keep their defaults (null or 0) and
     * are still written to JSON.
     */
    class TracingRow implements DrillRow, CanCreateJSON {

        public String id;
        public String clientId;
        public int userId;
        public String action;
        public String detailInfo;
        public Date start;
        public long duration;

        /**
         * Totals for the levels below the row's own; which of them are filled depends on RowType
         * in TraceIterator.iterate.
         */
        public long transactionTime;
        public long transactionCount;
        public long computationTime;
        public long computationCount;
        public long datastoreTime;
        public long datastoreCount;
        public long sqlTime;
        public long sqlCount;
        public String stackTrace;
        public Boolean isLeaf;
        public ArrayList<Object> children;

        public JSONEntity createJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put( "id", id );
                json.put( "clientId", clientId );
                json.put( "userId", userId );
                json.put( "action", action );
                json.put( "detailInfo", detailInfo );
                json.put( "start", start );
                json.put( "duration", duration );

                json.put( "transactionTime", transactionTime );
                json.put( "transactionCount", transactionCount );
                json.put( "computationTime", computationTime );
                json.put( "computationCount", computationCount );
                json.put( "datastoreTime", datastoreTime );
                json.put( "datastoreCount", datastoreCount );
                json.put( "sqlTime", sqlTime );
                json.put( "sqlCount", sqlCount );

                json.put( "stackTrace", stackTrace );

                // Only Sql rows have a children list, an empty one, so only they carry a children
                // key.
                if ( children != null ) {
                    json.put( "children", children );
                }

                return json;
            } catch ( JSONException ex ) {
                // JSONException is wrapped unchecked because createJSON declares no checked
                // exception.
                throw new RuntimeException( ex );
            }
        }

    }


    /**
     * Ordered from the top of the tree to the bottom; each constant's name, upper-cased, is the id
     * prefix getChildren matches.
     */
    enum RowType {
        Session, Transaction, Computation, Datastore, Sql
    }


    class TraceIterator implements RowIterator {

        private List<DrillRow> drillRows;
        private RowType type;
        private String prefix;

        public TraceIterator( List<DrillRow> drillRows, RowType type ) {
            this.drillRows = drillRows;
            this.type = type;
            // Example: RowType.Datastore gives "DATASTORE-", so database row 12 gets the id
            // "DATASTORE-12".
            this.prefix = type.name().toUpperCase() + "-";
        }

        /**
         * Called once per result row; it adds the row first, then reads only the columns that
         * apply to its level.
         */
        public void iterate( int index, ResultSet resultSet ) throws SQLException {
            TracingRow row = new TracingRow();
            drillRows.add( row );
            // The prefix lets the row id alone tell getChildren which table to search next.
            row.id = prefix + resultSet.getLong( "Id" );
            row.start = resultSet.getTimestamp( "Start" );
            row.duration = resultSet.getLong( "Duration" );

            // Only sessions carry client, user and transaction totals.
            if ( type == RowType.Session ) {
                row.clientId = resultSet.getString( "ClientId" );
                row.userId = resultSet.getInt( "UserId" );
                row.transactionTime = resultSet.getLong( "TransactionTime" );
                row.transactionCount = resultSet.getLong( "TransactionCount" );
            }

            // Each level reads the totals of the levels below it, from sessions, which get all of
            // them, down to datastores, which get only SQL totals.
            if ( type == RowType.Session || type == RowType.Transaction ) {
                row.computationTime = resultSet.getLong( "ComputationTime" );
                row.computationCount = resultSet.getLong( "ComputationCount" );
            }

            if ( type == RowType.Session || type == RowType.Transaction || type == RowType.Computation ) {
                row.datastoreTime = resultSet.getLong( "DatastoreTime" );
                row.datastoreCount = resultSet.getLong( "DatastoreCount" );
            }

            if ( type == RowType.Session || type == RowType.Transaction || type == RowType.Computation || type == RowType.Datastore ) {
                row.sqlTime = resultSet.getLong( "SqlTime" );
                row.sqlCount = resultSet.getLong( "SqlCount" );
            }

            // Every level except Session has action and detail columns.
            if ( type != RowType.Session ) {
                row.action = resultSet.getString( "Action" );
                row.detailInfo = resultSet.getString( "DetailInfo" );
            }

            // Stack text is read only for computations and datastores, the two levels Tracing can
            // capture a stack for.
            if ( type == RowType.Computation || type == RowType.Datastore ) {
                row.stackTrace = resultSet.getString( "StackTrace" );
            }

            // Sql rows end the tree: they get isLeaf and an empty children list, and getChildren
            // has no branch for their SQL- prefix.
            if ( type == RowType.Sql ) {
                row.isLeaf = true;
                row.children = new ArrayList<>();
            }
        }

    }

}
