/*
 * Switches tracing on and off for an application and loads the resulting trace file into an H2
 * database for analysis. traceOn starts Tracing and opens a session plus a TRACEON transaction on
 * the application. traceOff ends both and stops Tracing, then asks whether to import the file or
 * download it. An import, reached either from traceOff or from a file uploaded through
 * traceAnalyze, recreates five tables and turns each recognised trace line into one row. After a
 * successful import the user may start an H2 server and gets a help page with connection data and
 * links. The static Tracing.active flag decides whether traceOn and traceOff act or only report.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.BSM;
import com.cyteto.v20.BSM.Answer;
import com.cyteto.v20.ajax.drill.DrillData;
import com.cyteto.v20.ajax.drill.DrillManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.H2Utils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.UploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utilities for Tracing
 *
 */
public class TracingUtils {

	/**
	 * Name, login and password are used both to open the connection and in the texts shown to the
	 * user, so changing them keeps both in step.
	 */
	private static final String DB_NAME = "trace";
	private static final String DB_LOGIN = "trace";
	private static final String DB_PASSWORD = "";


	/**
	 * Directory holding the trace database, resolved through Fullname; it is used for connecting,
	 * for starting the server and in the messages.
	 */
	private static final File DB_BASE_DIR = new File( Fullname.fullname( "logs/traces/h2" ) );


