/*
 * Runs one SQL query per read and turns each result row into a data item whose fields are named
 * after the columns. read copies every row into a list, and hasMore and next then walk that list.
 * The connection comes from a pool chosen by name at construction and is handed back before any
 * item is served. Errors on a single column are logged as warnings and the row is still kept.
 * Errors on the whole query are logged as errors, and the tap serves whatever rows it had copied.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.ConnectionPool;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.sql.PooledConnection;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Reads the rows of an sql query. 
	*/
public class SqlTap extends AbstractStorageBasedTap {

	/**
	 * Holds the buffered rows of the last read. It is null before any read and after close, and
	 * hasMore treats null as no more rows.
	 */
	private Iterator entries;
	private ConnectionPool connectionPool;
	private String query;

	public SqlTap( Target target, Actor onSuccessActor, 
				Actor onFailureActor, ConnectionPools connectionPools,
				JDBC jdbcConfiguration, String query ) 
				throws ClassNotFoundException {

		super( target, onSuccessActor, onFailureActor );
		this.query = query;
		// The pool is looked up once, by the configuration's name, and is reused for every read.
		this.connectionPool = connectionPools.get( jdbcConfiguration.getName() );

	}

	public SqlTap( Target target, Actor onSuccessActor, 
				Actor onFailureActor, ConnectionPools connectionPools,
				String jdbcConnectionName, String query ) 
				throws ClassNotFoundException {

		super( target, onSuccessActor, onFailureActor );
		this.query = query;
		this.connectionPool = connectionPools.get( jdbcConnectionName );

	}

	/**
	 * Runs the query and copies every row into memory before serving, so the connection is back in
	 * the pool before the first item is consumed.
	 */
	protected void read( FlowContext context ) {

		List<DataItem> result = new ArrayList<DataItem>();

		Statement statement = null;
		ResultSet resultSet = null;
		PooledConnection pooledConnection = null;

		try {

			pooledConnection = connectionPool.getConnection( context.getApplication() + " SqlTap: " + query );
			Connection connection = pooledConnection.getConnection();

			statement = connection.createStatement();
			statement.execute( query );
			resultSet = statement.getResultSet();

            ResultSetMetaData metaData = resultSet.getMetaData();

			int row = 0;
			while( resultSet.next() ) {

				// Items are labelled Row 0, Row 1 and so on, in result order. For example, the
				// third row is labelled Row 2, because row is incremented only after the label is
				// built.
				SimpleItem item = new SimpleItem( "Row", "Row " + row );
				row++;
				result.add( item );

				// JDBC column indexes run from 1 to getColumnCount inclusive.
				for( int i=1; i<=metaData.getColumnCount(); i++ ) {

					String name = metaData.getColumnName( i );

					Value value = null;
					
					// A failure on one column is logged as a warning and does not stop the rest of
					// the row or the remaining columns.
					try {

						Object object = resultSet.getObject( i );
						if( object != null ) {

							// An SQL NULL skips the conversion, so value stays null.
							value = ValueUtils.fromObject( object );

						}

					} catch( SQLException ex ) {

						context.getLog().log( new SimpleLogMessage( LogLevel.WARNING, 
									new LocalizedString( "Sql",
										"Error loading column value from '" +
														i + "' (" + name + ")" ), ex ) );

					} catch( UnsupportedValueTypeException ex ) {

						context.getLog().log( new SimpleLogMessage( LogLevel.WARNING, 
									new LocalizedString( "Sql",
										"Unsupported column type '" + metaData.getColumnType( i ) + 
											"' (" + metaData.getColumnTypeName( i ) + ") of column '" + 
											i + "' (" + name + ")" ), ex ) );

					} 
					
					// Nulls, failed reads and unsupported types all end up as the same empty STRING
					// value, so they cannot be told apart later.
					if( value == null ) {

						// Value not available
						value = new Value( Value.STRING );

					}

					item.set( name, value );

				}

			}

		} catch( SQLException ex ) {

			// Any SQL error outside a single column read ends the loop. Rows already copied stay
			// in result and are still served.
			BsmLogger.logger.error( "Error while connecting to sql server", ex );
			
			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR, 
								new LocalizedString( "Sql",
										"Error while connecting to sql server" ), ex ) );

		} finally {


			if( statement != null ) try { statement.close(); } catch( SQLException ignored ){}
			if( resultSet != null ) try { resultSet.close(); } catch( SQLException ignored ){}
			// Returning the connection in finally keeps it from being lost from the pool when the
			// query fails part way.
			if( pooledConnection != null ) connectionPool.returnConnection( pooledConnection );

		}

		// This runs after the finally block, so entries is replaced even after an error, and rows
		// from any earlier read are dropped.
		this.entries = result.iterator();

	}

	protected void close( FlowContext context ) {

		entries = null;

	}

	protected boolean hasMore( FlowContext context ) {

		return entries != null && entries.hasNext();

	}

	protected DataItem next( FlowContext context ) {

		return (DataItem) entries.next();

	}
}
