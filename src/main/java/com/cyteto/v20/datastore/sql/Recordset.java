/*
 * Runs SQL through JDBC and turns result columns into typed Value objects. Statements either
 * arrive as finished text through executeSQL(String, ...) or are built by prepareSQL, one
 * setSQLValue call per placeholder and executeSQL(boolean, ...), which renders literal values into
 * the text. Both paths censor, time and optionally trace the statement, then keep the Statement
 * and ResultSet in fields that nextResultRow, the getters and get read until closeSQL releases
 * them. Outside a transaction each execution takes a pool connection that closeSQL returns; inside
 * one, the connection is bound to the transaction and returned in afterCompletion.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.Debug;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.trace.DatastoreTrace;
import com.cyteto.v20.trace.SqlTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.transaction.Transaction;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ThreadUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.apache.commons.lang.StringUtils;

/**
 * The Recordset comes with a set of features to execute SQL.
 */
public class Recordset implements Synchronization {

	private Application          application;
	/**
	 * Pool connection taken by getConnection; returned and cleared by ungetConnection outside a
	 * transaction or by afterCompletion inside one.
	 */
	private PooledConnection     pooledConnection;
	private Statement            statement;
	/**
	 * Statement template set by prepareSQL, filled by setSQLValue and cleared by closeSQL.
	 */
	protected PreparedString     preparedString;
	/**
	 * Result of the last execution; null when the statement produced no result set, which makes
	 * nextResultRow return false.
	 */
	private ResultSet            resultSet;
	/**
	 * Applied to every statement text before execution; both executeSQL variants call it without a
	 * null check, so it must be set first.
	 */
	private StatementCensor      statementCensor;
	private ConnectionPool       connectionPool;
	private SQL                  sql;
	private EncodingManager      encodingManager;
	/**
	 * Millisecond threshold above which a statement is written to the usage log; both threshold
	 * fields are reset from system properties at class load and on every reload.
	 */
	public static long           logIfSqlRunsLongerThan = 3000;
	public static long           logIfSqlLoadsMoreDocumentsThan = 1000;

	static {
		// Loads the thresholds once at class load and registers a hook so later reloads refresh
		// them. compareTo always returns Integer.MAX_VALUE, so this hook compares as greater than
		// any hook it is compared with.
		reloadBsmProperties();
		ReloadManager.register( new ReloadHook() {
			@Override
			public int compareTo(ReloadHook o) {
				return Integer.MAX_VALUE;
			}
			@Override
			public String getUniqueId() {
				return Recordset.class.getSimpleName() + "Static";
			}
			@Override
			public void reload() {
				reloadBsmProperties();
			}
		});
	}

	private static void reloadBsmProperties() {
		// Defaults apply when a property is unset, e.g. with no bsm.sql.logIfSqlRunsLongerThan the
		// threshold stays 3000 ms.
		logIfSqlRunsLongerThan           = Value.toLong( System.getProperty( "bsm.sql.logIfSqlRunsLongerThan", "3000" ) );
		logIfSqlLoadsMoreDocumentsThan   = Value.toLong( System.getProperty( "bsm.sql.logIfSqlLoadsMoreDocumentsThan", "1000" ) );
	}

	public Recordset( ) {
	}

	public Recordset( Application application,
			ConnectionPool connectionPool,
			SQL sql,
			EncodingManager encodingManager ) {
		this.application = application;
		this.connectionPool = connectionPool;
		this.sql = sql;
		this.encodingManager = encodingManager;
	}

	/**
	 * Sets the censor that is applied to every statement before it is executed.
	 * @param statementCensor The statementCensor.
	 */
	public void setStatementCensor( StatementCensor statementCensor ) {
		this.statementCensor = statementCensor;
	}

	public SQL getSQL() {
		return sql;
	}

	/**
	 * Runs a complete SQL text with no placeholders and returns the update count, or 0 for
	 * queries.
	 */
	public int executeSQL( String statementString, DatastoreTrace datastoreActionTrace ) throws SQLException {
		return executeSQLRaw( statementString, datastoreActionTrace );
	}

