package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import com.mchange.v2.c3p0.DataSources;

/**
 * Helpers for plain JDBC.
 */
public class SqlUtils {

	/**
	 * Loads the JDBC driver class, so that DriverManager knows it.
	 */
	public static void registerDriverClass( String driver ) throws ClassNotFoundException {
		if( driver != null && driver.length() > 0 ) {
			Class.forName( driver );
		}
	}


	/**
	 * True if the exception tells of a violated integrity constraint (SQL state class 23).
	 */
	public static boolean isConstraintViolation( SQLException ex ) {
		String state = ex.getSQLState();
		return ex instanceof SQLIntegrityConstraintViolationException
			|| ( state != null && state.startsWith( "23" ) );
	}


	/**
	 * Opens a connection with the given configuration and closes it again.
	 * @throws Exception If the driver is missing, the password cannot be decrypted or the
	 *   connection fails.
	 */
	public static void testConnection( JDBC jdbc, EncryptionManager encryptionManager ) throws Exception {
		registerDriverClass( jdbc.getDriver() );
		String password = encryptionManager.decrypt( jdbc.getPassword() );
		Connection connection = DriverManager.getConnection( jdbc.getURL(), jdbc.getUser(), password );
		try {
			if( !connection.isValid( 10 ) ) {
				throw new SQLException( "Connection to " + jdbc.getURL() + " is not valid" );
			}
		} finally {
			connection.close();
		}
	}


	/**
	 * Like testConnection( jdbc, encryptionManager ), but logs a failure instead of throwing it.
	 * @return True if the connection works.
	 */
	public static boolean testConnection( JDBC jdbc, EncryptionManager encryptionManager, Logger logger ) {
		try {
			testConnection( jdbc, encryptionManager );
			return true;
		} catch( Exception ex ) {
			logger.log( "JDBC connection '" + jdbc.getName() + "' (" + jdbc.getURL() + ") failed: " + ex, ex );
			return false;
		}
	}


	/**
	 * An unpooled data source that opens a new connection each time.
	 */
	public static DataSource createDataSource( String driver, String login, String password, String url )
			throws ClassNotFoundException, SQLException {
		registerDriverClass( driver );
		return DataSources.unpooledDataSource( url, login, password );
	}


	/**
	 * Runs the query and passes each row of its result to the iterator; the connection stays open.
	 */
	public static void loadData( Connection connection, String query, RowIterator rowIterator ) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			ResultSet resultSet = statement.executeQuery( query );
			int rowNumber = 0;
			while( resultSet.next() ) {
				rowIterator.iterate( rowNumber++, resultSet );
			}
		} finally {
			statement.close();
		}
	}


	/**
	 * The fields of the document whose names appear in the database's message of the violation.
	 */
	public static List<String> findConcernedFields( ConstraintViolationException ex, Document document ) {
		List<String> result = new ArrayList<String>();
		String message = ex.getSystemMessage();
		if( message == null ) {
			return result;
		}
		Set<String> words = new HashSet<String>();
		for( String word : message.toLowerCase().split( "[^\\p{L}\\p{N}_]+" ) ) {
			words.add( word );
		}
		for( String fieldName : document.getFieldNames() ) {
			if( words.contains( fieldName.toLowerCase() ) ) {
				result.add( fieldName );
			}
		}
		return result;
	}

}