	/**
	 * Holds the pattern for the Start column text. SimpleDateFormat keeps mutable state while
	 * formatting, which is why an import works on a clone rather than on this instance.
	 */
	private static DateFormat timestampFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );




	/**
	 * Import trace file to H2-Database.
	 */
	public static void importTraceFileToH2( File tracefile, Connection connection )
			throws IOException, SQLException {


		// Every import drops and recreates all five tables, so it replaces the rows of any
		// previous import rather than adding to them.
		Statement stmt = connection.createStatement();
		try {
			stmt.execute( "DROP TABLE Session IF EXISTS" );
			stmt.execute( "DROP TABLE Transaction IF EXISTS" );
			stmt.execute( "DROP TABLE Computation IF EXISTS" );
			stmt.execute( "DROP TABLE Datastore IF EXISTS" );
			stmt.execute( "DROP TABLE Sql IF EXISTS" );

			// The tables declare no foreign keys, so their creation order does not matter and rows
			// can arrive in any order.
			stmt.execute( createSessionTable() );
			stmt.execute( createTransactionTable() );
			stmt.execute( createComputationTable() );
			stmt.execute( createDatastoreTable() );
			stmt.execute( createSqlTable() );
		}
		finally {
			stmt.close();
		}

		SessionTrace sessionParser = new SessionTrace();
		TransactionTrace transactionParser = new TransactionTrace();
		ComputationTrace computationParser = new ComputationTrace();
		DatastoreTrace datastoreParser = new DatastoreTrace();
		SqlTrace sqlParser = new SqlTrace();
		// Each import formats with its own copy of the shared format.
		DateFormat timestampFormat = (DateFormat) TracingUtils.timestampFormat.clone();

		// The reader is closed when the import ends, even when an insert throws partway through the file.
		BufferedReader in = new BufferedReader( new FileReader( tracefile ) );
		try {

		// Each line is tried against the parsers in the order Session, Transaction, Computation,
		// Datastore, Sql. The first non-null result decides the table, and a line that no parser
		// accepts is skipped without an error.
		for ( String line = in.readLine(); line != null; line = in.readLine() ) {

			SessionTrace session = (SessionTrace) sessionParser.parse( line );
			if ( session != null ) {

				// Start is stored twice: StartTimestamp receives the raw millisecond long, while
				// Start receives the formatted text, which the database must convert into its
				// TIMESTAMP column.
				String statement =
					"INSERT INTO Session "
						+ "( Id, "
						+ "StartTimestamp, Start, "
						+ "Duration, "
						+ "TransactionTime, TransactionCount, "
						+ "ComputationTime, ComputationCount, "
						+ "DatastoreTime, DatastoreCount, "
						+ "SqlTime, SqlCount, "
						+ "ClientId, UserId ) "
						+ "VALUES ( "
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

				// Values are bound by position, so their order must match the column list in the
				// statement, not the order in which the table declares its columns.
				insert( connection, statement,
						session.id,
						session.start,
						timestampFormat.format( session.start ),
						session.duration,
						session.transactionTime,
						session.transactionCount,
						session.computationTime,
						session.computationCount,
						session.datastoreTime,
						session.datastoreCount,
						session.sqlTime,
						session.sqlCount,
						clean( session.clientId ),
						session.userId );
			}
			else {
				TransactionTrace transaction = (TransactionTrace ) transactionParser.parse( line );

				if ( transaction != null ) {
					String statement =
						"INSERT INTO Transaction ("
							+ " Id, SessionId, StartTimestamp, Start, Duration,"
							+ " ComputationTime, ComputationCount,"
							+ " DatastoreTime, DatastoreCount,"
							+ " SqlTime, SqlCount, Action, DetailInfo ) "
							+ "VALUES ( "
							+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

					// Free-text fields pass through clean before binding, so stored text has no
					// newlines and no single quotes.
					insert( connection, statement,
							transaction.id,
							transaction.sessionId,
							transaction.start,
							timestampFormat.format( transaction.start ),
							transaction.duration,
							transaction.computationTime,
							transaction.computationCount,
							transaction.datastoreTime,
							transaction.datastoreCount,
							transaction.sqlTime,
							transaction.sqlCount,
							clean( transaction.action ),
							clean( transaction.detailInfo ) );
				}
				else {
					ComputationTrace computation = (ComputationTrace) computationParser.parse( line );

					if ( computation != null ) {
						String statement =
							"INSERT INTO Computation ("
								+ " Id, TransactionId, StartTimestamp, Start, Duration,"
								+ " DatastoreTime, DatastoreCount,"
								+ " SqlTime, SqlCount, Action, DetailInfo, StackTrace"												+ " ) VALUES ( "
								+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
						// Computation and Datastore rows also carry a stack trace column, sized
						// for up to 40000 characters.
						insert( connection, statement,
								computation.id,
								computation.transactionId,
								computation.start,
								timestampFormat.format( computation.start ),
								computation.duration,
								computation.datastoreTime,
								computation.datastoreCount,
								computation.sqlTime,
								computation.sqlCount,
								clean( computation.action ),
								clean( computation.detailInfo ),
								clean( computation.stackTrace ) );
					}
					else {
						DatastoreTrace datastore = (DatastoreTrace) datastoreParser.parse( line );

						if ( datastore != null ) {

							String statement =
								"INSERT INTO Datastore"
									+ " ( Id, ComputationId, StartTimestamp, Start, Duration,"
									+ " SqlTime, SqlCount, Action, DetailInfo, StackTrace"
									+ " ) VALUES ( "
									+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

							insert( connection, statement,
									datastore.id,
									datastore.computationId,
									datastore.start,
									timestampFormat.format( datastore.start ),
									datastore.duration,
									datastore.sqlTime,
									datastore.sqlCount,
									clean( datastore.action ),
									clean( datastore.detailInfo ),
									clean( datastore.stackTrace ) );
						}
						else {
							// Sql is the last kind tried; if this parser also returns null, the
							// line produces no row.
							SqlTrace sql = (SqlTrace) sqlParser.parse( line );

							if ( sql != null ) {

								String statement =
									"INSERT INTO Sql"
										+ " ( Id, DatastoreId, StartTimestamp, Start, Duration,"
										+ " Action, DetailInfo"
										+ " ) VALUES ( "
										+ "?, ?, ?, ?, ?, ?, ? )";

								insert( connection, statement,
										sql.id,
										sql.datastoreId,
										sql.start,
										timestampFormat.format( sql.start ),
										sql.duration,
										clean( sql.action ),
										clean( sql.detailInfo ) );
							}
						}
					}
				}
			}
		}
		}
		finally {
			in.close();
		}
	} // importTraceFileToH2



	/**
	 * Stores null as an empty string rather than SQL NULL, and replaces each newline with a space
	 * and each single quote with a double quote. For example, it's followed by a newline and ok
	 * becomes it"s ok.
	 */
	private static String clean( String detailInfo ) {
		if ( detailInfo == null ) return "";
		return detailInfo.replace( '\n', ' ' ).replace( '\'', '"' );
	}



	/**
	 * Prepares a new statement per row and binds values with setObject at 1-based positions, so
	 * values[0] fills the first placeholder. The statement is closed even when execute throws;
	 * committing is left to the connection's own setting.
	 */
	private static void insert( Connection connection, String statement, Object... values )
			throws SQLException {
		PreparedStatement ps = connection.prepareStatement( statement );
		try {
			for ( int i = 0; i < values.length; i++ ) {
				ps.setObject( i + 1, values[ i ] );
			}
			ps.execute();
		}
		finally {
			ps.close();
		}
	}




    /**
	 * Create table Session
	 */
	private static String createSessionTable() {
		// Id is the primary key in every table, so two lines of one kind with the same id make the
		// second insert throw and end the import.
		return "CREATE TABLE Session ( "
			+ "Id BIGINT UNSIGNED PRIMARY KEY, "
			+ "ClientId CHAR(10), "
			+ "UserId INTEGER, "
			+ "Duration BIGINT, "
			+ "TransactionTime BIGINT, "
			+ "TransactionCount INT, "
			+ "ComputationTime BIGINT, "
			+ "ComputationCount INT, "
			+ "DatastoreTime BIGINT, "
			+ "DatastoreCount INT, "
			+ "SqlTime BIGINT, "
			+ "SqlCount INT, "
			+ "StartTimestamp BIGINT, "
			+ "Start TIMESTAMP)";
	}




	/**
	 * Create table Transaction
	 */
	private static String createTransactionTable() {
		// Rows link to their parent session only through the SessionId value; no constraint checks
		// that the session exists.
		return "CREATE TABLE Transaction ("
			+ " Id BIGINT UNSIGNED PRIMARY KEY,"
			+ " SessionId BIGINT UNSIGNED,"
			+ " Action VARCHAR(4000),"
			+ " DetailInfo VARCHAR(4000),"
			+ " Duration BIGINT,"
			+ " ComputationTime BIGINT,"
			+ " ComputationCount INT,"
			+ " DatastoreTime BIGINT,"
			+ " DatastoreCount INT,"
			+ " SqlTime BIGINT,"
			+ " SqlCount INT,"
			+ " StartTimestamp BIGINT,"
			+ " Start TIMESTAMP)";
	}




	/**
	 * Create table Computation
	 */
	private static String createComputationTable() {
		// StackTrace is allowed ten times the length of Action and DetailInfo.
		return "CREATE TABLE Computation ("
			+ " Id BIGINT UNSIGNED PRIMARY KEY,"
			+ " TransactionId BIGINT UNSIGNED,"
			+ " Action VARCHAR(4000),"
			+ " DetailInfo VARCHAR(4000),"
			+ " Duration BIGINT,"
			+ " DatastoreTime BIGINT,"
			+ " DatastoreCount INT,"
			+ " SqlTime BIGINT,"
			+ " SqlCount INT,"
			+ " StackTrace VARCHAR(40000),"
			+ " StartTimestamp BIGINT,"
			+ " Start TIMESTAMP)";
	}



	/**
	 * Create table Datastore
	 */
	private static String createDatastoreTable() {
		return "CREATE TABLE Datastore ("
			+ " Id BIGINT UNSIGNED PRIMARY KEY,"
			+ " ComputationId BIGINT UNSIGNED,"
			+ " Action VARCHAR(4000),"
			+ " DetailInfo VARCHAR(4000),"
			+ " Duration BIGINT,"
			+ " SqlTime BIGINT,"
			+ " SqlCount INT,"
			+ " StackTrace VARCHAR(40000),"
			+ " StartTimestamp BIGINT,"
			+ " Start TIMESTAMP)";
	}




	/**
	 * Create table Sql
	 */
	private static String createSqlTable() {
		// In Sql it is DetailInfo that is widened to 40000 characters, and the table has no stack
		// trace column.
		return "CREATE TABLE Sql ("
			+ " Id BIGINT UNSIGNED PRIMARY KEY,"
			+ " DatastoreId BIGINT UNSIGNED,"
			+ " Action VARCHAR(4000),"
			+ " DetailInfo VARCHAR(40000),"
			+ " Duration BIGINT,"
			+ " StartTimestamp BIGINT,"
			+ " Start TIMESTAMP)";
	}




	/**
	 * Start bsm-tracing and log.
	 */
	public static void traceOn( Application aApplication ) {
	    // Delegates with stack recording off.
	    traceOn( aApplication, false );
	} // traceOn




	/**
	 * Start bsm-tracing and log with stack trace.
	 */
	public static void traceOnStack( Application aApplication ) {
	    // Same as traceOn, but asks Tracing.start to record stack traces.
	    traceOn( aApplication, true );
	} // traceOnStack




	/**
	 * Start bsm-tracing and log.
	 */
	public static void traceOn( Application aApplication, boolean withStack ) {

		// The flag is static, so while tracing runs, a traceOn from any application only produces
		// this message and does not restart tracing.
		if ( Tracing.active ) {
			aApplication.showMessage( "Tracing already running" );
		}
		else {
			// Tracing.start returns the trace file, whose path is reported to the user below.
			File file = Tracing.start( withStack );

			// One timestamp starts both the session and the TRACEON transaction, so both begin at
			// the same instant.
			long time = System.currentTimeMillis();
			String clientId = aApplication.getClientId();
			int userId = aApplication.getUserId();
			SessionTrace sessionTrace = Tracing.startSession(
				clientId,
				userId,
				time );
			TransactionTrace transactionTrace = Tracing.startTransaction(
				sessionTrace,
				"TRACEON", null,
				time );

            // traceOff later ends the session stored here and the transaction it finds through
            // currentTransaction().
            aApplication.sessionTrace = sessionTrace;
            aApplication.currentTransaction().transactionTrace = transactionTrace;

			aApplication.showMessage(
				"Tracing was started. Current trace file "
				+ file.getAbsolutePath() );
		}
	} // traceOn




	/**
	 * Analyze a tracing-file using H2-Sql Database.
	 */
	public static void traceAnalyze( Application aApplication ) {
	    // The import runs in the listener once the upload reports completion; an IOException from
	    // starting the upload is shown to the user.
	    try {
    		BSM.upload( aApplication, "bsmtrace", new TraceUploadListener() );
    	}
    	catch ( IOException ex ) {
    	    aApplication.show( ex );
    	}
	}



    /**
     * Callback utility class, used from <code>traceAnalyze()</code>.
     */
    static class TraceUploadListener implements UploadListener {

        public void uploadFinished(
                Application application,
                Collection<File> uploadedFiles ) {

            // Only the first uploaded file is imported and any further files are ignored; an empty
            // collection does nothing.
            if ( uploadedFiles.size() > 0 ) {
                Iterator<File> i = uploadedFiles.iterator();
                File uploadedTracefile = i.next();
                importAndAnalze( application, uploadedTracefile );
            }
        }

    } // TraceUploadListener




	/**
	 * Show the analyze-result after tracing was switched off.
	 * You can ask for download the tracing-file and for analysis.
	 */
	public static void traceOff( Application aApplication ) {

		if ( ! Tracing.active ) {
			aApplication.showMessage( "Tracing not started" );
		}
		else {
		    // One end time closes first the transaction and then the session, before Tracing.stop
		    // returns the finished file.
		    long time = System.currentTimeMillis();
		    TransactionTrace transactionTrace = aApplication.currentTransaction().transactionTrace;
		    Tracing.endTransaction( transactionTrace, time );
			Tracing.endSession( aApplication.sessionTrace, time );
			File file = Tracing.stop();

            // YES imports and analyses the file, NO offers it for download, and CANCEL leaves it
            // as it is.
            LocalizeableObject question =
                    Loc.system(
                            "Prepare trace file for SQL analyzer tool?" );

            BSM.answer(
                    aApplication,
                    question,
                    new TracingAnswerListener1( aApplication, file ),
                    Answer.YES,
                    Answer.NO,
                    Answer.CANCEL );
		}
	} // traceOff



    /**
     * Callback utility class, used from <code>traceOff()</code>.
     */
	static class TracingAnswerListener1 implements AnswerListener {

		private Application application;
		private File file;

		public TracingAnswerListener1(
				Application aApplication,
				File tracefile ) {
			application = aApplication;
			file = tracefile;
		}

		/**
		 * CANCEL, or any other answer, falls through without action.
		 */
		public void afterAnswer( Answer answer ) {

            if ( answer == Answer.YES ) {
                importAndAnalze( application, file );
            }
            else if ( answer == Answer.NO ) {
                BSM.download( application, file );
            }
		}

	} // TracingAnswerListener1




	/**
	 * The connection opened here is closed once the import ends. Any failure, from connecting
	 * through the prompt, is shown to the user rather than thrown.
	 */
	private static void importAndAnalze( Application application, File file ) {
        try {
            Connection connection = getStandardH2Connection();
            try {
                importTraceFileToH2( file, connection );
            }
            finally {
                connection.close();
            }

            // Loc fills the placeholders $0 to $3 from the following arguments in order: base
            // directory, name, login and password.
            LocalizeableObject question =
                    Loc.system(
                            "Trace was succesfully imported to H2 SQL."
                                    + "<br><br>BaseDir=$0"
                                    + "<br>DBName=$1"
                                    + "<br>Login=$2"
                                    + "<br>Password=$3"
                                    + "<br><br>Start H2 Server now?",
                            DB_BASE_DIR.getAbsoluteFile(),
                            DB_NAME, DB_LOGIN, DB_PASSWORD );

                // This prompt is reached only after a successful import. NO leaves the imported
                // data in place without starting a server.
                BSM.answer(
                        application,
                        question,
                        new TracingAnswerListener2( application, DB_BASE_DIR ),
                        Answer.YES,
                        Answer.NO );
            }
            catch ( Exception ex ) {
                // Catches every exception from connecting, importing or prompting, so nothing
                // propagates to the caller.
                application.show( ex );
            }
	} // importAndAnalze



	/**
	 * Callback utility class, used from
	 * <code>importAndAnalze()</code>.
	 */
	static class TracingAnswerListener2 implements AnswerListener {

	    private File baseDir;
        private Application application;

		public TracingAnswerListener2(
                Application aApplication,
                File baseDir ) {
			application = aApplication;
			this.baseDir = baseDir;
		}

		public void afterAnswer( Answer answer ) {

            if ( answer == Answer.YES ) {
                try {
                    // On success the help page is shown without an extra note.
                    H2Utils.startServer( baseDir );
                    showSqlHelpPage( null );
                }
                catch ( Exception ex ) {

                    // A busy port is recognised only by the exception message text. A null
                    // message, or any other failure, is shown as an error and no help page
                    // appears.
                    if ( ex.getMessage() != null
                            && ex.getMessage().indexOf( "Address already in use" ) != -1 ) {

                        try {
                              showSqlHelpPage(
                                      Loc.system( "Looks, like h2 server is already running" )
                                      .  toString( application ) );
                        }
                        catch ( Exception ex1 ) {
                            application.show( ex1 );
                        }
                    }
                    else {
                        application.show( ex );
                    }
                }
            }
		}



        /**
         * Builds one HTML message from several parts: an optional note, a link to the H2 web
         * interface, the connection data, a schema download link, a drill-down link, and the text
         * of analyze.sql.
         */
        private void showSqlHelpPage( String extraMessage )
                throws FileNotFoundException, IOException {

	        // The relative resource name resolves within this class's package on the classpath.
	        InputStream in = 
	            TracingUtils.class.getResourceAsStream( "analyze.sql" );
	        
	        StringBuffer helpPage = FileUtils.readFile( in );

	        // Casts to WebBasedApplication, so the page requires a web-based application; any
	        // other Application type throws ClassCastException here.
	        String downloadLink = BSM.downloadLink(
                (WebBasedApplication) application,
                new File( "bsmjar:/com/cyteto/v20/trace/dbschema.odg" ),
                "dbschema.odg" );

	        LocalizeableObject info =
	            Loc.system(
	                    "BaseDir=$0<br>DBName=$1<br>Login=$2<br>Password=$3",
	                    DB_BASE_DIR.getAbsoluteFile(),
                        DB_NAME, DB_LOGIN, DB_PASSWORD );

            DrillData drillData = new H2TraceDrill();
            // Each call registers a new H2TraceDrill, and the id it returns goes into the drill
            // link.
            Long drillId = DrillManager.registerDrillData( drillData );
            String applicationUrl = application.getApplicationURL();
            // For example, an application URL ending in .../app/start gives the base .../app, and
            // the ajax URL .../app/ajax before rewrite.
            String applicationBaseUrl =
                StringUtils.beforeLast( applicationUrl, "/start" );
            String ajaxUrl = ( (WebBasedApplication) application ).rewrite( applicationBaseUrl + "/ajax" );
            String drillLink =
            	ajaxUrl
            		+ "?cmd=drill&sub=page&drillId=" + drillId
            		+ "&nocache=" + System.currentTimeMillis();

	        // A non-null note is followed by two line breaks; null gives no prefix.
	        String message = extraMessage;
	        if ( message != null ) {
	            message += "<br><br>";
	        }
	        else {
	            message = "";
	        }

            message += "H2 SQL Server <a href=\""
                + H2Utils.getWebInterfaceAddress()
                + "\" target=\"h2\" "
                + ">WebInterface</a><br><br>"
                + info.toString( application )
                + "<br><br>"
                + "DB-Schema: " + downloadLink
                + "<br><br>"
                + "<a href=\"" + drillLink + "\" target=\"h2drill\">DrillDown</a>"
                + "<br><br>"
                + "<hr>"
                + "<br>"
                + helpPage.toString();

            application.showMessage( message );
        }

	} // TracingAnswerListener2


	
	
	/**
	 * Get a connection to the default H2 database for traces.
	 */
	public static Connection getStandardH2Connection()
	        throws SQLException {
        // Each call opens a new connection, and the caller must close it, as importAndAnalze does.
        return H2Utils.connect(
                DB_BASE_DIR,
                DB_NAME,
                DB_LOGIN,
                DB_PASSWORD );
    }


}