	private int executeSQLRaw( String statementString, DatastoreTrace datastoreActionTrace ) throws SQLException {
		SqlTrace sqlTrace = null;
		try {
			int ret = 0;

			// A Server application issuing SQL after startup is logged as fatal with a stack
			// trace; the statement still runs.
			if( application instanceof Server && Server.hasStarted() ) {
				BsmLogger.logger.fatal( "DBG Server instance in use", new RuntimeException() );
			}

			// The connection is requested with the uncensored text, which the pool receives as
			// part of its label.
			Connection connection = getConnection( statementString );
			statement = connection.createStatement();
			// Censoring happens after the statement object exists but before logging, tracing and
			// execution, so only the censored text is logged and run.
			statementString = statementCensor.censor( statementString );
			logIfInfo( statementString );

			// When a log point is set through setLogPointStatement, any statement containing it as
			// a substring is logged together with a stack trace.
			if( Debug.logPointStatement != null && statementString.indexOf( Debug.logPointStatement ) != -1 ) {
				application.log( statementString );
				ThreadUtils.niceTrace();
			}

			LoadManager.instance.trackSQL();

			// The measured time covers trace start and execution; e.g. 3500 ms against the default
			// 3000 ms threshold writes a fatal usage-log entry.
			long t0 = System.currentTimeMillis();
			if( datastoreActionTrace != null ) {
				sqlTrace = Tracing.startSql( datastoreActionTrace, "SQL", statementString, System.currentTimeMillis() );
			}
			statement.execute( statementString );
			// sqlTrace is cleared after ending so the finally block does not end it a second time.
			if( sqlTrace != null ) {
				Tracing.endSql( sqlTrace, System.currentTimeMillis() );
				sqlTrace = null;
			}
			t0 = System.currentTimeMillis() - t0;

			if( t0 > logIfSqlRunsLongerThan ) {
				UsageLog.logger.fatal( "SQL statement time: " + t0 + "ms : " + statementString );
			}
			// JDBC returns -1 when the result is a result set or there is no count; that is
			// clamped to 0, so callers cannot tell a query from an update touching no rows.
			ret = statement.getUpdateCount();
			if( ret < 0 ) {
				ret = 0;
			}
			// Stored for nextResultRow and get; for updates this is null.
			resultSet = statement.getResultSet();
			return ret;
		} catch( SystemException ex ) {
			application.log( ex );
			throw new SQLException( "Fatal error in TransactionManager: " + ex.getMessage() );
		} finally {
			// Ends the trace here only when execute threw before the normal end.
			if( sqlTrace != null ) {
				Tracing.endSql( sqlTrace, System.currentTimeMillis() );
			}
		}
	}

	/**
	 * Replaces any earlier template, so values set on a previous template are lost.
	 */
	public void prepareSQL( String statementString ) throws SQLException {
		preparedString = new PreparedString( statementString );
	}

	/**
	 * i is the placeholder index passed unchanged to PreparedString.replace; the literal is
	 * rendered now, not at execution.
	 */
	public void setSQLValue( int i, SQLDatastore.ColumnValue columnValue, DocumentLinkFormat documentLinkFormat, SQLDatastore datastore ) throws SQLException {
		setValueInStatement(
			preparedString,
			i,
			columnValue,
			documentLinkFormat,
			datastore );
	}

	public int executeSQL( boolean doupdate, DatastoreTrace datastoreActionTrace ) throws SQLException {
		SqlTrace sqlTrace = null;
		try {
			int ret = 0;

			if( application instanceof Server && Server.hasStarted() ) {
				BsmLogger.logger.fatal( "DBG Server instance in use", new RuntimeException() );
			}

			// prepare() yields the template with every value set so far substituted as literal
			// text.
			String statementString = preparedString.prepare();
			statementString = statementCensor.censor( statementString );

			if( Debug.logPointStatement != null && statementString.indexOf( Debug.logPointStatement ) != -1 ) {
				application.log( statementString );
				ThreadUtils.niceTrace();
			}

			// Unlike executeSQL(String, ...), failures here are logged with the statement text
			// unless they are constraint violations, then rethrown carrying the same message,
			// SQLState and error code.
			try {
				Connection connection = getConnection( statementString );
				statement = connection.createStatement();
				logIfInfo( statementString );

				LoadManager.instance.trackSQL();

				long t0 = System.currentTimeMillis();

				if( datastoreActionTrace != null ) {
					sqlTrace = Tracing.startSql( datastoreActionTrace, "SQL", statementString, System.currentTimeMillis() );
				}
				statement.execute( statementString );
				if( sqlTrace != null ) {
					Tracing.endSql( sqlTrace, System.currentTimeMillis() );
					sqlTrace = null;
				}
				t0 = System.currentTimeMillis() - t0;

				if( t0 > logIfSqlRunsLongerThan ) {
					UsageLog.logger.fatal( "SQL statement time: " + t0 + "ms : " + statementString );
				}
				ret = statement.getUpdateCount();
				if( ret < 0 ) {
					ret = 0;
				}
				resultSet = statement.getResultSet();
			} catch( SQLException ex ) {
				String emsg = ex.toString();
				if( !SqlUtils.isConstraintViolation( ex ) ) {
					log( emsg + "\n" + statementString );
				}
				throw new SQLException( emsg, ex.getSQLState(), ex.getErrorCode() );
			}
			return ret;
		} catch( SystemException ex ) {
			application.log( ex );
			throw new SQLException( "Fatal error in TransactionManager: " + ex.getMessage() );
		} finally {
			if( sqlTrace != null ) {
				Tracing.endSql( sqlTrace, System.currentTimeMillis() );
			}
		}
	}

