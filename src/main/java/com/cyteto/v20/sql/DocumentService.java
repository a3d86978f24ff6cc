/*
 * Maps documents to rows of DdlUtils dynamic beans and back, and runs single-row inserts, updates,
 * deletes and loads, query-driven finds and deletes, and relation maintenance through the DdlUtils
 * Platform. Writes flow from document2row through value2sql into platform.insert or
 * platform.update. Reads flow from platform.query through sql2value into either a Document
 * (row2document) or a ResultRow handed to a callback. N-M relations live in a relation table keyed
 * by SOURCEID with TARGETID or TARGETVALUE, while 1-N relations live in a back-link column of the
 * related template's table. Most SQL calls are wrapped in an optional trace ended in a finally
 * block and are logged at fatal level when logSql is non-null.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.Debug;
import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cache.data.DataCache;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.link.NonStandardLinkReplacer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.sql.ddl.DdlUtils;
import com.cyteto.v20.sql.query.Factory;
import com.cyteto.v20.sql.query.Sql;
import com.cyteto.v20.sql.query.lang.And;
import com.cyteto.v20.sql.query.lang.Column;
import com.cyteto.v20.sql.query.lang.Compare;
import com.cyteto.v20.sql.query.lang.Delete;
import com.cyteto.v20.sql.query.lang.Exp;
import com.cyteto.v20.sql.query.lang.Select;
import com.cyteto.v20.trace.DatastoreTrace;
import com.cyteto.v20.trace.SqlTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.util.ThreadUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.dynabean.SqlDynaClass;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.ModelBasedResultSetIterator;

/**
 * Service for storing and loading documents.
 */
public class DocumentService {

    /**
     * The database platform.
     */
    private Platform platform;

    /**
     * Supplies the DdlUtils Database model used to create row beans, find tables and run queries.
     */
    private StructureService structureService;

    /**
     * Translates document types, field names and relation names into table and column names for
     * every statement built here.
     */
    private MappingService mappingService;

    /**
     * Generates new ids per table name; used only by generatePrimaryKey.
     */
    private PrimaryKeyService primaryKeyService;

    /**
     * Passed to the query Factory whenever a select or delete statement is built from a
     * SingleQuery.
     */
    private String homeClient;

    /**
     * Null until get() first has to fall back from the column alias; from then on it holds whether
     * result columns carry a table prefix, and that answer is reused for every later lookup on
     * this instance.
     */
    private Boolean useTableAliases;

    /**
     * Create a new instance of DocumentService.
     * @param platform The DdlUtils platform to use.
     * @param structureService The StructureService to use.
     */
    public DocumentService( Platform platform, StructureService structureService, MappingService mappingService,
                            PrimaryKeyService primaryKeyService,
                            String homeClient ) {
        // useTableAliases is left null here and is settled lazily by the first row lookup that
        // needs it.
        this.platform = platform;
        this.structureService = structureService;
        this.mappingService = mappingService;
        this.primaryKeyService = primaryKeyService;
        this.homeClient = homeClient;
    }

    /**
     * Inserts without an old link, so SYSOLDID is not set on the row.
     */
    public void insert( Connection connection, Document document, DatastoreTrace tracingId, String logSql ) {
        insert( connection, document, null, tracingId, logSql );
    }

