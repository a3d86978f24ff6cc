/*
 * Template for conditions decided by running one fixed SQL query on a pooled JDBC connection. The
 * pool is looked up by connection name once, at construction. evaluateImpl borrows a connection,
 * runs the query and hands the result to the subclass's evaluateResult. In its finally block it
 * closes the statement and returns the connection. An SQLException is logged to both the logger
 * and the application and leaves the result Undecided; negation is applied afterwards. The result
 * goes through createResult without a lifetime, so it is never cached.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.ConnectionPool;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.sql.PooledConnection;
import com.cyteto.v20.locale.LocalizeableObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for a :sql condition
 */
public abstract class BaseSqlCondition extends AbstractCondition {

    protected String query;
    protected ConnectionPool connectionPool;


    public BaseSqlCondition( String name,
                             ConnectionPools connectionPools,
                             JDBC jdbc,
                             String query,
                             LocalizeableObject description,
                             boolean negate ) throws ClassNotFoundException {

        // Resolves the JDBC object to its name and uses the name-based constructor.
        this( name, connectionPools, jdbc.getName(), query, description, negate );
    }


    public BaseSqlCondition( String name,
                             ConnectionPools connectionPools,
                             String jdbcConnectionName,
                             String query,
                             LocalizeableObject description,
                             boolean negate ) throws ClassNotFoundException {

        super( name, description, negate );

        // The pool is resolved here, so the connection name must be known to connectionPools when
        // the condition is built.
        this.connectionPool = connectionPools.get( jdbcConnectionName );

        this.query = query;
    }


    @Override
    protected EvaluationResult evaluateImpl( ConditionContext context,
                                                    boolean negate,
                                                    ShowMessage.If showMessageIf ) {

        // This value survives only when the query fails, because a successful run overwrites it.
        ConditionResult.Type result = ConditionResult.Type.Undecided;

        Statement statement = null;
        ResultSet resultSet = null;

        PooledConnection pooledConnection = null;
        // Built before the connection is borrowed so that it can label the borrower; the subclass
        // must not return null here.
        LocalizeableObject genericDescription = getGenericDescription( negate );
        try {
            // The label joins the application with the description to tell the pool who holds the
            // connection.
            pooledConnection = connectionPool.getConnection( context.getApplication() + " SqlCondition: " + genericDescription.toString() );

            Connection connection = pooledConnection.getConnection();

            statement = connection.createStatement();
            statement.execute( query );

            // Per JDBC, getResultSet returns null when the statement produced an update count
            // instead of rows, so evaluateResult must cope with null.
            result = evaluateResult( statement.getResultSet() );

        } catch ( SQLException ex ) {
            BsmLogger.logger.error( "Error while connecting to sql server", ex );
            context.getApplication().log(ex, "Error while connecting to sql server" );
        } finally {
            // Errors on close are ignored so that returning the connection below still happens.
            if ( statement != null ) {
                try {
                    statement.close();
                } catch ( SQLException sQLException ) {
                }
            }
            if ( resultSet != null ) {
                try {
                    resultSet.close();
                } catch ( SQLException sQLException ) {
                }
            }
            // The connection goes back to the pool on both success and failure.
            if ( pooledConnection != null ) {
                connectionPool.returnConnection( pooledConnection );
            }
        }

        if ( negate ) {
            result = ConditionResult.negate( result );
        }

        return createResult( result, genericDescription, fixedDescription, null, showMessageIf );
    }


    /**
     * Turns the query's rows into a result. An SQLException thrown here is caught by the caller
     * and yields Undecided.
     */
    protected abstract ConditionResult.Type evaluateResult( ResultSet resultSet ) throws SQLException;


    /**
     * Must return a non-null object, because its toString labels the pooled connection.
     */
    protected abstract LocalizeableObject getGenericDescription( boolean negate );

}