	/**
	 * Writes at fatal level, and drops the message when no application is set.
	 */
	private void log( String msg ) {
		if( application != null ) {
			application.logFatal( msg );
		}
	}

	private void logIfInfo( String statementString ) {
		if( application != null && application.isInfo() ) {
			application.log( statementString );
		}
	}

	/**
	 * Advances the cursor of the last result; returns false without touching JDBC when no result
	 * set exists.
	 */
	public boolean nextResultRow() throws SQLException {
		try {
			if( resultSet == null ) {
				return false;
			}

			LoadManager.instance.trackSQL();
			return resultSet.next();
		} catch( SQLException ex ) {
			application.log( ex );
			throw ex;
		}
	}

	/**
	 * Maps SQL NULL to 0; use the two-argument form to keep null.
	 */
	public Integer getSimpleInt( int i ) throws SQLException {
		Integer simpleInt = getSimpleInt( i, null );
		return simpleInt == null ? 0 : simpleInt;
	}

	public Integer getSimpleInt( int i, String columnTypeName ) throws SQLException {

		// BINARY columns are read as text and converted by Value.toInt instead of getInt.
		if( columnTypeName != null && columnTypeName.equals( "BINARY" ) ) {
			return Value.toInt( resultSet.getString( i ) );
		}

		int j = resultSet.getInt( i );
		// wasNull separates a stored NULL from a stored 0, which getInt both report as 0.
		return resultSet.wasNull() ? null : j;
	}