    /**
     * Builds a bean for the document's table with every persistent non-collection field filled
     * (changedFields is null), then inserts it on the given connection. The trace is ended in the
     * finally block even when the insert throws, and the exception propagates unchanged.
     * document2row may rewrite link fields in the document itself before the row is written.
     */
    public void insert( Connection connection, Document document, DocumentLink oldDocumentLink, DatastoreTrace tracingId, String logSql ) {
        String tableName = mappingService.getTableName( document.getType() );
        DynaBean row = structureService.getModel().createDynaBeanFor( tableName, false );
        document2row( document, oldDocumentLink, row, null );
        SqlTrace sqlTrace = null;
        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", "INSERT: " + row.toString(), System.currentTimeMillis() );
        }
        if ( logSql != null ) {
            // Logged at fatal level whenever logSql is non-null, with logSql as a prefix to the
            // row dump.
            BsmLogger.logger.fatal( logSql + " " + "INSERT: " + row.toString() );
        }
        try {
            platform.insert( connection, structureService.getModel(), row );
        } finally {
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Fills the row and returns the names of the columns it set; update uses that set to restrict
     * the UPDATE to those columns. BSMID and SYSCLIENT are set on every call; changedFields only
     * filters the template fields. Example: changedFields {"name"} on a template with access
     * rights yields {BSMID, SYSCLIENT, SYSACCESS, column of name}, and SYSACCESS is only included
     * when the document has rights.
     */
    private Set<String> document2row( Document document, DocumentLink oldDocumentLink, DynaBean row, Set<String> changedFields ) {
        Set<String> columns = new HashSet<String>();

        row.set( "BSMID", document.getPrimaryKey() );
        columns.add( "BSMID" );

        row.set( "SYSCLIENT", document.getClientId() );
        columns.add( "SYSCLIENT" );

        // When access rights are disabled or the document has none, SYSACCESS is left out of the
        // returned set, so an update leaves the stored value unchanged.
        if ( document.getTemplate().getUseAccessRights() ) {
            IndividualAccessRights accessRights = document.getAccessRights();
            if ( accessRights != null ) {
                row.set( "SYSACCESS", accessRights.toString() );
                columns.add( "SYSACCESS" );
            }
        }

        // Joins the old link's keys with '|' and writes null keys as empty text; keys "A", null
        // and "7" give "A||7". row2document rebuilds the link by prefixing this string.
        if ( oldDocumentLink != null ) {
            StringBuffer id = new StringBuffer();
            for ( int i=0; i<oldDocumentLink.getKeyCount(); i++ ) {
                String key = oldDocumentLink.getKey( i, false );
                if ( i > 0 ) {
                    id.append( '|' );
                }
                id.append( key == null? "" : key );
            }

            row.set( "SYSOLDID", id.toString() );
            columns.add( "SYSOLDID" );
        }

        Application application = document.getApplication();
        String clientId = document.getClientId();
        for ( DocumentField field : document.getFields() ) {
            // Non-persistent fields and collection fields are never written to the document table;
            // collections go through storeRelations instead.
            if ( field.isPersistent() ) {

                // type 7: collection, stored separately
                if ( field.getType() != Value.COLLECTION ) {
                    Value value = document.get( field.getName() );

                    // The value is read before this filter, but only fields named in changedFields
                    // reach the row during an update; insert passes null and writes them all.
                    if ( changedFields != null && ! changedFields.contains( field.getName() ) ) {
                        continue;
                    }

                    String columnName = mappingService.getColumnName( field.getName() );

                    // type 8: document link
                    if ( field.getType() == Value.DOCUMENT_LINK ) {

                        // A null link skips the conversion and stays a null value, which value2sql
                        // writes as SQL null.
                        DocumentLink link = value.documentLinkValue();
                        if ( link != null ) {

                            // Convert any old non-standard links to proper standard links.
                            if ( ! link.isStandardLink() && J.equal( link, document.createNonStandardLink() ) ) {
                                link = document.createDocumentLink();
                                document.set( field.getName(), link );
                            }
                            try {
                                // Resolves the link to its standard form; when the target is
                                // missing the exception is swallowed and the link found so far is
                                // stored as is.
                                link = Links.getStandardLink( application, clientId, link );
                            } catch ( DataNotFoundException ex ) {

                                // Ignore: the link points to a document that does not exist.

                            }
                            value = new Value( link );
                        }

                        // Fields without a specified link type store the link's string form, so
                        // value2sql takes its STRING branch; typed link fields store the numeric
                        // primary key via the DOCUMENT_LINK branch.
                        if ( ! MappingService.hasSpecifiedLinkType( field ) && ! value.isNull() ) {

                            // We must insert a link string instead.

                            value = new Value( value.documentLinkValue().toString() );
                        }
                    }

                    // Throws for value types value2sql does not handle, which aborts the whole row
                    // conversion.
                    Object sqlValue = value2sql( value );

                    row.set( columnName, sqlValue );
                    columns.add( columnName );
                }
            }
        }
        return columns;
    }

    /**
     * Copies a row into a document with notifications switched off, so the setters below don't
     * notify listeners; the previous notify state is restored in the finally block even if
     * conversion throws.
     */
    private void row2document( DynaBean row, Document document ) {

        boolean oldNotify = document.isNotifyOn();
        document.setNotifyOn( false );
        try {

            String defaultDatastore = document.getDatastoreName();
            // BSMID may come back as any Number subtype, so it is read through Number.
            document.setPrimaryKey( ((Number) row.get( "BSMID" )).longValue() );
            document.setClientId( J.trim( (String) row.get( "SYSCLIENT" ) ) );

            // Rebuilds the old link from SYSOLDID using the prefix "^.|datastore|type|keyCount|".
            // Example: datastore "main", type "Order", two key indexes and stored id "A|7" give
            // "^.|main|Order|2|A|7". A malformed result is logged and the old link stays unset.
            String oldId = J.trim( (String) row.get( "SYSOLDID" ) );
            if ( J.notNull( oldId ) ) {
                String linkPrefix = "^." + "|" + defaultDatastore + "|" + document.getType() + "|" + document.getKeyIndexes().size() + "|";
                try {
                    document.setOldLink( new DocumentLink( linkPrefix + oldId ) );
                } catch ( MalformedDocumentLinkException ex ) {
                    BsmLogger.log( ex );
                }
            }

            // Rights are parsed strictly first. If that fails, a tolerant parse is tried: success
            // logs a warning showing the before and after text, and failure logs a warning with
            // the original exception and leaves the rights unset. A null or empty column also
            // leaves them unset.
            if ( document.getTemplate().getUseAccessRights() ) {
                String accessString = J.trim( (String) row.get( "SYSACCESS" ) );

                IndividualAccessRights accessRights = null;
                String accessParseError = null;
                Throwable accessParseException = null;
                if ( J.notNull( accessString ) ) {
                    try {
                        accessRights = new IndividualAccessRights( accessString );
                    } catch ( ParseException ex ) {

                        // Fallback: parse with tolerance.
                        accessRights = IndividualAccessRights.parseWithTolerance( accessString );
                        if ( accessRights != null ) {
                            accessParseError = "Temporary fix of access rights " + accessString + " -> " + accessRights.toString();
                        } else {
                            accessParseError = "Invalid access rights";
                            accessParseException = ex;
                        }
                    }
                }
                if ( accessRights != null ) {
                    document.setInitialAccessRights( accessRights );
                }
                if ( accessParseError != null ) {

                    if ( accessParseException != null ) {
                        BsmLogger.logger.warn( accessParseError, accessParseException );
                    } else {
                        BsmLogger.logger.warn( accessParseError );
                    }
                }
            }

            // Every persistent non-collection field is overwritten from its column, and a SQL null
            // becomes an empty Value of the field's type. Collections are not loaded here and come
            // from loadRelations.
            for ( DocumentField field : document.getFields() ) {
                if ( field.isPersistent() ) {

                    if ( field.getType() != Value.COLLECTION ) {
                        String columnName = mappingService.getColumnName( field.getName() );
                        Value value = sql2value( row.get( columnName ), field, defaultDatastore );
                        document.set( field.getName(), value );
                    }
                }
            }
        } finally {
            document.setNotifyOn( oldNotify );
        }
    }

    /**
     * Loads one document by primary key and client; returns null when no row matches.
     */
    public Document load( DocumentTemplate template, long id, String clientId, DatastoreTrace tracingId, String logSql ) {
        Database model = structureService.getModel();

        String tableName = mappingService.getTableName( template.getType() );

        Table[] tables = new Table[] {
            model.findTable( tableName )
        };

        ArrayList<Object> params = new ArrayList<Object>();
        params.add( Long.valueOf( id ) );
        params.add( clientId );

        // Only the table name is concatenated into the SQL; the id and client are bound as
        // parameters in the order they were added.
        String statement = "SELECT * FROM " + tableName + " WHERE BSMID = ? AND SYSCLIENT = ?";

        return performLoadQuery( model, statement, params, tables, template, tracingId, logSql );
    }

    /**
     * Looks a document up by its business keys: the i-th field of template.getPrimaryKeys() is
     * compared with the i-th key of the link. Example: key fields code and year with link keys "X"
     * and "7" produce "... WHERE SYSCLIENT = ? AND <code column> = ? AND <year column> = ?" with
     * params [clientId, "X", "7"].
     */
    public Document loadNonStandard( DocumentTemplate template, DocumentLink link, String clientId, DatastoreTrace tracingId, String logSql ) {
        ArrayList<Object> params = new ArrayList<Object>();

        String tableName = mappingService.getTableName( template.getType() );
        String statement = "SELECT * FROM " + tableName + " WHERE SYSCLIENT = ?";
        params.add( clientId );

        int linkIndex = 0;
        for ( DocumentField field : template.getPrimaryKeys() ) {
            String columnName = mappingService.getColumnName( field.getName() );

            statement += " AND " + columnName + " = ?";

            params.add( link.getKey( linkIndex ) );
            linkIndex ++;
        }

        Database model = structureService.getModel();
        Table[] tables = new Table[] {
            model.findTable( tableName ),
        };


        return performLoadQuery( model, statement, params, tables, template, tracingId, logSql );
    }

    /**
     * Accelerated variant of loadNonStandard querying only the BSMID column.
     * @return the primary key of the found row, or null
     */
    public Long findNonStandard( DocumentTemplate template, DocumentLink link, String clientId, DatastoreTrace tracingId, String logSql ) {
        // Builds the same WHERE clause as loadNonStandard but selects only BSMID. When several
        // rows match, only the first one returned is read.
        ArrayList<Object> params = new ArrayList<Object>();

        String tableName = mappingService.getTableName( template.getType() );
        String statement = "SELECT BSMID FROM " + tableName + " WHERE SYSCLIENT = ?";
        params.add( clientId );

        int linkIndex = 0;
        for ( DocumentField field : template.getPrimaryKeys() ) {
            String columnName = mappingService.getColumnName( field.getName() );

            statement += " AND " + columnName + " = ?";

            params.add( link.getKey( linkIndex ) );
            linkIndex ++;
        }

        Database model = structureService.getModel();
        Table[] tables = new Table[] {
            model.findTable( tableName ),
        };

        ModelBasedResultSetIterator iterator = null;
        if ( logSql != null ) {
            BsmLogger.logger.fatal( "FIND NONSTANDARD: " + logSql + " " + statement + "\nwith params: " + params );
        }
        SqlTrace sqlTrace = null;
        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", statement, System.currentTimeMillis() );
        }

        try {
            // The iterator is assigned inside the try, so the finally block null-checks it before
            // cleaning up. Cleanup failures are swallowed so they cannot replace the returned
            // value or the original exception.
            iterator = (ModelBasedResultSetIterator) platform.query( model, statement, params, tables );

            if ( iterator.hasNext() ) {
                DynaBean row = (DynaBean) iterator.next();

                // BSMID may be any Number subtype depending on the database, so it is unboxed
                // through Number.
                return ((Number) row.get( "BSMID" )).longValue();
            } else {
                return null;
            }
        } finally {
            try {
                if ( iterator != null ) {
                    iterator.cleanUp();
                }
            } catch ( Exception ex ) {
                // ignore
            }
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Shared by load and loadNonStandard. Only the first row is used; further rows are ignored.
     * The document gets its datastore from the template and is filled by row2document, and the
     * iterator is cleaned up in the finally block.
     */
    private Document performLoadQuery( Database model, String statement, ArrayList<Object> params, Table[] tables, DocumentTemplate template, DatastoreTrace tracingId, String logSql ) {
        SqlTrace sqlTrace = null;
        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", statement, System.currentTimeMillis() );
        }

        if ( logSql != null ) {
            BsmLogger.logger.fatal( "LOAD: " + logSql + " " + statement + "\nwith params: " + params );
        }

        ModelBasedResultSetIterator iterator = (ModelBasedResultSetIterator) platform.query( model, statement, params, tables );
        try {
            if ( ! iterator.hasNext() ) {
                return null;
            } else {
                DynaBean row = (DynaBean) iterator.next();
                // The client id is not passed here; row2document sets it from SYSCLIENT.
                Document document = template.createQuietly(null, null, null ); // after loading from DB, no actual notifying clients around
                document.setDatastore( template.getDatastore() );
                row2document( row, document );
                return document;
            }
        } finally {
            iterator.cleanUp();
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Writes only the columns document2row reports, so fields outside changedFields keep their
     * stored values. Passing null for changedFields updates every persistent non-collection field.
     */
    public void update( Connection connection, Document document, Set<String> changedFields, DatastoreTrace tracingId, String logSql ) {
        String tableName = mappingService.getTableName( document.getType() );
        DynaBean row = structureService.getModel().createDynaBeanFor( tableName, false );
        Set<String> columns = document2row( document, null, row, changedFields );
        SqlTrace sqlTrace = null;
        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", "UPDATE: " + row.toString(), System.currentTimeMillis() );
        }
        if ( logSql != null ) {
            BsmLogger.logger.fatal( logSql + " " + "UPDATE: " + row.toString() );
        }

        try {
            // onlyColumns narrows the bean to the collected column set before DdlUtils builds the
            // UPDATE.
            platform.update( connection, structureService.getModel(), DdlUtils.onlyColumns( row, columns ) );
        } finally {
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Delete a row, given type and primary key.
     * @param documentType The document type.
     * @param id The objects primary key.
     * @throws BsmSqlException if the database operation fails.
     */
    public void delete( Connection connection, String documentType, long id, DatastoreTrace tracingId, String logSql ) throws BsmSqlException {
        // The bean carries only BSMID; the other columns are left unset.
        // DatabaseOperationException is wrapped into BsmSqlException, while other runtime
        // exceptions propagate as they are.
        String tableName = mappingService.getTableName( documentType );
        DynaBean row = structureService.getModel().createDynaBeanFor( tableName, false );
        row.set( "BSMID", Long.valueOf( id ) );
        SqlTrace sqlTrace = null;
        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", "DELETE: " + row.toString(), System.currentTimeMillis() );
        }
        if ( logSql != null ) {
            BsmLogger.logger.fatal( logSql + " " + "DELETE: " + row.toString() );
        }

        try {
            platform.delete( connection, structureService.getModel(), row );
        } catch ( DatabaseOperationException ex ) {
            throw new BsmSqlException( ex, null );
        } finally {
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Converts a Value into the JDBC object stored in a column. A null value becomes SQL null
     * whatever its type, dates and times become java.sql types carrying the same milliseconds, and
     * a link becomes its numeric primary key. Any other type, such as a collection, throws.
     */
    private Object value2sql( Value value ) {

        if ( value.isNull() ) {
            return null;
        }

        byte type = value.getType();

        // string
        if ( type == Value.STRING ) {
            return value.stringValue();
        }

        // long
        if ( type == Value.INTEGER ) {
            return value.longValue();
        }

        // double
        if ( type == Value.FLOAT ) {
            return value.doubleValue();
        }

        // boolean
        if ( type == Value.BOOLEAN ) {
            return value.booleanValue();
        }

        // date
        if ( type == Value.DATE ) {
            // The helpers below return null for a null date, so a non-null Value holding no date
            // still maps to SQL null.
            return sqlDate( value.dateValue().getTime() );
        }

        // date and time
        if ( type == Value.DATETIME ) {
            return sqlDateTime( value.dateTimeValue().getTime() );
        }

        // time
        if ( type == Value.TIME ) {
            return sqlTime( value.timeValue().getTime() );
        }

        // document link
        if ( type == Value.DOCUMENT_LINK ) {
            return value.documentLinkValue().getPrimaryKey();
        }

        throw new RuntimeException( "Type " + type + " not supported" );
    }

    /**
     * Each helper wraps the same millisecond instant in the matching java.sql type, passing null
     * through.
     */
    private Date sqlDate( java.util.Date date ) {
        if ( date == null ) {
            return null;
        }
        return new Date( date.getTime() );
    }

    private Timestamp sqlDateTime( java.util.Date date ) {
        if ( date == null ) {
            return null;
        }
        return new Timestamp( date.getTime() );
    }

    private Time sqlTime( java.util.Date date ) {
        if ( date == null ) {
            return null;
        }
        return new Time( date.getTime() );
    }

    /**
     * Converts a column value back into a Value of the field's declared type. SQL null yields an
     * empty Value of that type, strings are trimmed, FLOAT requires a Double (any other Number
     * fails the cast), and BOOLEAN accepts either an Integer, where non-zero is true, or a
     * Boolean. DATE, DATETIME and TIME accept any java.util.Date, including the java.sql
     * subclasses.
     */
    private Value sql2value( Object sqlValue, DocumentField field, String defaultDatastore ) {

        byte type = field.getType();

        if ( sqlValue == null ) {
            return new Value( type );
        }

        if ( type == Value.STRING ) {
            return new Value( J.trim( (String) sqlValue ) );
        }

        if ( type == Value.INTEGER ) {
            return new Value( ((Number) sqlValue).longValue() );
        }

        if ( type == Value.FLOAT ) {
            return new Value( ((Double) sqlValue).doubleValue() );
        }

        if ( type == Value.BOOLEAN ) {
            if ( sqlValue instanceof Integer ) {
                return new Value( ((Integer) sqlValue).intValue() != 0 );
            } else {
                return new Value( ((Boolean) sqlValue).booleanValue() );
            }
        }

        if ( type == Value.DATE ) {
            return new Value( (java.util.Date) sqlValue );
        }

        if ( type == Value.DATETIME ) {
            return new Value( (java.util.Date) sqlValue );
        }

        if ( type == Value.TIME ) {
            return new Value( (java.util.Date) sqlValue );
        }

        if ( type == Value.DOCUMENT_LINK ) {
            // A typed link is rebuilt from the numeric key. Example: target type "Customer", no
            // target datastore, stored 42 gives DocumentLink(defaultDatastore, "Customer", 42). A
            // typed field without a target type throws.
            if ( MappingService.hasSpecifiedLinkType( field) ) {
                String datastoreName = field.getTargetDatastore();
                if ( datastoreName == null ) {
                    datastoreName = defaultDatastore;
                }
                String documentType = field.getTargetDocumentType();
                if ( documentType == null ) {
                    throw new RuntimeException( "Field " + field.getDocumentType() + "." + field.getName() + " is missing a target document type." );
                }

                return new Value( new DocumentLink( datastoreName, documentType, ((Number) sqlValue).longValue() ) );
            } else {
                // An untyped link column holds the link's string form and is parsed back here. On
                // a malformed string the error is logged, control falls through and the "not
                // supported" exception below is thrown.
                try {
                    return new Value( new DocumentLink( (String) sqlValue ) );
                } catch ( MalformedDocumentLinkException ex ) {
                    BsmLogger.log( ex );
                    // and continue below with error message
                }
            }
        }

        throw new RuntimeException( "Type " + type + " not supported" );
    }

    /**
     * Resolves the relation from the field's index in the document's template and loads it by the
     * document's primary key.
     */
    public ValueList loadRelations( Document document, String field, DatastoreTrace tracingId, String logSql ) {
        Relation relation = Relation.determine( document.getTemplate(), document.getTemplate().getIndex( field ) );
        long sourceId = document.getPrimaryKey();
        return loadRelations( sourceId, relation, tracingId, logSql );
    }

    /**
     * Returns the targets of a relation for one source id, in whatever order the database returns
     * them, since no ORDER BY is added. N-M relations read the relation table by SOURCEID, and 1-N
     * relations read the BSMIDs of related rows whose back-link column equals the id. No rows
     * gives an empty list.
     */
    public ValueList loadRelations( long primaryKey, Relation relation, DatastoreTrace tracingId, String logSql ) {
        Database model = structureService.getModel();
        ValueList links = new ValueList();

        SqlTrace sqlTrace = null;

        if ( relation.needRelationTable() ) {
            // N-M relation

            String relationName = relation.getRelationName();
            String tableName = mappingService.getRelationTableName( relationName );

            Table[] tables = new Table[] {
                model.findTable( tableName )
            };


            ArrayList<Object> params = new ArrayList<Object>();
            params.add( Long.valueOf( primaryKey ) );

            // String-valued relations keep their targets in TARGETVALUE; all others keep numeric
            // ids in TARGETID.
            String targetColumn = relation.hasStringValues()? "TARGETVALUE" : "TARGETID";

            String statement = "SELECT " + targetColumn + " FROM " + tableName + " WHERE SOURCEID = ?";

            if ( tracingId != null ) {
                sqlTrace = Tracing.startSql( tracingId, "SQL", statement, System.currentTimeMillis() );
            }
            if ( logSql != null ) {
                BsmLogger.logger.fatal( logSql + " " + statement + "\nwith params: " + params );
            }
            // When Debug.logPointStatement is set and occurs in the statement, the statement is
            // logged and ThreadUtils.niceTrace is called, whether or not logSql is set.
            if ( Debug.logPointStatement != null && statement.indexOf( Debug.logPointStatement ) != -1 ) {
                BsmLogger.logger.fatal( (logSql == null? "" : logSql) + statement );
                ThreadUtils.niceTrace();
            }

            ModelBasedResultSetIterator iterator = (ModelBasedResultSetIterator) platform.query( model, statement, params, tables );
            try {
                while( iterator.hasNext() ) {

                    DynaBean row = (DynaBean) iterator.next();

                    // Numeric ids may come back as any Number type, depending on the database
                    Object target = row.get( targetColumn );

                    if ( relation.hasStringValues() ) {
                        // String targets go through Links.createValue instead of being built
                        // directly from the text.
                        links.add( Links.createValue( target ) );
                    } else {
                        links.add( relation.createDocumentLink( (Long) ((Number) target).longValue() ) );
                    }
                }
            } finally {
                iterator.cleanUp();
                if ( sqlTrace != null ) {
                    Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                    sqlTrace = null;
                }
            }
        } else {
            // 1-N relation

            // N-Side, i.e. table of the related template

            String tableName = mappingService.getTableName( relation.getRelatedTemplate().getType() );
            // The 1-N side is queried on the related template's table, not on the source
            // document's table.
            Table[] tables = new Table[] {
                model.findTable( tableName )
            };

            String backLinkField = relation.getBackLinkField();
            String backLinkColumn = mappingService.getColumnName( backLinkField );

            ArrayList<Object> params = new ArrayList<Object>();
            params.add( Long.valueOf( primaryKey ) );

            // The source id is bound as a Long, compared against the back-link column mapped from
            // the relation's back-link field.
            String statement = "SELECT BSMID FROM " + tableName + " WHERE " + backLinkColumn + " = ?";

            if ( tracingId != null ) {
                sqlTrace = Tracing.startSql( tracingId, "SQL", statement, System.currentTimeMillis() );
            }
            if ( Debug.logPointStatement != null && statement.indexOf( Debug.logPointStatement ) != -1 ) {
                BsmLogger.logger.fatal( (logSql == null? "" : logSql) + statement );
                ThreadUtils.niceTrace();
            }

            ModelBasedResultSetIterator iterator = (ModelBasedResultSetIterator) platform.query( model, statement, params, tables );
            try {
                while( iterator.hasNext() ) {

                    DynaBean row = (DynaBean) iterator.next();

                    // may be any Number type, depending on the database
                    Long targetId = ((Number) row.get( "BSMID" )).longValue();

                    links.add( relation.createDocumentLink( targetId ) );
                }
            } finally {
                iterator.cleanUp();
                if ( sqlTrace != null ) {
                    Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                    sqlTrace = null;
                }
            }
        }
        return links;
    }

    /**
     * Asks for a fresh id scoped to the document's table name and stores it on the document; call
     * this before insert for new documents.
     */
    public void generatePrimaryKey( Document document ) {
          document.setPrimaryKey( primaryKeyService.generateId( mappingService.getTableName( document.getType() ) ) );
    }

    /**
     * Adds relation entries for the given values; nothing happens when the field yields no
     * relation. N-M inserts one relation row per distinct non-null value, while 1-N repoints each
     * target row's back-link column at this document.
     */
    public void storeRelations( Connection connection, Document document, String field, ValueList values, DatastoreTrace tracingId, String logSql ) throws DuplicateKeyException {
        DocumentTemplate template = document.getTemplate();
        Relation relation = Relation.determine( template, template.getIndex( field ) );
        if ( relation != null ) {

            Database model = structureService.getModel();
            Long sourceId = document.getPrimaryKey();

            if ( relation.needRelationTable() ) {
                // N-M relation

                String relationName = document.getField( field ).getRelationName();
                String tableName = mappingService.getRelationTableName( relationName );

                // remove duplicates
                ValueList duplicates = new ValueList();
                // distinct returns each value once and collects the repeats into duplicates; the
                // repeats are only logged after the loop, never inserted. Example: values [a, b,
                // a] inserts a and b and logs a once.
                for ( Value value : values.distinct( duplicates ) ) {

                    // Null values are skipped, so they never produce a relation row.
                    if ( J.notNull( value ) ) {

                            // New relation or update
                            DynaBean row = model.createDynaBeanFor( tableName, false );
                            row.set( "SOURCEID", sourceId );
                            if ( relation.hasStringValues() ) {
                                row.set( "TARGETVALUE", value.stringValue() );
                            } else {
                                // For a link value, value2sql returns the target's primary key,
                                // which becomes TARGETID.
                                row.set( "TARGETID", value2sql( value ) );
                            }

                            SqlTrace sqlTrace = null;
                            if ( tracingId != null ) {
                                sqlTrace = Tracing.startSql( tracingId, "SQL", "INSERT: " + row.toString(), System.currentTimeMillis() );
                            }
                            if ( logSql != null ) {
                                BsmLogger.logger.fatal( logSql + " " + "INSERT: " + row.toString() );
                            }

                            try {
                                // A failed insert is logged together with all values and
                                // duplicates, and the loop continues with the next value instead
                                // of throwing.
                                platform.insert( connection, structureService.getModel(), row );
                            } catch ( DatabaseOperationException ex ) {

                                // Failed inserts are logged and ignored.
                                BsmLogger.log( "??? values=" + values + " duplicates=" + duplicates, ex );

                            } finally {
                                if ( sqlTrace != null ) {
                                    Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                                    sqlTrace = null;
                                }
                            }
                    }
                }
                // log the ignored duplicates
                for ( Value duplicate : duplicates ) {
                    BsmLogger.logger.fatal( "Ignoring duplicate " + duplicate + " in field " + field + " of document " + document );
                }

            } else {
                // 1-N relation

                // N-Side, i.e. table of the related template
                String tableName = mappingService.getTableName( relation.getRelatedTemplate().getType() );
                String backLinkFieldName = relation.getBackLinkField();
                DocumentField backLinkField =  relation.getRelatedTemplate().getField( backLinkFieldName );

                DocumentLink sourceLink = null;
                // When the back link field has no specified link type, it holds the source
                // document's link string instead of its numeric primary key.
                boolean needStrings = ! MappingService.hasSpecifiedLinkType( backLinkField );
                // The source link is built once, before the loop, and reused for every target row.
                if ( needStrings ) {
                    sourceLink = document.createDocumentLink();
                }

                String backLinkColumn = mappingService.getColumnName( backLinkFieldName );

                Table table = model.findTable( tableName );
                // The row class carries only BSMID and the back-link column, so the update changes
                // the back-link column of each target and no other column.
                String[] columnNames = new String[] { "BSMID", backLinkColumn };
                SqlDynaClass rowClass = DdlUtils.createRowClass( table, columnNames );

                for ( Value value : values ) {
                    DynaBean row;
                    try {
                        row = rowClass.newInstance();
                    } catch ( Exception ex ) {
                        throw new RuntimeException( ex );
                    }
                    // Each value must hold a document link; its primary key selects the target row
                    // to update.
                    row.set( "BSMID", value.documentLinkValue().getPrimaryKey() );
                    if ( needStrings ) {
                        row.set( backLinkColumn, sourceLink.toString() );
                    } else {
                        row.set( backLinkColumn, sourceId );
                    }

                    SqlTrace sqlTrace = null;
                    if ( tracingId != null ) {
                        sqlTrace = Tracing.startSql( tracingId, "SQL", "INSERT: " + row.toString(), System.currentTimeMillis() );
                    }
                    if ( logSql != null ) {
                        BsmLogger.logger.fatal( logSql + " " + "INSERT: " + row.toString() );
                    }


                    try {
                        // We do update here, because this is about changed... that means *updated* targets on the N-side of
                        // the relation. Normal case, actually.
                        platform.update( connection, model, row );
                    } catch ( DatabaseOperationException ex ) {
                        // Any database failure on the 1-N update is reported as
                        // DuplicateKeyException for this document, which stops the loop at the
                        // first failing target.
                        throw new DuplicateKeyException( document, ex );
                    } finally {
                        if ( sqlTrace != null ) {
                            Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                            sqlTrace = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes relation entries for the given values; nothing happens when the field yields no
     * relation. N-M deletes the matching relation row per value, while 1-N clears the back-link
     * column of each target and keeps the target row.
     */
    public void deleteRelations(Connection connection, Document document, String field, ValueList values, DatastoreTrace tracingId, String logSql ) {
        DocumentTemplate template = document.getTemplate();
        Relation relation = Relation.determine( template, template.getIndex( field ) );
        if ( relation != null ) {

            Database model = structureService.getModel();
            Long sourceId = document.getPrimaryKey();

            if ( relation.needRelationTable() ) {
                // N-M relation

                String relationName = document.getField( field ).getRelationName();
                String tableName = mappingService.getRelationTableName( relationName );

                // Unlike storeRelations there is no duplicate or null filtering here, and a
                // database failure propagates at the first failing value.
                for ( Value value : values ) {
                    DynaBean row = model.createDynaBeanFor( tableName, false );
                    row.set( "SOURCEID", sourceId );
                    if ( relation.hasStringValues() ) {
                        // The row must match what storeRelations wrote: TARGETVALUE for string
                        // relations and the link's primary key in TARGETID otherwise.
                        row.set( "TARGETVALUE", value.stringValue() );
                    } else {
                        row.set( "TARGETID", value2sql( value ) );
                    }

                    SqlTrace sqlTrace = null;
                    if ( tracingId != null ) {
                        sqlTrace = Tracing.startSql( tracingId, "SQL", "DELETE: " + row.toString(), System.currentTimeMillis() );
                    }
                    if ( logSql != null ) {
                        BsmLogger.logger.fatal( logSql + " " + "DELETE: " + row.toString() );
                    }

                    try {
                        platform.delete( connection, structureService.getModel(), row );
                    } finally {
                        if ( sqlTrace != null ) {
                            Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                            sqlTrace = null;
                        }
                    }
                }
            } else {
                // 1-N relation

                // N-Side, i.e. table of the related template
                String tableName = mappingService.getTableName( relation.getRelatedTemplate().getType() );
                String backLinkField = relation.getBackLinkField();
                String backLinkColumn = mappingService.getColumnName( backLinkField );

                Table table = model.findTable( tableName );
                String[] columnNames = new String[] { "BSMID", backLinkColumn };
                // Same two-column row class as in storeRelations; setting the back-link column to
                // null and updating unlinks the target.
                SqlDynaClass rowClass = DdlUtils.createRowClass( table, columnNames );

                for ( Value value : values ) {
                    DynaBean row;
                    try {
                        row = rowClass.newInstance();
                    } catch ( Exception ex ) {
                        throw new RuntimeException( ex );
                    }
                    row.set( "BSMID", value.documentLinkValue().getPrimaryKey() );
                    row.set( backLinkColumn, null );

                    SqlTrace sqlTrace = null;
                    if ( tracingId != null ) {
                        sqlTrace = Tracing.startSql( tracingId, "SQL", "UPDATE: " + row.toString(), System.currentTimeMillis() );
                    }
                    if ( logSql != null ) {
                        BsmLogger.logger.fatal( logSql + " " + "UPDATE: " + row.toString() );
                    }

                    try {

                        // We do an update on the N-side, as we just remove the link.
                        // We do not delete the whole row.
                        platform.update( connection, model, row );
                    } finally {
                        if ( sqlTrace != null ) {
                            Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                            sqlTrace = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Execute a query and pass the result table to the result callback.
     * We don't create the actual documents here - this will be done by
     * the result callback.
     */
    public void find( SingleQuery query, ResultCallback resultCallback, RelationCallback relationCallback, List<DocumentField> fields, List<DocumentField> collectionFields, DatastoreTrace tracingId, String logSql, DataCache cache, NonStandardLinkReplacer nonStandardLinkReplacer, String datastoreName ) {

        // The query is rewritten before translation: non-standard links are replaced through the
        // given replacer, then freetext conditions are expanded for the datastore. The Select is
        // then built with the home client and the column mapping.
        query = QueryUtils.replaceNonStandardLinks( nonStandardLinkReplacer, query );
        query = QueryUtils.replaceFreetexts( query, datastoreName );

        Select select = Factory.createSelectStatement( query, homeClient, mappingService, datastoreName );

        Database model = structureService.getModel();

        String documentType = query.getType();
        DocumentTemplate template = Templates.getGlobalTemplate(datastoreName, documentType );
        String defaultDatastore = template.getDatastore();
        String tableName = mappingService.getTableName( template.getType() );

        Table[] tables = new Table[] {
            model.findTable( tableName )
        };

        // Same old-link prefix as in row2document, built once per query from the template's
        // datastore, type and key count.
        String linkPrefix = "^." + "|" + template.getDatastore() + "|" + template.getType() + "|" + template.getKeyIndexes().size() + "|";

        // Add standard columns. And, yes, we add them to the select statement like any other columns.

        com.cyteto.v20.sql.query.lang.Table standardTable = select.getStandardTable();

        // BSMID, SYSCLIENT and SYSOLDID are always selected; SYSACCESS is selected only when the
        // template uses access rights, and row reading depends on exactly these columns being
        // present.
        Column bsmIdColumn = new Column( standardTable, "BSMID", true );
        Column sysClientColumn = new Column( standardTable, "SYSCLIENT", true );

        select.addColumn( bsmIdColumn );
        select.addColumn( sysClientColumn );

        Column sysAccessColumn = null;
        if ( template.getUseAccessRights() ) {
            sysAccessColumn = new Column( standardTable, "SYSACCESS", true );
            select.addColumn( sysAccessColumn );
        }


        Column sysOldIdColumn = new Column( standardTable, "SYSOLDID", true );
        select.addColumn( sysOldIdColumn );

        // Add columns

        Map<String,Column> columns = new HashMap<>();

        // The map keeps each field's Column object so get() can resolve its alias in every result
        // row.
        for ( DocumentField field : fields ) {
            String fieldName = field.getName();
            String columnName = mappingService.getColumnName( fieldName );
            Column column = new Column( standardTable, columnName, true );
            select.addColumn( column );
            columns.put( fieldName, column );
        }

        Sql sql = select.toSql();
        // Params are produced by value2sql from the Sql's values in the order they are returned.
        List<Object> params = createParams( sql );
        String sqlStatement = sql.getCode();

        if ( logSql != null ) {
            BsmLogger.logger.fatal( "FIND: " + logSql + " " + sqlStatement + "\nwith params: " + params );
        }

        ModelBasedResultSetIterator iterator = null;
        SqlTrace sqlTrace = null;

        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", sqlStatement, System.currentTimeMillis() );
        }

        if ( Debug.logPointStatement != null && sqlStatement.indexOf( Debug.logPointStatement ) != -1 ) {
            BsmLogger.logger.fatal( (logSql == null? "" : logSql) + sqlStatement );
            ThreadUtils.niceTrace();
        }

        // True only with a relation callback and at least one collection field; collections are
        // then loaded in one query per field after the main loop, instead of one query per row.
        boolean loadCollectionsSeparately = relationCallback != null && J.notEmpty( collectionFields );

        try {
            iterator = (ModelBasedResultSetIterator) platform.query( model, sqlStatement, params, tables );

            boolean continueIteration = true;

            long counter = 0;

            while ( iterator.hasNext() && continueIteration ) {

                DynaBean row = (DynaBean) iterator.next();

                // Read through get(), which copes with databases that return table-prefixed column
                // names.
                Long primaryKey = ((Number) get( row, bsmIdColumn )).longValue();
                String clientId = J.trim( (String) get( row, sysClientColumn ) );

                ResultRow resultRow = new ResultRow( primaryKey );
                resultRow.setClientId( clientId );

                String oldId = J.trim( (String) get( row, sysOldIdColumn ) );
                if ( J.notNull( oldId ) ) {
                    try {
                        DocumentLink oldLink = new DocumentLink( linkPrefix + oldId );
                        resultRow.setOldLink( oldLink );
                    } catch ( MalformedDocumentLinkException ex ) {
                        BsmLogger.log( ex );
                    }
                }

                DocumentLink documentLink = new DocumentLink( defaultDatastore, documentType, primaryKey.longValue() );

                // With no cache, exists is null and the row is built purely from the database.
                final Boolean exists = cache == null? null : cache.exists( clientId, documentLink, true );

                boolean fromCache = false;
                // When the cache holds the document, its access rights, fields and collections are
                // copied into the result row. The access rights and plain fields are set again
                // from the database row below, so in practice the cache supplies the collection
                // values and suppresses the per-row relation queries.
                if ( exists != null && exists ) {
                    // pull fields from cache
                    Document document = template.createQuietly( null, null, clientId );

                    if ( cache.load( document, clientId, documentLink, true ) ) {
                        fromCache = true;

                        if ( template.getUseAccessRights() ) {
                            IndividualAccessRights accessRights = document.getAccessRights();
                            if ( accessRights != null ) {
                                resultRow.setAccessRights( accessRights.toString() );
                            }
                        }

                        for ( DocumentField field : fields ) {
                            String fieldName = field.getName();
                            resultRow.set( fieldName, document.get( fieldName ) );
                        }

                        // Pull collections along if present in cache already.
                        for ( DocumentField field : collectionFields ) {
                            String fieldName = field.getName();
                            resultRow.set( fieldName, document.get( fieldName ) );
                        }
                    }
                }

                // Overwrites any cached access rights with the trimmed database value.
                if ( template.getUseAccessRights() ) {
                    String accessRights = (String) get( row, sysAccessColumn );
                    resultRow.setAccessRights( J.trim( accessRights ) );
                }

                for ( DocumentField field : fields ) {
                    // data type to field mapping needs to be known in order to convert back what went in...

                    String fieldName = field.getName();
                    Column column = columns.get( fieldName );

                    Object sqlValue = get( row, column );
                    // Converts with the same rules as row2document, so find results and loaded
                    // documents agree on types and trimming.
                    Value value = sql2value( sqlValue, field, defaultDatastore );

                    resultRow.set( fieldName, value );
                }

                // Runs only when the row was not filled from the cache and no relation callback
                // exists, costing one relation query per collection field per row. Example: 100
                // rows and 2 collection fields issue 200 extra queries.
                if ( ! fromCache && relationCallback == null ) {
                    // read non-cached field data from database

                    for ( DocumentField field : collectionFields ) {

                        Relation relation = Relation.determine( template, field );

                        // performs a query and generates lots of child objects
                        ValueList entries = loadRelations( primaryKey.longValue(), relation, tracingId, logSql );

                        resultRow.set( field.getName(), new Value( entries ) );
                    }
                }

                // The counter is a zero-based row index, incremented after each call.
                resultCallback.processRow( resultRow, counter++ );
            }

            if ( loadCollectionsSeparately ) {

                // The main result set is closed before the relation queries run, and the iterator
                // is nulled so the finally block doesn't clean it up a second time.
                iterator.cleanUp();
                iterator = null;

                List<String> collectionFieldNames = new ArrayList<>();
                for ( DocumentField field : collectionFields ) {
                    collectionFieldNames.add( field.getName() );
                }
                // The callback receives all collection field names before any relation rows
                // arrive.
                relationCallback.initializeFields( collectionFieldNames );

                for ( DocumentField field : collectionFields ) {

                    loadRelation( query, relationCallback, field, tracingId, logSql, datastoreName );
                }

            }

        } catch ( DatabaseOperationException ex ) {
            // Database failures are rethrown with the SQL text and params added for context; other
            // exceptions propagate unchanged.
            throw new DatabaseOperationException( sqlStatement + "\nParams: " + params, ex );
        } finally {

            if ( iterator != null ) {
                try {
                    iterator.cleanUp();
                } catch ( Exception ex ) {
                    // ignore
                }
            }

            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * A borrowed connection must be handed back through returnConnection.
     */
    public Connection getConnection() {
        return platform.borrowConnection();
    }

    public void returnConnection( Connection connection ) {
        platform.returnConnection( connection );
    }

    /**
     * Binds params to 1-based placeholders, runs executeUpdate and returns the affected row count.
     * The trace starts only after binding, so it times execution alone. The statement is closed in
     * the finally block, and close failures are ignored.
     */
    private long evaluateSql( Connection connection, String command, List<Object> params, DatastoreTrace tracingId ) {

        PreparedStatement statement = null;
        long results = 0;

        SqlTrace sqlTrace = null;
        try {
            statement = connection.prepareStatement( command );

            int paramIdx = 1;
            for ( Object param : params ) {
                // BigDecimal values are bound explicitly as BigDecimal
                if ( param instanceof BigDecimal ) {
                    statement.setBigDecimal( paramIdx, (BigDecimal) param );
                } else {
                    statement.setObject( paramIdx, param );
                }
                ++paramIdx;
            }
            if ( tracingId != null ) {
                sqlTrace = Tracing.startSql( tracingId, "SQL", command, System.currentTimeMillis() );
            }
            try {
                // This inner catch reports the failing command; the outer catch covers failures
                // while preparing or binding.
                results = statement.executeUpdate();
            } catch ( SQLException ex ) {
                throw new DatabaseOperationException( "Error while executing SQL " + command, ex );
            }

        } catch ( SQLException ex ) {
            throw new DatabaseOperationException( "Error while executing SQL", ex );
        } finally {
            if ( statement != null ) {
                try {
                    statement.close();
                } catch ( Exception ex ) {

                    // ignore
                }
            }
            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
        return results;
    }

    /**
     * Delete all objects matching a query.
     *
     * @param query
     * @return the number of deleted rows
     */
    public long deleteAll( Connection connection, SingleQuery query, DatastoreTrace tracingId, String logSql, String datastoreName ) throws BsmSqlException {

        // Builds a DELETE from the query with the same home client and column mapping as find, and
        // returns the number of rows the database reports as removed.
        Delete delete = Factory.createDeleteStatement( query, homeClient, mappingService, datastoreName );
        Sql sql = delete.toSql();

        long count = 0;

        String sqlStatement = sql.getCode();
        List<Object> params = createParams( sql );

        if ( logSql != null ) {
            BsmLogger.logger.fatal( logSql + " " + sqlStatement + "\nwith params: " + params );
        }

        try {
            count = evaluateSql( connection, sqlStatement, params, tracingId );
        } catch ( DatabaseOperationException ex ) {
            throw new BsmSqlException( ex, null );
        }

        return count;
    }

    public long deleteAllRelations( Connection connection, SingleQuery query, Relation relation, DatastoreTrace tracingId, String logSql, String datastoreName ) throws BsmSqlException {

        // Like deleteAll, but the statement comes from createDeleteRelationsStatement for the
        // given relation.
        Delete delete = Factory.createDeleteRelationsStatement( query, relation, homeClient, mappingService, datastoreName );
        Sql sql = delete.toSql();
        String sqlStatement = sql.getCode();
        List<Object> params = createParams( sql );

        if ( logSql != null ) {
            BsmLogger.logger.fatal( logSql + " " + sqlStatement + "\nwith params: " + params );
        }
        long count = 0;
        try {
            count = evaluateSql( connection, sqlStatement, params, tracingId );
        } catch ( DatabaseOperationException ex ) {
            throw new BsmSqlException( ex, null );
        }

        return count;
    }

    /**
     * Converts each value with value2sql, keeping the order getValues returns; null values become
     * null params.
     */
    private List<Object> createParams( Sql sql ) {
        List<Object> params = new ArrayList<>();
        for ( Value value : sql.getValues() ) {
            Object param = value2sql( value );
            params.add( param );
        }
        return params;
    }

    /**
     * Describes the column added by addRelation for the relation target; hasStringValues stays
     * false for 1-N relations.
     */
    static class RelationFields {
        Column targetColumn;
        boolean hasStringValues = false;
    }

    /**
     * Reruns the query's selection joined with one collection field's relation and passes each
     * (source, target) pair to the callback. A source with several targets produces several rows,
     * and a source without targets produces none.
     */
    public void loadRelation( SingleQuery query, RelationCallback relationCallback, DocumentField collectionField, DatastoreTrace tracingId, String logSql, String datastoreName ) {

        String documentType = query.getType();
        DocumentTemplate template = Templates.getGlobalTemplate(datastoreName, documentType );
        Database model = structureService.getModel();
        Select select = Factory.createSelectStatement( query, homeClient, mappingService, datastoreName );

        String tableName = mappingService.getTableName( template.getType() );

        Table[] tables = new Table[] {
            model.findTable( tableName )
        };

        com.cyteto.v20.sql.query.lang.Table standardTable = select.getStandardTable();
        Column bsmIdColumn = new Column( standardTable, "BSMID", true );
        Column clientColumn = new Column( standardTable, "SYSCLIENT", true );

        select.addColumn( bsmIdColumn );
        select.addColumn( clientColumn );

        // Adds the relation table or related table to the FROM clause, adds the join condition and
        // adds the target column, mutating select before toSql.
        RelationFields relationFields = addRelation( select, template, collectionField, mappingService, model );

        Sql sql = select.toSql();
        List<Object> params = createParams( sql );
        String sqlStatement = sql.getCode();

        if ( logSql != null ) {
            BsmLogger.logger.fatal( "LOAD RELATION FOR FIND: " + logSql + " " + sqlStatement + "\nwith params: " + params );
        }

        ModelBasedResultSetIterator iterator = null;
        SqlTrace sqlTrace = null;

        if ( tracingId != null ) {
            sqlTrace = Tracing.startSql( tracingId, "SQL", sqlStatement, System.currentTimeMillis() );
        }

        if ( Debug.logPointStatement != null && sqlStatement.indexOf( Debug.logPointStatement ) != -1 ) {
            BsmLogger.logger.fatal( (logSql == null? "" : logSql) + sqlStatement );
            ThreadUtils.niceTrace();
        }

        final String collectionFieldName = collectionField.getName();

        try {
            iterator = (ModelBasedResultSetIterator) platform.query( model, sqlStatement, params, tables );

            boolean continueIteration = true;

            while ( iterator.hasNext() && continueIteration ) {

                DynaBean row = (DynaBean) iterator.next();

                String clientId = J.trim( (String) get( row, clientColumn ) );
                Long sourceKey = ((Number) get( row, bsmIdColumn )).longValue();
                TargetValue targetValue = null;
                if ( relationFields.hasStringValues ) {
                    // Links.createValue decides whether the stored text is a document link or a
                    // plain string, and the TargetValue is built to match.
                    Value value = Links.createValue( (String) get( row, relationFields.targetColumn ) );
                    // type 8: document link
                    if ( value.getType() == Value.DOCUMENT_LINK ) {
                        targetValue = new TargetValue( value.documentLinkValue() );
                    } else {
                        targetValue = new TargetValue( value.stringValue() );
                    }
                } else {
                    // Numeric targets may come back as any Number subtype and are normalised to
                    // Long.
                    targetValue = new TargetValue( Long.valueOf( ((Number) get( row, relationFields.targetColumn )).longValue() ) );
                }
                relationCallback.processRelation( collectionFieldName, clientId, sourceKey, targetValue );
            }

        } finally {

            if ( iterator != null ) {
                try {
                    iterator.cleanUp();
                } catch ( Exception ex ) {
                    // ignore
                }
            }

            if ( sqlTrace != null ) {
                Tracing.endSql( sqlTrace, System.currentTimeMillis() );
                sqlTrace = null;
            }
        }
    }

    /**
     * Finds a column's value in a result row: first by its alias; otherwise by its SQL name, with
     * or without the table prefix as decided once in useTableAliases. If that name is missing and
     * contains a dot, everything up to the first dot is dropped, so a name such as S.CODE falls
     * back to CODE.
     */
    private Object get( DynaBean row, Column column ) {

        column = column.forReference();

        String columnAlias = column.getColumnAlias( true );
        DynaProperty property = row.getDynaClass().getDynaProperty( columnAlias );
        if ( property != null ) {
            return row.get( property.getName() );
        }

        // Some databases return the column name with the table alias as prefix.
        // Determine once whether this is the case.

        if ( useTableAliases == null ) {
            // Probes the prefixed form on this first row only, and the answer is kept for all
            // later rows and queries of this instance.
            if ( row.getDynaClass().getDynaProperty( column.toSql( true ).getCode() ) != null ) {
                useTableAliases = true;
            } else {
                useTableAliases = false;
            }
        }

        String columnName = column.toSql( useTableAliases ).getCode();
        if ( row.getDynaClass().getDynaProperty( columnName ) == null && columnName.indexOf( '.' ) != -1 ) {
            columnName = J.afterFirst( columnName, "." );
            return row.get( columnName );
        } else {
            return row.get( columnName );
        }
    }

    /**
     * Extends select in place so each result row pairs a source BSMID with one relation target.
     * For N-M it joins the relation table on SOURCEID, and for 1-N it joins the related table,
     * aliased REL, on its back-link column. It returns the target column and whether targets are
     * strings.
     */
    public static RelationFields addRelation( Select select, DocumentTemplate template, DocumentField collectionField, MappingService mappingService, Database model ) {

        RelationFields relationFields = new RelationFields();

        Relation relation = Relation.determine( template, collectionField );
        if ( relation.needRelationTable() ) {

            String relationName = relation.getRelationName();
            String tableName = mappingService.getRelationTableName( relationName );

            String targetColumn = relation.hasStringValues()? "TARGETVALUE" : "TARGETID";

            // table name is relation table in this case
            com.cyteto.v20.sql.query.lang.Table relationTable = new com.cyteto.v20.sql.query.lang.Table( tableName, null, null, null );
            select.addFrom( relationTable );

            Exp where = select.getWhere();
            // Ensures the WHERE clause is an And so the join condition can be appended: a missing
            // clause becomes an empty And, and any other expression is wrapped as the And's first
            // term.
            if ( where == null ) {
                where = new And( false );
                select.setWhere( where );
            } else if ( ! (where instanceof And) ) {
                where = new And( false );
                ((And) where).add( select.getWhere() );
            }
            And and = (And) where;

            Column backLinkColumn = new Column( relationTable, "SOURCEID", false );
            and.add( new Compare( false, new Column( select.getStandardTable(), "BSMID", false ), Comparator.Type.Equal, backLinkColumn ) );

            relationFields.targetColumn = new Column( relationTable, targetColumn, true );
            relationFields.hasStringValues = relation.hasStringValues();

            // Reinstalls the And, which is needed when an existing non-And condition was wrapped
            // above.
            select.setWhere( and );

            select.addColumn( relationFields.targetColumn );

        } else {
            // 1-N relation

            // N-Side, i.e. table of the related template
            String backLinkField = relation.getBackLinkField();
            String backLinkColumnName = mappingService.getColumnName( backLinkField );

            String tableName = mappingService.getTableName( relation.getRelatedTemplate().getType() );

            // hard-coded alias for the related table
            com.cyteto.v20.sql.query.lang.Table targetTable = new com.cyteto.v20.sql.query.lang.Table( tableName, "REL", null, null );
            select.addFrom( targetTable );

            Exp where = select.getWhere();
            // Same WHERE normalisation as in the N-M branch.
            if ( where == null ) {
                where = new And( false );
                select.setWhere( where );
            } else if ( ! (where instanceof And) ) {
                where = new And( false );
                ((And) where).add( select.getWhere() );
            }
            And and = (And) where;

            Column backLinkColumn = new Column( targetTable, backLinkColumnName, false );
            and.add( new Compare( false, new Column( select.getStandardTable(), "BSMID", false ), Comparator.Type.Equal, backLinkColumn ) );

            // The target is the related row's own BSMID, read as a number by loadRelation.
            relationFields.targetColumn = new Column( targetTable, "BSMID", true );

            select.setWhere( and );

            select.addColumn( relationFields.targetColumn );
        }

        return relationFields;
    }
}
