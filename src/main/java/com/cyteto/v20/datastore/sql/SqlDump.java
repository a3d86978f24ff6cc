/*
 * Writes every persistent document of the application's SQL datastores into one SQL dump file in a
 * single configurable dialect, as CREATE TABLE statements followed by one INSERT statement per
 * document. The constructor does all the work. It copies script parameters into static settings
 * and resolves the client and datastore lists. Then, for each datastore and each of its templates
 * in name order, it writes the table definition and runs a query whose Dumper callback turns each
 * document into a filled-in, censored insert statement. Collection values go to a generated
 * collection table whose template is built per datastore and removed from the template container
 * at the end. Line counters shared by Dumper and dump() feed the progress logs, and the finished
 * file is announced by internal mail and offered for download.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.sql.dialects.DialectContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SqlDump {

    /**
     * Recordset subclass that only makes the inherited preparedString readable, so Dumper can
     * fetch the statement text once prepareSQL and setValues have run. It passes null as the
     * second Recordset argument.
     */
    class MyRecordset extends Recordset {

        public MyRecordset( Application application, SQL sql, EncodingManager encodingManager ) {
            super( application, null, sql, encodingManager );
        }

        public PreparedString getPreparedString() {
            return preparedString;
        }
    }

    /**
     * These settings are static, so values passed to one constructor call stay in force for every
     * later SqlDump in the same JVM, except the clients, the excluded clients and the target dir,
     * which are reset when not given.
     */
    private static SqlDialect SQL_DIALECT = SqlDialect.MYSQL5;          // dump exactly one SQL dialect
    private static String TARGET_ENCODING = "UTF-8";                    // encoding
    private static String TARGET_DIR = null;                            // target dir for files. null is temp dir.
    private static boolean TABLE_NAMES_LOWERCASE = true;                // alway dump table names in lower case?
    /**
     * getDatastores adds each of these names only if the application's own datastore list lacks
     * it, and logs names it cannot find; EXCLUDE_DATASTORES is applied afterwards, so an exclusion
     * also removes an extra datastore of the same name.
     */
    private static String[] EXTRA_DATASTORES = new String[] {"History", "Workflow", "Flyer", "UserPref", "PropertySet"};        // some extra datatastores
    private static String[] EXCLUDE_DATASTORES = new String[] {"Figures"};    // these are excluded
    /**
     * getClients keeps only the named clients that are actually available, then removes
     * EXCLUDE_CLIENTS from the result.
     */
    private static String[] CLIENTS = new String[0];                    // clients to dump, empty means all available clients
    private static String[] EXCLUDE_CLIENTS = new String[0];            // clients to skip

    /**
     * Counts every statement written through dump(), across all datastores; collectionLine counts
     * the subset from collection tables. CREATE TABLE statements are printed directly and are not
     * counted.
     */
    private int line = 0;
    private int collectionLine = 0;
    /**
     * Set once before the datastore loop; dump() uses it for the lines-per-second progress figure,
     * and the constructor uses it for the total time.
     */
    private long startTime = 0;

    private static final String CLIENT_COLUMN = "sysClientId";


    /**
     * Query callback created once per template. For each accepted document it builds an INSERT
     * statement with the target SqlMaker, binds the values through the shared recordset, renders
     * the statement as literal SQL, censors it and hands it to the outer dump(). The counter
     * counts the documents the callback processed, including failed ones but not those skipped by
     * client.
     */
    public class Dumper implements QueryIterator {

        private long counter;
        private PrintWriter dumpWriter;
        private SqlMaker sqlMaker;
        private DocumentTemplate template;
        private boolean multiClientSystem;
        private boolean multiClientDatastore;
        private MyRecordset recordset;
        private SQLDatastore cloneDatastore;
        private StatementCensor statementCensor;
        private Application application;
        private String collectionTableName;
        private List clients;
        private boolean isCollections;

        public Dumper( PrintWriter dumpWriter,
                       SqlMaker sqlMaker,
                       DocumentTemplate template,
                       boolean multiClientSystem,
                       boolean multiClientDatastore,
                       MyRecordset recordset,
                       SQLDatastore cloneDatastore,
                       StatementCensor statementCensor,
                       String collectionTableName, List clients, boolean isCollections ) {
            this.dumpWriter = dumpWriter;
            this.sqlMaker = sqlMaker;
            this.template = template;
            this.multiClientSystem = multiClientSystem;
            this.multiClientDatastore = multiClientDatastore;
            this.recordset = recordset;
            this.cloneDatastore = cloneDatastore;
            this.statementCensor = statementCensor;
            this.collectionTableName = collectionTableName;
            this.clients = clients;
            this.isCollections = isCollections;
            this.application = cloneDatastore.getApplication();
        }


        @Override
        public boolean iterate( Document document, boolean useAccessControl ) {
            
            // The query runs with access to all clients, so filtering by client happens here;
            // returning true keeps the query going after a skipped document.
            String clientId = document.getClientId();
            if ( !clients.contains( clientId ) ) {
                return true;
            }

            // take this document

            List values = new ArrayList();
            List columns = new ArrayList();
            // insert() fills values and columns as side effects; values holds the bind parameters
            // in placeholder order, and setValues relies on that order.
            String statement = sqlMaker.insert( multiClientSystem, multiClientDatastore, document, template, values, columns);

            // For collection rows the sysUnique column, its first placeholder and the first bind
            // value are stripped together so placeholders and values stay aligned. The string
            // patterns, spaces included, must match SqlMaker's insert output exactly, or nothing
            // is replaced while values still loses an entry.
            if ( isCollections ) {
                statement = J.replace( statement, "sysUnique, ", "" );
                statement = J.replace( statement, "VALUES (   ?,  ", "VALUES (   " );
                values.remove( 0 );

                // When sysClientId appears twice, the duplicate column and its literal client
                // value are dropped and the bound placeholder is kept. For example, with client
                // C1, "(  sysClientId, sysClientId," plus "VALUES (   'C1',  ?," becomes "(
                // sysClientId," plus "VALUES (   ?,".
                if ( statement.indexOf( "(  sysClientId, sysClientId," ) != -1 ) {
                    statement = J.replace( statement, "(  sysClientId, sysClientId,", "(  sysClientId," );
                    statement = J.replace( statement, "VALUES (   '" + clientId + "',  ?,", "VALUES (   ?," );
                }

            }

            try {


                // Order matters: the statement must be prepared before values are bound, and the
                // prepared string only carries the bound values after setValues.
                recordset.prepareSQL( statement );
                setValues( recordset, values );
                PreparedString preparedString = recordset.getPreparedString();
                // prepare() renders the statement with the bound values inlined; the result is
                // then passed through the StatementCensor shared by all datastores for this
                // dialect.
                String template = preparedString.prepare();
                template = statementCensor.censor( template );
                // Collection rows are counted in collectionLine, so the document line count is
                // the total minus the collection lines.
                dump( application, dumpWriter, template, isCollections );
            }
            catch ( Exception ex) {
                // A failing document is only logged with the exception message; iteration
                // continues, and the counter below still counts it.
                SqlDump.this.print( document.getApplication(),ex.getLocalizedMessage() );
            }
            counter++;

            return true;
        }


        /**
         * Binds each value by 1-based parameter index. Each element must be a
         * SQLDatastore.ColumnValue, or the cast fails; its link format and the cloned datastore
         * are passed along to the recordset.
         */
        private void setValues( Recordset rs, List values ) throws SQLException {
            for ( int i=0; i<values.size(); i++ ) {
                SQLDatastore.ColumnValue columnValue = (SQLDatastore.ColumnValue)values.get( i );
                rs.setSQLValue( i+1, columnValue,
                        columnValue.getDocumentLinkFormat(),
                        cloneDatastore );
            }
        }

        /**
         * Get the counter.
         * @return Returns the counter.
         */
        public long getCounter() {
            return counter;
        }
    }



    /**
     * Runs the whole dump synchronously inside the constructor. IOException from creating the file
     * or writer, and exceptions from datastore queries, propagate to the caller. Parameters of the
     * wrong type fail with a ClassCastException when they are cast.
     */
    public SqlDump(ContextParameters parameters) throws ApplicationException, IOException {

        if ( parameters.get( "SQL_DIALECT" ) != null ) {
            SQL_DIALECT = (SqlDialect)parameters.get( "SQL_DIALECT" );
        }
        if ( parameters.get( "TARGET_ENCODING" ) != null ) {
            TARGET_ENCODING = (String)parameters.get( "TARGET_ENCODING" );
        }
        if ( parameters.get( "TABLE_NAMES_LOWERCASE" ) != null ) {
            TABLE_NAMES_LOWERCASE = (Boolean)parameters.get( "TABLE_NAMES_LOWERCASE" );
        }
        if ( parameters.get( "EXTRA_DATASTORES" ) != null ) {
            EXTRA_DATASTORES = (String[])parameters.get( "EXTRA_DATASTORES" );
        }
        if ( parameters.get( "EXCLUDE_DATASTORES" ) != null ) {
            EXCLUDE_DATASTORES = (String[])parameters.get( "EXCLUDE_DATASTORES" );
        }
        if ( parameters.get( "CLIENTS" ) != null ) {
            CLIENTS = (String[])parameters.get( "CLIENTS" );
        }
        else {
            CLIENTS = new String[0];
        }
        if ( parameters.get( "EXCLUDE_CLIENTS" ) != null ) {
            EXCLUDE_CLIENTS = (String[])parameters.get( "EXCLUDE_CLIENTS" );
        }
        else {
            EXCLUDE_CLIENTS = new String[0];
        }
        if ( parameters.get( "TARGET_DIR" ) != null ) {
            TARGET_DIR = (String)parameters.get( "TARGET_DIR" );
        }
        else {
            TARGET_DIR = null;
        }


        Application application = parameters.getApplication();


        // Starts at -2 so that the first datastore step gives indent 0. Each template adds 2 and
        // removes 2 again, and each datastore removes its own 2 at the end, so datastore lines
        // print at 0 and template lines at 2.
        int indentCount = -2;
        int indentStep = 2;

        File targetDir = TARGET_DIR != null ? new File( TARGET_DIR ) : null;
        // createTempFile gives a unique name with the "projectile" prefix and ".dump" suffix; a
        // null directory means the system temp directory.
        File dumpFile = File.createTempFile( "projectile", ".dump", targetDir );
        PrintWriter dumpWriter = new PrintWriter( dumpFile, TARGET_ENCODING );
        print( application, "creating SqlDump: '" + dumpFile.getPath() + "'" );

        // Registers the global "Dummy" row template; the returned template is not used here.
        createRowTemplate( application );
        new CollectionDocument( application );
        boolean multiClientSystem = application.getDefaultDatastore().getMultiClientSystem();

        // SQL and Dialect are both selected by SQL_DIALECT, so every statement in the file targets
        // that one dialect.
        SQL sql = SQL.getSQL( SQL_DIALECT );
        Dialect dialect = DialectContainer.get( SQL_DIALECT );


        // prepare

        Map allCollectionTemplates = new HashMap();
        // Clients are resolved once and reused for every datastore and template.
        List clients = getClients( application );
        Collection datastores = getDatastores( application );
        int datastoresCount = 0;
        startTime  = System.currentTimeMillis();
        int datastoresSize = datastores.size();
        try {
            for (Iterator i = datastores.iterator(); i.hasNext();) {
                Datastore datastore = (Datastore)i.next();
                application.log( "Datastore: " + datastore );

                // Non-SQL datastores are skipped without counting, but datastoresSize includes
                // them, so the "n/m" progress need not reach m.
                if ( !(datastore instanceof SQLDatastore) ) {
                    continue;
                }

                DocumentLinkFormatPool documentLinkFormatPool
                        = new DocumentLinkFormatPool( datastore, application );

                String censorName = "SQLStatementCensor_" + sql.getDialect().getName();

                // The censor is cached in application data under a per-dialect name, so later
                // templates, datastores and dumps in this application reuse one instance.
                StatementCensor statementCensor = (StatementCensor)application.getData( censorName );
                if ( statementCensor == null ) {
                    ConfigDatastore configDatastore = application.getComponentOfType( ConfigDatastore.class );
                    statementCensor = new StatementCensor( application, sql, configDatastore );
                    application.putData( censorName, statementCensor );
                }

                boolean preferUnicode = datastore.getUnicode();
                // The source maker uses the datastore's own lowercase setting, so its collection
                // table name matches the stored table that is queried. The target maker below uses
                // TABLE_NAMES_LOWERCASE for names written to the dump.
                SqlMaker sourceSqlMaker = new SqlMaker( multiClientSystem, datastore.getName(),
                        sql, dialect,
                        ((SQLDatastore)datastore).getTableNamesLowerCase(), datastore.getDefaultClient(),
                        statementCensor, datastore.getConfig(), application,
                        documentLinkFormatPool, application, preferUnicode );
                SqlMaker targetSqlMaker = new SqlMaker( multiClientSystem, datastore.getName(),
                        sql, dialect,
                        TABLE_NAMES_LOWERCASE, datastore.getDefaultClient(),
                        statementCensor, datastore.getConfig(), application,
                        documentLinkFormatPool, application, preferUnicode );

                EncodingManager encodingManager = EncodingManager.getInstance();
                // A fresh instance of the datastore, handed to setSQLValue and used by Dumper to
                // find the application.
                SQLDatastore cloneDatastore = (SQLDatastore)datastore.newInstance();

                MyRecordset recordset = new MyRecordset( application, sql, encodingManager );
                recordset.setStatementCensor( statementCensor );

                String collectionTableName = targetSqlMaker.collectionTableName( multiClientSystem );

                datastoresCount++;
                indentCount += indentStep;
                String indent = StringUtils.repeat( " ", indentCount );
                indent += datastoresCount + "/" + datastoresSize + " ";
                print( application, indent + "xDatastore: " + datastore.getName() );

                // get templates for the datastore

                DocumentTemplate collectionTemplate = collectionTemplate( application, sourceSqlMaker, multiClientSystem, datastore.getName());
                Collection templates = getTemplates( datastore );
                DocumentTemplate collectionTemplate2 = collectionTemplate( application, targetSqlMaker, multiClientSystem, datastore.getName());
                // The source collection template is added and registered as a session template
                // only once per type across all datastores. allCollectionTemplates records the
                // datastore it was registered for, so clearTemplateContainer can remove it
                // afterwards.
                if( !templates.contains( collectionTemplate ) &&
                        !allCollectionTemplates.containsKey( collectionTemplate.getType() ) ) {
                    templates.add( collectionTemplate );
                    Templates.addSessionTemplate( application, datastore.getName(), collectionTemplate );
                    allCollectionTemplates.put( collectionTemplate.getType(), datastore.getName() );
                }


                // process datastore templates

                int templatesCount = 0;
                int templatesSize = templates.size();
                for (Iterator j = templates.iterator(); j.hasNext();) {
                    DocumentBasedTemplate template = (DocumentBasedTemplate)j.next();

                    boolean isCollections = false;
                    // The collection template is recognised by type and swapped for the target
                    // version; the query below still uses the source type.
                    if ( template.getType().equals( collectionTemplate.getType() ) ) {
                        isCollections = true;
                        template = (DocumentBasedTemplate)collectionTemplate2;
                    }

                    templatesCount++;
                    indentCount += indentStep;
                    indent =  StringUtils.repeat( " ", indentCount );
                    indent +=  templatesCount + "/" + templatesSize + " ";

                    print( application, indent + "Template: " + template.getType() );


                    // The table definition is written before any data, even when the query returns
                    // no documents.
                    createTable( dumpWriter, template, targetSqlMaker, multiClientSystem, datastore.getMultiClientDatastore() );


                    // read from the datastore

                    long loadingTime = System.currentTimeMillis();

                    String templateType = null;
                    if ( isCollections ) {
                        templateType = collectionTemplate.getType();
                    }
                    else {
                        templateType = template.getType();
                    }

                    // Time tracking is switched off while its own documents are read and switched back
                    // on afterwards, also when the query throws.
                    if ( templateType.equals( "TimeTracking" ) ) {
                        BSM.deactivateTimeTracking( false );
                    }

                    Query query = Query.create( false, templateType );
                    // All clients are queried here, and Dumper then keeps only the required ones.
                    query.setClientAccess( AllClients.ALL_CLIENTS );
                    loadAllScalarFields( template, query );

                    // Config, System and SystemClient always include client "0", even when it was
                    // excluded. For example, with clients [A] these templates dump rows for A and
                    // for 0.
                    List requiredClients = new ArrayList( clients );
                    if( !requiredClients.contains( "0" )
                            && (template.getType().equals( "Config" ) || template.getType().equals( "System" ) || template.getType().equals( "SystemClient" ))) {
                        requiredClients.add( "0" );
                    }
                    Dumper dumper = new Dumper( dumpWriter, 
                            targetSqlMaker, 
                            template, 
                            multiClientSystem, 
                            datastore.getMultiClientDatastore(), 
                            recordset, 
                            cloneDatastore, 
                            statementCensor, 
                            collectionTableName, 
    						requiredClients, 
    						isCollections );

                    // perform mass action

                    application.setDebug( 2 );
                    // Debug level 2 is set for the query and reset to 0 in finally, whatever level
                    // was active before.
                    try {
                        datastore.query(
                                            query,
                                            dumper
                                       );
                    }
                    finally {
                        application.setDebug( 0 );

                        if ( templateType.equals( "TimeTracking" ) ) {
                            BSM.deactivateTimeTracking( true );
                        }
                    }

                    // Covers both loading and writing, since Dumper writes during the query.
                    loadingTime = System.currentTimeMillis() - loadingTime;


                    print( application, indent + "Number of documents: " + dumper.getCounter()
                            + " Loading time (ms): " + loadingTime
                    );
                    indentCount -= indentStep;
                }

                indentCount -= indentStep;
            }

            print( application, "total lines dumped " + line );
            print( application, "document lines dumped " + (line - collectionLine) );
            print( application, "collection lines dumped " + collectionLine );
            // Integer division, so the total is whole seconds rounded down.
            print( application, "total time " + (System.currentTimeMillis() - startTime )/1000 + "s" );

            // The writer is flushed and closed, also when the dump fails.
            dumpWriter.flush();
        }
        finally {
            // Closing in finally does not stop the exception; after a failure the mail and
            // download steps are not reached.
            dumpWriter.close();
        }
        print( application, "file saved as '" + dumpFile.getPath() + "'" );

        // Collection templates are removed only after the file is written.
        clearTemplateContainer( application, allCollectionTemplates );

        // Sender and recipient are both the current application user.
        sendInternalMail(
                application,
                application.getUser(),
                "SqlDump finished",
                "file saved as '" + dumpFile.getPath() + "'",
                null
        );

        BSM.download( application, dumpFile );


    }

    /**
     * Requests each persistent, non-collection field by its template index. For example, field 3
     * named Name becomes special property "SQL_FieldRequired_3" with value "Name".
     */
    private void loadAllScalarFields( DocumentTemplate template, Query query ) {
     
        for ( int i=0; i<template.size(); i++ ) {
            DocumentField field = template.getField( i );

            if ( field.isPersistent()
                    && field.getType() != Value.COLLECTION ) {

                query.setSpecialProperty( 
                        "SQL_FieldRequired_" + i, 
                        new Value( field.getName() ) );
            }
        }
    }

    /**
     * Without an enabled ClientManager only client "0" is available. Trace: with available [A, B,
     * C], CLIENTS [B, X] and EXCLUDE_CLIENTS [B], X is dropped as unavailable and B is removed as
     * excluded, which leaves an empty list. In that case only client "0" rows of Config, System
     * and SystemClient are dumped.
     */
    private List getClients( Application application ) {

        List clientsWanted = new ArrayList();
        Collections.addAll( clientsWanted, CLIENTS );
        List clientsExcluded = new ArrayList();
        Collections.addAll( clientsExcluded, EXCLUDE_CLIENTS );

        List clientsAvailable = new ArrayList();
        clientsAvailable.add("0");

        ClientManager clientManager = ClientManager.getInstance();
        
        if ( clientManager != null && clientManager.getMultiClientEnabled() ) {
            clientsAvailable.clear();
            for (Iterator i = clientManager.getClients().iterator(); i.hasNext();) {
                Client client = (Client)i.next();
                clientsAvailable.add( client.getId() );
            }
        }

        List clients = new ArrayList();
        if ( clientsWanted.size() == 0 ) {
            clients.addAll( clientsAvailable );
        }
        else {
            for (int i = 0; i < clientsWanted.size(); i++) {
                String clientWanted = (String)clientsWanted.get(i);
                if ( clientsAvailable.contains( clientWanted ) ) {
                    clients.add( clientWanted );
                }
            }
        }

        // remove excluded clients from list of clients
        for (int i = 0; i < clientsExcluded.size(); i++) {
            String clientExcluded = (String)clientsExcluded.get(i);
            if ( clients.contains( clientExcluded ) ) {
                clients.remove( clientExcluded );
            }
        }

        return clients;
        
    }

    /**
     * Marks the table as a collection table when the template type equals the target collection
     * table name, which is true for the swapped-in collection template.
     */
    private void createTable(
            PrintWriter dumpWriter,
            DocumentTemplate template,
            SqlMaker sqlMaker,
            boolean multiClientSystem,
            boolean multiClientDatastore ) {

        boolean isCollectionTable = template.getType().equals( sqlMaker.collectionTableName( multiClientSystem ) );

        String statement = sqlMaker.createTable( multiClientSystem, multiClientDatastore, template,
                isCollectionTable);
        dumpWriter.println( statement + ";" );
    }

    /**
     * Same as createTable, except that the caller decides the collection flag.
     */
    private void createTableImpl(
            PrintWriter dumpWriter,
            DocumentTemplate template,
            SqlMaker sqlMaker,
            boolean multiClientSystem,
            boolean multiClientDatastore,
            boolean isCollectionTable ) {

        String statement = sqlMaker.createTable( multiClientSystem, multiClientDatastore, template,
                isCollectionTable);
        dumpWriter.println( statement + ";" );
    }


    /**
     * Create the template for the collection document table
     */
    private DocumentTemplate collectionTemplate( Application application,
                                                 SqlMaker sqlMaker,
                                                 boolean multiClientMode,
                                                 String datastoreName ) {

        Document document = new Document( application );
        document.setType(  sqlMaker.collectionTableName( multiClientMode ) );
        document.setProperty( "SQLName", new Value( sqlMaker.collectionTableName( multiClientMode ) ) );

        if(multiClientMode) {
            final String CLIENT_COLUMN = "sysClientId";
            document.addValue(CLIENT_COLUMN, new Value(Value.STRING), true);
            document.setProperty( CLIENT_COLUMN, "SQLName", new Value(CLIENT_COLUMN) );
            document.setProperty( CLIENT_COLUMN, "Size", new Value(10) );
        }

        document.addValue("sysDocument", new Value(Value.STRING), true);
        document.setProperty( "sysDocument", "SQLName", new Value("sysDocument") );
        document.setProperty( "sysDocument", "Size", new Value(120) );
        document.addValue("sysCollection", new Value(""), true);
        document.setProperty( "sysCollection", "SQLName", new Value("sysCollection") );
        document.setProperty( "sysCollection", "Size", new Value(50) );
        document.addValue("sysIndex", new Value(0), true);
        document.setProperty( "sysIndex", "SQLName", new Value("sysIndex") );
        document.addValue("sysType", new Value(0), false);
        document.setProperty( "sysType", "SQLName", new Value("sysType") );
        document.addValue("sysValue", new Value(""), false);
        document.setProperty( "sysValue", "SQLName", new Value("sysValue") );
        document.setProperty( "sysValue", "Size", new Value(255) );
        document.addValue("sysCaption", new Value(""), false);
        document.setProperty( "sysCaption", "SQLName", new Value("sysCaption") );
        document.setProperty( "sysCaption", "Size", new Value(255) );
        
        return new DocumentBasedTemplate( document, datastoreName, true );
    }


    /**
     * Create a simple row template and register it as global template "Dummy".
     */
    private DocumentTemplate createRowTemplate( Application application ) {

        Document rowDocument = new Document( application );
        rowDocument.addValue( "Datastore", new Value( "" ) );
        rowDocument.addValue( "DatastoreIndex", new Value( "" ) );
        rowDocument.addValue( "Template", new Value( "" ) );
        rowDocument.addValue( "TemplateIndex", new Value( "" ) );
        rowDocument.addValue( "Count", new Value( 0 ) );
        rowDocument.addValue( "LoadingTime", new Value( 0 ) );

        rowDocument.setDatastore( "Dummy" );

        DocumentTemplate template = new DocumentBasedTemplate( rowDocument, "Dummy", false );
        Templates.addGlobalTemplate( "Dummy", template );
        return template;
    }


    /**
     * Keeps only persistent templates, sorted by type through the TreeMap; a repeated type keeps
     * the last one seen. A new list is returned because the caller adds the collection template to
     * it.
     */
    private Collection getTemplates( Datastore datastore ) {

        Map sorted = new TreeMap();
        for (Iterator i = datastore.getTemplateContainer().iterator( datastore.getApplication() ); i.hasNext();) {
            DocumentTemplate template = (DocumentTemplate)i.next();
            if ( template.isPersistent() ) {
                sorted.put( template.getType(), template );
            }
        }
        return new ArrayList( sorted.values() );
    }


    /**
     * Datastores are sorted by name. The returned value is the TreeMap's values view, and its size
     * counts non-SQL datastores as well.
     */
    private Collection getDatastores( Application application ) {

        Map sorted = new TreeMap();
        for (Iterator i = application.getDatastores().getAll().iterator(); i.hasNext();) {
            Datastore datastore = (Datastore)i.next();
            sorted.put( datastore.getName(), datastore );
        }

        for (int index = 0; index < EXTRA_DATASTORES.length; index++) {
            String name = EXTRA_DATASTORES[index];
            if (!sorted.containsKey( name )) {

                Datastore datastore = application.getDatastore( name );

                if (datastore == null) {
                    print( application, "Datatastore " + name + " does not exists. Skipped." );
                }
                else {
                    sorted.put( datastore.getName(), datastore );
                }
            }
        }
        for (int index = 0; index < EXCLUDE_DATASTORES.length; index++) {
            String name = EXCLUDE_DATASTORES[index];
            sorted.remove( name );
        }

        return sorted.values();
    }

    /**
     * All progress and error messages go to the application log.
     */
    private void print(Application application, String line ) {
        application.log( line );
    }

    /**
     * Shows a message when there is no data. Otherwise it builds a standard report from the first
     * document's template, grouped by Datastore, with Count and LoadingTime summed, and subtotals
     * and totals shown below. The template must contain those three fields.
     */
    public static void createDefaultReport(CollectionDocument data, String title, DefaultReport defaultType, OutputFormat format ) {
        Application application = data.getApplication();
        if ( data.getDocumentCount() == 0 ) {
            application.showMessage( Loc.system( "No data found" ) );
        }
        else {
            ReportManager reportManager = ReportManager.getInstance( application );
            ReportDefinition reportDefinition =
                new StandardReport(  application, title, data.getDocument( 0 ).getTemplate(), defaultType );

            ReportColumn column = findColumn( reportDefinition, "Datastore" );
            column.setGroup( true );

            column = findColumn( reportDefinition, "Count" );
            column.setAggreagate( Aggregator.Type.AGG_SUM );
            column = findColumn( reportDefinition, "LoadingTime" );
            column.setAggreagate( Aggregator.Type.AGG_SUM );

            reportDefinition.setShowSubTotals( ShowSums.BELOW );
            reportDefinition.setShowTotals( ShowSums.BELOW );
            reportDefinition.setTitle( title );
            ReportResult result = reportManager.perform( data, reportDefinition, format, data.getDocument(0).getType() );

            application.show( result.getView() );
        }
    }

    /**
     * Send an internal mail from the current application user to given recipient <code>user</code>.
     * @param application the application, its user is the sender
     * @param user the recipient
     * @param subject the subject
     * @param message the message text
     * @param attachments optional attachments, may be <code>null</code>
     */
    public static void sendInternalMail(Application application, User user, String subject, String message, File[] attachments) {
        BsmMailer mailer = BsmMailer.getInstance();
        MailRecipient sender = new InternalMailRecpient( AccessManager.getInstance(), application.getUser() );
        MailRecipient recipient = new InternalMailRecpient( AccessManager.getInstance(), user );
        SimpleMailEnvelope envelope = new SimpleMailEnvelope( sender );
        envelope.addRecipient( recipient );
        SimpleMail mail = new SimpleMail( application, envelope, subject, Mail.TYPE_MAIL );
        mail.setSubject( subject );
        mail.addPart( new SimpleMailPart( message ) );

        if ( attachments != null ) {
            for ( File attachment : attachments ) {
                mail.addPart( new SimpleMailPart( attachment ) );
            }
        }
        Log4JLog log = application.getComponentOfType( Log4JLog.class );
        mailer.send( mail, log );
    }

    /**
     * Linear search by field name; returns null when no column matches.
     */
    private static ReportColumn findColumn(ReportDefinition reportDefinition, String fieldName) {
        for ( int i=0; i<reportDefinition.size(); i++ ) {
            ReportColumn column = reportDefinition.get( i );
            if ( column.getFieldName().equals( fieldName ) ) {
                return column;
            }
        }
        return null;
    }

    /**
     * The progress check runs before line is incremented, so it logs at 0, 1000, 2000 and so on;
     * elapsed time is in whole seconds.
     */
    private void dump( Application application, PrintWriter dumpWriter, String statement, boolean isCollectionLine ) {

        dumpWriter.println( statement + ";" );

        long time = (System.currentTimeMillis() - startTime )/1000;
        
        if ( line % 1000 == 0 ) {
            print( application, "written " + line + " rows " + (double) line/(double) time + " lines/sec" );
        }
        if(isCollectionLine) collectionLine++;
        line++;
    }


    /**
     * Each recorded collection template is removed by name from the container of the datastore it
     * was registered for. Any exception is logged and swallowed, so a failure here does not affect
     * the finished dump.
     */
    public void clearTemplateContainer(Application application, Map allCollectionTemplates ) {

        try {

            Class paramsClass[] = new Class[1];
            paramsClass[0] = String.class;
            
            // fails if the template factory offers no remove method
            TemplateFactory.class.getMethod( "remove", paramsClass );

            for ( Iterator iterator = allCollectionTemplates.keySet().iterator(); iterator.hasNext(); ) {
                String templateName = (String) iterator.next();
                String datastoreName = (String) allCollectionTemplates.get( templateName );
                Datastore datastore = application.getDatastore( datastoreName );
                datastore.getTemplateContainer().remove( templateName );
            }
            print( application, "template container cleared" );
        } catch ( Exception e ) {
            print( application, "could not clear template container" );
        }

    }



}