	public String getSimpleString( int i ) throws SQLException {
		try {
			String s = resultSet.getString( i );
			// Strips spaces and tabs at both ends, e.g. " ab\t" becomes "ab"; inner whitespace and
			// other characters such as newlines stay.
			s = s == null ? null : StringUtils.strip( s, " \t" );
			return s;
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Reads column i of the current row as a Value of the requested type. SQL NULL normally yields
	 * an empty Value of that type, but some branches leave value null on parse failure, and an
	 * unmatched dataType also returns null. A SQLException is logged with the statement text and
	 * rethrown.
	 */
	public Value get( int i, byte dataType, String intTypeName, DocumentLinkFormat documentLinkFormat, SQLDatastore datastore, boolean forceConvertFromHtmlString ) throws SQLException {
		LoadManager.instance.trackSQL();
		Value value = null;

		try {
			if( dataType == Value.STRING ) {
				String s = getSimpleString( i );
				// HTML decoding and dialect mappings run only when forceConvertFromHtmlString is
				// set; otherwise the stripped text is used as is.
				if( forceConvertFromHtmlString ) {
					s = prepareStringFromDB( s, datastore, encodingManager, forceConvertFromHtmlString );
				}
				value = new Value( s );
			}

			else if( dataType == Value.BOOLEAN ) {
				value = Value.create( resultSet.getString( i ) );
				value.convertTo( Value.BOOLEAN );
			}

			else if( dataType == Value.FLOAT ) {
				// Under the Oracle ODBC dialect the number is read as text and converted; a
				// SQLException here is only logged, so value stays null and the method returns
				// null.
				if( sql.getDialect() == SqlDialect.ORACLE_ODBC ) {
					try {
						value = Value.create( resultSet.getString( i ) );
						value.convertTo( Value.FLOAT );
					} catch( SQLException e ) {
						application.log( e );
					}
				} else {
					try {
						// Other dialects read a BigDecimal; NULL or an unparsable number falls
						// through to an empty FLOAT value.
						BigDecimal bd = resultSet.getBigDecimal( i );
						if( bd != null ) {
							value = new Value( bd.doubleValue() );
						}
					} catch( NumberFormatException ex ) {
					}
					if( value == null ) {
						value = new Value( Value.FLOAT );
					}
				}
			}

			else if( dataType == Value.INTEGER ) {
				Integer i_ = getSimpleInt( i, intTypeName );
				value = i_ == null ? new Value( Value.INTEGER ) : new Value( (int) i_ );
			}

			else if( dataType == Value.DATETIME ) {
				// MySQL datetimes are parsed from text: blank text and the all-zero forms become
				// an empty DATETIME, a dashed value is read as yyyy-MM-dd HH:mm:ss and anything
				// else as compact yyyyMMddHHmmss. Substrings are passed to DateTime as day, month,
				// year, hour, minute, second.
				if( sql.isMySql() ) {
					String s = resultSet.getString( i );
					if( s == null || s.trim( ).length( ) == 0 ) {
						value = Value.create( Value.DATETIME );
					} else if( s.equals( "00000000000000" ) ) {
						value = Value.create( Value.DATETIME );
					} else if( s.equals( "0000-00-00 00:00:00" ) ) {
						value = Value.create( Value.DATETIME );
					} else if( s.indexOf( '-' ) != -1 ) {
						try {
							DateTime dt = new DateTime(
								s.substring( 8, 10 ),
								s.substring( 5, 7 ),
								s.substring( 0, 4 ),
								s.substring( 11, 13 ),
								s.substring( 14, 16 ),
								s.substring( 17, 19 ) );
							dt.set( Calendar.MILLISECOND, 0 );
							value = Value.create( dt );
						} catch( Exception ex ) {
							// A parse failure, such as text shorter than the expected pattern, is
							// logged and leaves value null, not an empty DATETIME.
							application.log( ex, "Error parsing mysql datetime field '" + s + "'. Using null date. Continuing normal operation." );
						}
					} else {
						try {
							DateTime dt = new DateTime(
								s.substring( 6, 8 ),
								s.substring( 4, 6 ),
								s.substring( 0, 4 ),
								s.substring( 8, 10 ),
								s.substring( 10, 12 ),
								s.substring( 12, 14 ) );
							dt.set( Calendar.MILLISECOND, 0 );
							value = Value.create( dt );
						} catch( Exception ex ) {
							application.log( ex, "Error parsing mysql datetime field '" + s + "'. Using null date. Continuing normal operation." );
						}
					}
				}

				else if( sql.getDialect() == SqlDialect.PROGRESS ) {

					String s = resultSet.getString( i );
					if( s != null && s.trim( ).length( ) > 0 ) {
						try {
							DateTime dt = null;
							// Progress text of length 19 is read as yyyy-MM-dd HH:mm:ss; any other
							// length is read as yyyy-MM-dd H:mm:ss with a one-digit hour at index
							// 11. Blank text leaves value null.
							if( s.length( ) == 19 ) {
								dt = new DateTime( 
									s.substring( 8, 10 ), 
									s.substring( 5, 7 ), 
									s.substring( 0, 4 ), 
									s.substring( 11, 13 ), 
									s.substring( 14, 16 ), 
									s.substring( 17, 19 ) );
							} else {
								dt = new DateTime( 
									s.substring( 8, 10 ), 
									s.substring( 5, 7 ), 
									s.substring( 0, 4 ), 
									s.substring( 11, 12 ), 
									s.substring( 13, 15 ), 
									s.substring( 16, 18 ) );
							}
							dt.set( Calendar.MILLISECOND, 0 );
							value = Value.create( dt );
						} catch( Exception ex ) {
							application.log( ex, "Error parsing progress datetime field '" + s + "'. Using null date. Continuing normal operation." );
						}
					}
				}

				else {
					// Other dialects use getTimestamp; when DateTime.isNull reports a SQL NULL the
					// result is an empty DATETIME value.
					DateTime d = new DateTime( resultSet.getTimestamp( i ) );
					if( d != null && d.isNull() ) {
						d = null;
					}
					value = Value.create( Value.DATETIME );
					if( d != null ) {
						value.replaceWith( d, Value.DATETIME );
						d.set( Calendar.MILLISECOND, 0 );
					}
				}
			}

			else if( dataType == Value.DATE ) {
				// DATE and TIME follow the same pattern with getDate and getTime, producing an
				// empty typed value for NULL.
				DateTime d = new DateTime( resultSet.getDate( i ) );
				if( d != null && d.isNull() ) {
					d = null;
				}
				value = Value.create( Value.DATE );
				if( d != null ) {
					value.replaceWith( d, Value.DATE );
					d.set( Calendar.MILLISECOND, 0 );
				}
			}

			else if( dataType == Value.TIME ) {
				DateTime d = new DateTime( resultSet.getTime( i ) );
				if( d != null && d.isNull() ) {
					d = null;
				}
				value = Value.create( Value.TIME );
				if( d != null ) {
					value.replaceWith( d, Value.TIME );
					d.set( Calendar.MILLISECOND, 0 );
				}
			}

			else if( dataType == Value.DOCUMENT_LINK ) {
				// Blank text gives an empty link. Without a format the text may be HTML-decoded
				// and is parsed directly; with a format it is parsed through that format and no
				// decoding applies. A malformed link in either case becomes an empty link rather
				// than an error.
				String s = resultSet.getString( i );
				if( s == null || s.trim( ).length( ) == 0 ) {
					value = Value.create( Value.DOCUMENT_LINK );
				} else {
					s = s.trim( );
					if( documentLinkFormat == null ) {
						if( forceConvertFromHtmlString ) {
							s = prepareStringFromDB( s, datastore, encodingManager, forceConvertFromHtmlString );
						}
						try {
							DocumentLink documentLink = new DocumentLink( s );
							value = Value.create( documentLink );
						} catch( MalformedDocumentLinkException ex ) {
							value = Value.create( Value.DOCUMENT_LINK );
						}
					} else {
						try {
							DocumentLink documentLink = new DocumentLink( s, documentLinkFormat );
							value = new Value( documentLink, false );
						} catch( MalformedDocumentLinkException ex ) {
							value = Value.create( Value.DOCUMENT_LINK );
						}
					}
				}
			}

		} catch( SQLException ex ) {
			// Logs the rendered statement when possible and falls back to the unrendered template
			// if rendering fails; with no template, null is logged.
			String statementString = null;
			if( preparedString != null ) {
				statementString = preparedString.getUnprepared();

				try {
					statementString = preparedString.prepare( );
				} catch( Exception e ) {
				}
			}
			application.log( ex, statementString );
			throw ex;
		}

		return value;
	}

	/**
	 * Clears the template, closes the statement and result set, then returns a pool connection
	 * when no transaction holds it. Close errors are ignored so every step is attempted.
	 */
	public void closeSQL() {
		preparedString = null;
		try {
			if( statement != null ) {
				statement.close();
				statement = null;
			}
		} catch( SQLException ex ) {
		}
		try {
			if( resultSet != null ) {
				resultSet.close();
				resultSet = null;
			}
		} catch( SQLException ex ) {
		}
		try {
			ungetConnection();
		} catch( SystemException ex ) {
			application.log( ex, "Fatal error in TransactionManager" );
		}
	}

	/**
	 * Renders the column value as a SQL literal and puts it into placeholder i of the template.
	 * Text comes from the link format or toString for links and from stringValue otherwise.
	 */
	protected void setValueInStatement( PreparedString preparedString, int i, SQLDatastore.ColumnValue columnValue,
			DocumentLinkFormat documentLinkFormat, SQLDatastore datastore ) {
		Value		v				= columnValue.getValue( );
		boolean		prepareInsert	= preparedString.isInsert( );
		String		s				= null;
		if( v.getType( ) == Value.DOCUMENT_LINK ) {
			if( !v.isNull( ) ) {
				DocumentLink documentLink = v.documentLinkValue( );
				if( documentLinkFormat != null ) {
					s = documentLinkFormat.format( documentLink );
				} else {
					s = documentLink.toString( );
				}
			}
		} else {
			s = v.stringValue( );
		}
		// A null text first puts the literal null into slot i; the typed branches below still run
		// afterwards with s null.
		if( s == null ) {
			preparedString.replace( i, "null" );
		}
		// Null or empty booleans are written as the dialect form of 0.
		if( v.getType( ) == Value.BOOLEAN ) {
			if( s != null && !s.equals( "" ) ) {
				preparedString.replace( i, sql.f( SQL.BOOLEAN, s ) );
			} else {
				preparedString.replace( i, sql.f( SQL.BOOLEAN, "0" ) );
			}
		} else if( v.getType( ) == Value.DATE ) {
			// INSERT statements use the *_LITERAL formats, others the plain DATE, TIME or DATETIME
			// formats.
			if( prepareInsert ) {
				preparedString.replace( i, sql.f( SQL.DATE_LITERAL, s ) );
			} else {
				preparedString.replace( i, sql.f( SQL.DATE, s ) );
			}
		} else if( v.getType( ) == Value.TIME ) {
			if( prepareInsert ) {
				preparedString.replace( i, sql.f( SQL.TIME_LITERAL, s ) );
			} else {
				preparedString.replace( i, sql.f( SQL.TIME, s ) );
			}
		} else if( v.getType( ) == Value.DATETIME ) {
			if( prepareInsert ) {
				preparedString.replace( i, sql.f( SQL.DATETIME_LITERAL, s ) );
			} else {
				preparedString.replace( i, sql.f( SQL.DATETIME, s ) );
			}
		} else if( v.getType( ) == Value.INTEGER ) {
			preparedString.replace( i, sql.f( SQL.INTEGER, s ) );
		} else if( v.getType( ) == Value.FLOAT ) {
			// The float goes through a new Value rounded with round(6) before it is formatted.
			Value	temp	= Value.create( v );
			temp.round( 6 );
			s = temp.stringValue( );
			preparedString.replace( i, sql.f( SQL.FLOAT, s ) );
		} else {
			// Strings are encoded to HTML entities only when the column is not a key and unicode
			// is not requested. With unicode requested, a quoted literal gets an N prefix, e.g.
			// 'abc' becomes N'abc'.
			boolean unicodeRequested = columnValue.getUnicode( );
			s = prepareStringToDB( s, datastore, columnValue.isKey( ), encodingManager, ! unicodeRequested );
			String sql_ = sql.f( SQL.STRING, s );

			if( unicodeRequested && sql_.startsWith( "'" ) && sql_.endsWith( "'" ) ) {
				sql_ = 'N' + sql_;
			}

			preparedString.replace( i, sql_ );
		}
	}

	/**
	 * Outside a transaction every call takes a fresh pool connection set to READ_COMMITTED with
	 * autocommit on. Inside a transaction the first caller takes a pool connection, switches
	 * autocommit off, binds it to the transaction and registers itself for afterCompletion; later
	 * calls in that transaction reuse it. Errors when setting isolation or autocommit, and a
	 * RollbackException on registration, are ignored.
	 */
	private Connection getConnection( String statementString ) throws SQLException, SystemException {
		Connection connection;
		Transaction transaction = getTransaction();
		if( transaction == null ) {
			// pooledConnection is overwritten, so closeSQL must run before the next execution
			// outside a transaction.
			pooledConnection = connectionPool.getConnection( application + " " + statementString );
			connection = pooledConnection.getConnection();
			try {
				connection.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
			} catch( SQLException ex3 ) {
			}
			try {
				if( !connection.getAutoCommit() ) {
					connection.setAutoCommit( true );
				}
			} catch( SQLException ex ) {
			}
		} else {
			connection = transaction.getConnection();
			if( connection == null ) {
				pooledConnection = connectionPool.getConnection( application + " " + statementString );
				connection = pooledConnection.getConnection();
				try {
					connection.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
				} catch( SQLException ex3 ) {
				}
				try {
					if( connection.getAutoCommit() ) {
						connection.setAutoCommit( false );
					}
				} catch( SQLException ex ) {
				}
				transaction.setConnection( connection );
				try {
					transaction.registerSynchronization( this );
				} catch( RollbackException ex ) {
				}
			}
		}
		return connection;
	}

	/**
	 * Returns null when no application is set, which makes every execution take the
	 * non-transactional path.
	 */
	private Transaction getTransaction() throws SystemException {
		if( application != null ) {
			TransactionManager manager	= application.getTransactionManager();
			return (Transaction) manager.getTransaction();
		}
		return null;
	}

	/**
	 * Inside a transaction the connection stays bound until afterCompletion returns it.
	 */
	private void ungetConnection() throws SystemException {
		Transaction transaction = getTransaction();
		if( transaction == null && pooledConnection != null ) {
			connectionPool.returnConnection( pooledConnection );
			pooledConnection = null;
		}
	}

	@Override
	public void beforeCompletion() {}

	@Override
	public void afterCompletion( int status ) {
		// Returns the connection whatever the status, after commit or rollback alike.
		connectionPool.returnConnection( pooledConnection );
		pooledConnection = null;
	}

	public static String getLogPointStatement() {
		return Debug.logPointStatement;
	}

	/**
	 * Static and shared by all instances; null turns the log point off.
	 */
	public static void setLogPointStatement( String newLogPointStatement ) {
		Debug.logPointStatement = newLogPointStatement;
	}

	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	/**
	 * Applies the read-side text mappings. Values from non-SQL datastores, null and empty strings
	 * come back unchanged. Example: it`s becomes it's; on Informix the two characters backslash
	 * and n become a newline; on SQL Server 7 a euro sign becomes U+0080; decodeStrings then
	 * applies html2uni.
	 */
	public static String prepareStringFromDB( String stringValue, Datastore datastore, EncodingManager encodingManager, boolean decodeStrings) {
		if( ! (datastore instanceof SQLDatastore) ) {
			return stringValue;
		}

		if( stringValue == null || stringValue.length( ) == 0 ) {
			return stringValue;
		}

		SqlDialect dialect = ((SQLDatastore) datastore ).getDialect( ).getType( );

		// Solve problems with textfields using single quotes (')
		if( stringValue.indexOf( '`' ) > -1 ) {
			stringValue = stringValue.replace( '`', '\'' );
		}

        // Solve problems with Informix
        if( dialect == SqlDialect.INFORMIX ) {
            if( stringValue.indexOf( "\\n" ) > -1 ) {
                stringValue = com.cyteto.v20.util.StringUtils.change( "\\n", "\n", stringValue );
            }
        }

		if( dialect == SqlDialect.SQLSERVER7 ) {
			if( stringValue.indexOf( '\u20ac' ) != -1 ) {
				stringValue = stringValue.replace( '\u20ac', '\u0080' );
			}
		}

		if( decodeStrings ) {
			stringValue = encodingManager.html2uni( stringValue );
		}

		return stringValue;
	}

	/**
	 * Prepares text for embedding in a SQL literal. Single quotes become backticks, e.g. it's
	 * becomes it`s. On Informix CRLF and LF become the two characters backslash and n and a lone
	 * CR is removed. Key values are never HTML-encoded; other values are when encodeUnicode is
	 * set. Non-SQL datastores get the text back unchanged.
	 */
	public static String prepareStringToDB( String stringValue, Datastore datastore, boolean isKey, EncodingManager encodingManager, boolean encodeUnicode ) {
		if( ! (datastore instanceof SQLDatastore) ) {
			return stringValue;
		}

		SqlDialect dialect = ((SQLDatastore) datastore ).getDialect( ).getType( );

		// Solve problems with textfields using single quotes (')
		if( stringValue != null && stringValue.indexOf( '\'' ) > -1 ) {
			stringValue = stringValue.replace( '\'', '`' );
		}

		// Solve problems with Informix if string has linebreaks or carriage returns
		if( dialect == SqlDialect.INFORMIX ) {
			if( stringValue != null && stringValue.indexOf( "\r\n" ) > -1 ) {
				stringValue = com.cyteto.v20.util.StringUtils.change( "\r\n", "\\n", stringValue );
			}
			if( stringValue != null && stringValue.indexOf( "\r" ) > -1 ) {
				stringValue = com.cyteto.v20.util.StringUtils.change( "\r", "", stringValue );
			}
			if( stringValue != null && stringValue.indexOf( "\n" ) > -1 ) {
				stringValue = com.cyteto.v20.util.StringUtils.change( "\n", "\\n", stringValue );
			}
		}

		if( ! isKey ) {
			if( encodeUnicode ) {
				stringValue = encodingManager.uni2html( stringValue );
			}
		}

		return stringValue;
	}
}
