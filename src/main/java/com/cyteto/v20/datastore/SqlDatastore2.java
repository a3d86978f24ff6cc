/*
 * Stores template-described documents in a relational database: each template maps to a main
 * table, and collection fields that need one map to a separate relation table. The constructor
 * builds the mapping service, a primary key service shared per JDBC connection name, and a pooled
 * data source with its DdlUtils platform, then wires these into one DocumentService that every
 * read and write goes through. Writes borrow a connection, turn off auto-commit unless the
 * autoCommit property is set, commit or roll back, then restore auto-commit and return the
 * connection. Structure checks compare each template's table model with the live schema and
 * create, alter, link and auto-fill tables in that order. A non-standard-link cache maps link
 * values to primary keys; insert and update fill it and deleteAll clears it.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.importing.ClientImportSource;
import com.cyteto.v20.datastore.importing.TwoStepImport;
import com.cyteto.v20.datastore.importing.TwoStepImportModifyer;
import com.cyteto.v20.datastore.importing.TwoStepImportSource;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.link.NonStandardLinkReplacer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.sql.BsmSqlException;
import com.cyteto.v20.sql.DocumentService;
import com.cyteto.v20.sql.MappingConfig;
import com.cyteto.v20.sql.MappingService;
import com.cyteto.v20.sql.PrimaryKeyService;
import com.cyteto.v20.sql.Relation;
import com.cyteto.v20.sql.RelationCallback;
import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.StructureService;
import com.cyteto.v20.sql.callback.CounterCallback;
import com.cyteto.v20.sql.callback.FindIteratorCallback;
import com.cyteto.v20.sql.callback.QueryIteratorCallback;
import com.cyteto.v20.sql.ddl.TableDiff;
import com.cyteto.v20.sql.util.NonStandardLinkCache;
import com.cyteto.v20.sql.util.PooledDatasources;
import com.cyteto.v20.sql.util.PrimaryKeyServices;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

/**
 * Several fields used here (tracingId, dataCache, nonStandardLinkCache, useCache) are not declared
 * in this class; tracingId is plain instance state that find and traceStart set and every
 * documentService call reads, so it belongs to whichever operation set it last.
 */
public class SqlDatastore2 extends AbstractDatastore implements Datastore2 {

  /**
   * Special query property read by queryImpl; only an explicit false value stops collection fields
   * from being loaded.
   */
  public final static String LOAD_RELATIONS = "LoadRelations";

  private static final long serialVersionUID = 1L;

  /**
   * System property name that isActive reads the first time it runs.
   */
  public static final String ACTIVATE_FLAG = "bsm.datastore.sql2.active";


  /**
   * Null until isActive or setActive first runs; after that the cached value is used and the
   * property is not read again.
   */
  private static Boolean ACTIVE;

  /**
   * To test transaction behaviour: Set this to some
   * exception and it will be thrown when saving
   * a document. The transaction should get rolled
   * back by this datastore.
   */
  public RuntimeException TRANSACTION_TEST = null;



  // Configuration
  private StructureService structureService;
  private MappingService mappingService;
  /**
   * Built last in the constructor from the platform, structure, mapping and primary key services;
   * all SQL reads and writes in this class go through it.
   */
  private DocumentService documentService;
  /**
   * May be the same object used by other instances with the same JDBC connection name, because the
   * constructor looks it up by that name before creating one.
   */
  private PrimaryKeyService primaryKeyService;
  private JDBC jdbcConfig;
  private EncryptionManager encryptionManager;
  private String autoFillDatastore; // Datastore used to auto-fill newly created tables
  /**
   * Passed unchanged to DocumentService and to every copy made by newInstance.
   */
  private String homeClient;
  /**
   * Handed to every documentService.find call so query results can resolve non-standard links.
   */
  private NonStandardLinkReplacer links;

  // If true, we write data directly to the database, without a transaction.
  private boolean autoCommit = Value.toBoolean (System.getProperty ("bsm.sql.autocommit", "false"));




  /**
   * The mapping service must exist before DocumentService is built because it is passed to it, and
   * the primary key service is looked up before being created so instances sharing a connection
   * name share one generator.
   */
  public SqlDatastore2 (Application application,
    DatastoreConfiguration config,
    JDBC jdbcConfig,
    DocumentPoolConfig documentPoolConfig,
    DatastoreEventManager datastoreEventManager,
    Translator translator,
    LocalTime localTime,
    EncryptionManager encryptionManager,
    String homeClient,
    StructureService structureService,
    NonStandardLinkReplacer links) {
    super (application, null, config, documentPoolConfig, datastoreEventManager, translator, localTime);
    this.jdbcConfig = jdbcConfig;
    this.encryptionManager = encryptionManager;
    this.homeClient = homeClient;
    this.structureService = structureService;
    this.autoFillDatastore = config.getAutoFillDatastore();
    this.links = links;

    // The DBMS name is upper-cased and matched by prefix: "mysql" sets isMysql, a name starting
    // with "sqlserver" sets isSqlServer, and an empty or null name leaves both false.
    boolean isSqlServer = false;
    boolean isMysql = false;
    if (J.notEmpty (jdbcConfig.getDBMS())) {
      isSqlServer = jdbcConfig.getDBMS().toUpperCase().startsWith ("SQLSERVER");
      isMysql = jdbcConfig.getDBMS().toUpperCase().startsWith ("MYSQL");
    }
    MappingConfig mappingConfig = new MappingConfig (config, isSqlServer, isMysql);
    mappingService = new MappingService (mappingConfig);

    // Reuse an existing primary key service for this connection name, if any
    primaryKeyService = PrimaryKeyServices.hasService (jdbcConfig.getName());
    if (primaryKeyService == null) {
      primaryKeyService = PrimaryKeyServices.createService (jdbcConfig.getName(), structureService);
    }

    DataSource dataSource;
    // Each checked failure while opening the pooled data source is wrapped in BsmRuntimeException,
    // so construction stops instead of leaving a datastore with no connection source.
    try {
      dataSource = PooledDatasources.getDatasource (jdbcConfig, encryptionManager);
    }
    catch (EncryptionException ex) {
      throw new BsmRuntimeException (ex);
    }
    catch (ClassNotFoundException ex) {
      throw new BsmRuntimeException (ex);
    }
    catch (SQLException ex) {
      throw new BsmRuntimeException (ex);
    }
    Platform platform;
    // DdlUtils picks the database platform by inspecting the data source, so the DDL and SQL
    // dialect follow the connected database.
    platform = PlatformFactory.createNewPlatformInstance (dataSource);


    documentService = new DocumentService (platform, structureService, mappingService, primaryKeyService, homeClient);

  }



  // --- Basic document and template operations



  @Override
  public boolean isInitializedForClient (Client client, boolean forLogin) {

    // When the configuration does not ask for client initialization, every client counts as
    // initialized.
    if (!getConfig().getInitClient()) {
      return true;
    }

    // Check if any global init-client, multi-client template has a record for that client.

    for (
      DocumentTemplate template : Templates.getGlobalTemplates (getName())) {
      // Only global templates that are both init-client and multi-client are checked; the first
      // one with at least one document for the client returns true, and if none qualify or all are
      // empty the result is false.
      if (template.getInitClient() && template.getMultiClient()) {
        Query query = Query.create (false, template.getType());
        // Restricts the query to the given client's records.
        query.setClientAccess (new SimpleClientAccess (client.getId()));
        if (query (query).getDocumentCount() > 0) {
          return true;
        }
      }
    }

    return false;
  }



  @Override
  public void initialize (Client client, Client templateClient, MemoryLog log) {
    // Runs a two-step import that reads from the template client through this datastore and
    // applies a modifier built from the new client's id, writing into this same datastore.
    TwoStepImportSource importSource = new ClientImportSource (templateClient.getId(), this);
    TwoStepImportModifyer newClient = new com.cyteto.v20.datastore.importing.ClientModifyer (client.getId());
    TwoStepImport twoStepImport = new TwoStepImport (this, importSource,
      newClient);

    twoStepImport.performAllSteps (log);
  }



  @Override
  public void deleteClientData (Client client) throws DatastoreException {

    // The three flags are saved first so the finally block can restore them even if a deleteAll
    // throws partway through the templates.
    boolean actions = actionsActivated();
    boolean historyOn = getHistoryOn();
    boolean listenersOn = getListenersOn();

    try {

      activateActions (false);
      setHistoryOn (false);
      setListenersOn (false);

      Iterator<DocumentTemplate> i =
        Templates.getGlobalTemplates (this.getName()).iterator();
      ClientAccess clientAccess = new SimpleClientAccess (client);

      while (i.hasNext()) {
        DocumentTemplate template = i.next();
        // Only persistent templates without a DataViewType property are cleared; each gets a
        // deleteAll limited to the client, and any DatastoreException stops the remaining
        // templates.
        if (
          template.isPersistent() && template.getProperty ("DataViewType") == null) {
          SingleQuery query = new SingleQuery (
            Query.create (false, template.getType()));
          query.setClientAccess (clientAccess);
          deleteAll (query); // throws DatastoreException
        }
      }
    }
    finally {
      activateActions (actions);
      setHistoryOn (historyOn);
      setListenersOn (listenersOn);
    }
  }



  /**
   * Deletes all matching documents and their relations directly in the database.
   */
  @Override
  public long deleteAll (SingleQuery query) throws DatastoreException {

    // Relation rows are deleted before main rows, both on one borrowed connection without changing
    // auto-commit; the returned count is only what documentService.deleteAll reports for the main
    // table, with relation deletions not added.
    String logSql = getLogSql();
    Connection connection = documentService.getConnection();
    DocumentTemplate template =
      Templates.getGlobalTemplate (getName(), query.getType());
    long count = 0;

    try {

      try {

        for (DocumentField field : template) {
          if (field.getType() == Value.COLLECTION) { // collection field
            String fieldName = field.getName();
            Relation relation = Relation.determine (template,
                template.getIndex (fieldName));
            // Only collection fields whose relation needs a separate table have rows to delete;
            // other collection fields are skipped.
            if (relation != null && relation.needRelationTable()) {
              documentService.deleteAllRelations (connection, query,
                  relation, tracingId, logSql, getName());
            }
          }
        }
        count = documentService.deleteAll (connection, query, tracingId, logSql, getName());

      }
      catch (BsmSqlException ex) {
        throw new DatastoreException (ex);
      }

      // Cleared after the delete because cached link-to-key entries may point at rows that no
      // longer exist.
      nonStandardLinkCache.clear();

    }
    catch (Throwable ex) {
      // Unchecked and declared exceptions are rethrown as they are; any other checked Throwable is
      // wrapped in RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      if (ex instanceof DataNotFoundException) {
        throw (DataNotFoundException) ex;
      }
      if (ex instanceof DatastoreException) {
        throw (DatastoreException) ex;
      }
      throw new RuntimeException (ex);
    }
    finally {
      documentService.returnConnection (connection);
    }

    return count;
  }




  @Override
  public Datastore newInstance() {
    // Builds a fresh instance from the same arguments; because of the lookup in the constructor it
    // reuses the primary key service registered for the same connection name.
    return new SqlDatastore2 (application, config, jdbcConfig,
      documentPoolConfig, datastoreEventManager, translator, localTime, encryptionManager, homeClient, structureService, links);
  }



  /**
   * For Datastore2.
   */
  @Override
  public CollectionDocument queryImpl (Query query, QueryIterator iterator) {

    DocumentTemplate template = Templates.getGlobalTemplate (getName(), query.getType());
    // An unknown type is reported and treated as an empty result: a collecting iterator's data is
    // returned, any other iterator gets null.
    if (template == null) {
      reportMissingTemplate ("query", query, query.getType());
      if (iterator instanceof CollectedQueryResult) {
        // result may be here empty or not, but that currently does not matter, because it is empty anyway if template
        // does not exist.
        return ((CollectedQueryResult) iterator).getData();
      }
      return null;
    }

    ResultCallback callback = new QueryIteratorCallback (iterator, application, this, query.getAccessControl(), template);
    List<DocumentField> fields = new ArrayList<>();
    List<DocumentField> collectionFields = new ArrayList<>();

    String logSql = getLogSql();
    Value property = query.getSpecialProperty (LOAD_RELATIONS);
    // Relations load by default: an absent property gives true, and only a property whose boolean
    // value is false turns loading off.
    boolean loadRelations = property == null || property.booleanValue();


    for (DocumentField field : template) {
      // Fields count as loadable when persistent or flagged IsPersistentWithoutDataViewService;
      // plain fields always go to the select list, collection fields only when relations are
      // loaded.
      if (field.isPersistent() || field.getProperty ("IsPersistentWithoutDataViewService", Value.FALSE()).booleanValue()) {
        if (field.getType() != Value.COLLECTION) { // not a collection field
          fields.add (field);
        }
        else {
          if (loadRelations) {
            collectionFields.add (field);
          }
        }
      }
    }

    RelationCallback relationCallback = null;
    // An iterator that also implements RelationCallback receives the relation rows directly;
    // otherwise null is passed.
    if (iterator instanceof RelationCallback) {
      relationCallback = (RelationCallback) iterator;
    }


    // Unlike findImpl and countResults, this always passes dataCache, whatever useCache says.
    documentService.find (new SingleQuery (query), callback, relationCallback, fields, collectionFields, tracingId, logSql, dataCache, links, getName());
    if (iterator instanceof CollectedQueryResult) {
      CollectionDocument result = ((CollectedQueryResult)iterator).getData();

      // Loaded documents are pushed into the data cache only when relations were loaded, so
      // documents missing their collection fields are not cached here.
      if (loadRelations) {
        for (Document document : result) {
          if (document != null) {
            dataCache.update (document, true, null, true);
          }
        }
      }

      return result;
    }
    else {
      // Streaming iterators receive their documents through the callback, so there is nothing to
      // return.
      return null;
    }
  }



  @Override
  public void loadImpl (Document document) throws DataNotFoundException {

    // Notifications stay off while the document is overwritten and its collections replaced, and
    // the finally block restores the old setting even when DataNotFoundException is thrown.
    boolean oldNotify = document.isNotifyOn();
    document.setNotifyOn (false);

    try {

      Document loaded = null;
      String logSql = getLogSql();

      // Without a primary key the document is found through its non-standard link with access
      // control turned off; an AccessException from that path is wrapped as unchecked.
      if (document.getPrimaryKey() == null) {
        DocumentLink nonStandardLink = document.createNonStandardLink();
        nonStandardLink.setAccessControl (false);
        try {
          loaded = loadImpl (document.getClientId(), nonStandardLink).getDocument();
        }
        catch (AccessException ex) {
          throw new RuntimeException (ex);
        }
      }
      else {
        String documentType = document.getType();
        DocumentTemplate template =
          Templates.getGlobalTemplate (getName(), documentType);
        loaded = documentService.load (template, document.getPrimaryKey(), document.getClientId(), tracingId, logSql);
      }


      // Note: One of that options can still be "null".

      if (loaded == null) {
        throw new DataNotFoundException (document);
      }

      // Copies the loaded state into the caller's object, so existing references to it see the
      // stored data.
      document.cloneFrom (loaded, true, true, true);

      // Update collection fields:
      for (DocumentField field : document.getFields()) {
        // Collection values are not part of the main row, so each collection field costs one extra
        // loadRelations call.
        if (field.getType() == Value.COLLECTION) {
          String fieldName = field.getName();
          ValueList collection = documentService.loadRelations (document, fieldName, tracingId, logSql);
          document.setValue (fieldName, collection);
        }
      }

      // Marking the document unchanged and Saved after the reload means a following update sees no
      // pending changes.
      document.setUnchanged();
      document.setChangeState (ChangeState.Saved);
    }

    finally {
      document.setNotifyOn (oldNotify);
    }
  }


  /**
   * For Datastore2.
   */
  @Override
  public LoadedDocument loadImpl (String clientId, DocumentLink documentLink) throws DataNotFoundException, AccessException {

    // A standard link is loaded by primary key; any other link is resolved from its field values
    // via loadNonStandard.
    String documentType = documentLink.getType();

    DocumentTemplate template =
      Templates.getGlobalTemplate (getName(), documentType);
    String logSql = getLogSql();

    // Unknown types fail with a localized DataNotFoundException naming the requested type, instead
    // of returning null.
    if (template == null) {
      throw new DataNotFoundException (documentLink,
        new LocalizedString ("Error", "Unknown document type '$0' (Template wrong or missing?)", documentLink.getDocumentType()));
    }

    Document document = null;

    if (documentLink.isStandardLink()) {
      document = documentService.load (template, documentLink.getPrimaryKey(), clientId, tracingId, logSql);
    }
    else {
      document = documentService.loadNonStandard (template, documentLink, clientId, tracingId, logSql);
    }



    if (document == null) {
      throw new DataNotFoundException (documentLink);
    }

    boolean oldNotify = document.isNotifyOn();
    document.setNotifyOn (false);

    try {

      // The document from DocumentService is attached to this datastore's application before its
      // collections are filled.
      document.setApplication (application);

      // Update collection fields:
      for (DocumentField field : document.getFields()) {
        if (field.getType() == Value.COLLECTION) {
          String fieldName = field.getName();
          ValueList collection = documentService.loadRelations (document, fieldName, tracingId, logSql);
          document.setValue (fieldName, collection);
        }
      }

      document.setUnchanged();
      document.setChangeState (ChangeState.Saved);
    }

    finally {
      document.setNotifyOn (oldNotify);
    }


    // The result carries the link's access-control flag so callers can decide whether to check
    // access.
    return new
        LoadedDocument (document, documentLink.getAccessControl());
  }



  /**
   * Looks in the link cache first; on a miss it queries the database and caches whatever comes
   * back, and a result that is the NOT_IN_DATABASE marker is turned into null for the caller.
   */
  private Long findPrimaryKeyForNonStandardLink (String clientId, DocumentLink documentLink) {

    String logSql = getLogSql();
    Long bsmId = nonStandardLinkCache.get (clientId, documentLink);

    if (bsmId == null) {

      String documentType = documentLink.getType();

      DocumentTemplate template =
        Templates.getGlobalTemplate (getName(), documentType);

      bsmId = documentService.findNonStandard (template, documentLink, clientId, tracingId, logSql);

      nonStandardLinkCache.put (clientId, documentLink, bsmId);
    }

    return (bsmId == NonStandardLinkCache.NOT_IN_DATABASE ? null : bsmId);
  }


  /**
   * The whole process must be transactional. If everything works fine,
   * this document is persisted. Otherwise, an exception is thrown and
   * all changes are rolled back.
   */
  @Override
  public boolean insertImpl (Document document) throws DuplicateKeyException, DatastoreException {

    // The main row and all relation rows are written on one connection so, without autoCommit,
    // they commit or roll back together.
    Connection connection = documentService.getConnection();
    String logSql = getLogSql();

    try {

      if (! autoCommit) {
        connection.setAutoCommit (false);
      }

      // The key is assigned before any SQL runs so the insert and storeRelations both write the
      // same key.
      documentService.generatePrimaryKey (document);

      // Store the document, calculate missing fields:
      documentService.insert (connection, document, tracingId, logSql);

      // Now store collection fields:
      for (DocumentField field : document.getFields()) {
        if (field.getType() == Value.COLLECTION) {
          String fieldName = field.getName();
          // Collection values are converted to standard links before they are stored as relation
          // rows.
          ValueList values = Links.getStandardLinks (
              application, document.collectionValue (fieldName));
          documentService.storeRelations (connection, document, fieldName, values, tracingId, logSql);
        }
      }


      // For testing, simulate some exception:
      if (TRANSACTION_TEST != null) {
        throw TRANSACTION_TEST;
      }

      if (! autoCommit) {
        connection.commit();
      }

      // The cache entry is added only after a successful commit, so a rolled-back insert leaves no
      // link-to-key mapping.
      nonStandardLinkCache.put (document.getClientId(), document.createNonStandardLink(), document.getPrimaryKey());

      document.setUnchanged(); // If insert had been made successfully
                               // again, the document was not changed.
      document.setChangeState (ChangeState.Saved);

      return true;

    }
    catch (Throwable ex) {

      // A failing rollback is only logged so the original exception still reaches the caller.
      try {

        if (! autoCommit) {
          connection.rollback();
        }

      }
      catch (SQLException ex1) {
        BsmLogger.log (ex1);
      }

      // DdlUtils wraps the driver error; unwrapping exposes a SQLException so its SQL state can be
      // checked below.
      if (ex instanceof DatabaseOperationException) {
        Throwable ex1 = ((DatabaseOperationException) ex).getCause();
        if (ex1 != null) {
          ex = ex1;
        }
      }

      // Any state in class 23 maps to DuplicateKeyException: "23505" gives DuplicateKeyException,
      // while "42000" becomes a RuntimeException; foreign key violations are in class 23 too and
      // are reported the same way.
      if (ex instanceof SQLException) {
        String sqlState = ((SQLException)ex).getSQLState();
        // SQL state class 23: integrity constraint violation
        if (sqlState != null && sqlState.startsWith ("23")) {
          throw new DuplicateKeyException (document);
        }
        else {
          throw new RuntimeException (ex);
        }
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      if (ex instanceof DuplicateKeyException) {
        throw (DuplicateKeyException) ex;
      }
      if (ex instanceof DatastoreException) {
        throw (DatastoreException) ex;
      }

      throw new RuntimeException (ex);
    }

    finally {

      // Auto-commit is set back to true before the connection goes back to the pool, so the next
      // user does not inherit an open transaction mode.
      try {
        connection.setAutoCommit (true);
      }
      catch (SQLException ex) {
        BsmLogger.log (ex);
      }

      documentService.returnConnection (connection);
    }
  }



  /**
   * Returns null when there is no application or it is not at info level; otherwise the
   * application's logging name, which the SQL calls receive as their log tag.
   */
  private String getLogSql() {

    if (application == null) return null;

    return application.isInfo() ? application.getLoggingName() : null;
  }



  /**
   * Updates the main table and synchronizes changed collection fields
   * with their relation tables.
   */
  @Override
  public boolean updateImpl (Document document, Set<String> changedFields) throws DataNotFoundException, ConstraintViolationException, DatastoreException {

    // Documents known only by their non-standard link get their key resolved first; if no row
    // matches, the key stays null.
    ensurePrimaryKey (document);

    Connection connection = documentService.getConnection();
    String logSql = getLogSql();

    try {

      // Update collection fields:


      Map<String, ValueList> existingPerField = new HashMap<String, ValueList>();

      for (DocumentField field : document.getFields()) {
        if (field.getType() == Value.COLLECTION) {
          String fieldName = field.getName();
          Value value = document.get (fieldName);
          if (value.hasChanged()) {

            // The collection has changed. We have to find out what fields were
            // added, deleted and kept, and then perform operations for that
            // changes.

            ValueList existing = documentService.loadRelations (document, fieldName, tracingId, logSql);
            existingPerField.put (fieldName, existing);
          }
        }
      }




      if (! autoCommit) {
        connection.setAutoCommit (false);
      }


      // First, we update the main table:
      documentService.update (connection, document, changedFields, tracingId, logSql);


      for (DocumentField field : document.getFields()) {

        if (field.getType() == Value.COLLECTION) {

          String fieldName = field.getName();
          Value value = document.get (fieldName);

          if (value.hasChanged()) {

            ValueList newValues = value.collectionValue();
            ValueList existing = existingPerField.get (fieldName);
            ValueList toInsert = new ValueList();
            ValueList toDelete = new ValueList();

            // The diff keeps shared entries untouched: stored [A, B] and new [B, C] give toDelete
            // [A] and toInsert [C], with B left alone; membership uses the values' contains check.
            for (Value existingValue : existing) {
              if (! newValues.contains (existingValue)) {
                toDelete.add (existingValue);
              }
            }

            for (Value newValue : newValues) {
              if (! existing.contains (newValue)) {
                toInsert.add (newValue);
              }
            }

            // Only the values to insert are converted to standard links; deletions use the values
            // as read from the relation table.
            toInsert = Links.getStandardLinks (application, toInsert);


            // 1. Delete deleted relations:
            documentService.deleteRelations (connection, document, fieldName, toDelete, tracingId, logSql);

            // 2. Insert new relations:
            documentService.storeRelations (connection, document, fieldName, toInsert, tracingId, logSql);
          }




        }
      }



      // For testing, simulate some exception:
      if (TRANSACTION_TEST != null) {
        throw TRANSACTION_TEST;
      }

      if (! autoCommit) {
        connection.commit();
      }



      // The document is marked saved and cached only after the commit succeeded.
      document.setUnchanged();
      document.setChangeState (ChangeState.Saved);

      nonStandardLinkCache.put (document.getClientId(), document.createNonStandardLink(), document.getPrimaryKey());

    }
    catch (Throwable ex) {

      try {
        if (! autoCommit) {
          connection.rollback();
        }
      }
      catch (SQLException ex1) {
        BsmLogger.log (ex1);
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      if (ex instanceof DataNotFoundException) {
        throw (DataNotFoundException) ex;
      }
      if (ex instanceof ConstraintViolationException) {
        throw (ConstraintViolationException) ex;
      }
      if (ex instanceof DatastoreException) {
        throw (DatastoreException) ex;
      }

      throw new RuntimeException (ex);
    }


    finally {

      try {
        connection.setAutoCommit (true);
      }
      catch (SQLException ex) {
        BsmLogger.log (ex);
      }

      documentService.returnConnection (connection);
    }

    return true;
  }




  /**
   * Leaves documents that already have a key untouched; otherwise sets the key found through the
   * non-standard link, which may be null.
   */
  private void ensurePrimaryKey (Document document) {

    if (document.getPrimaryKey() == null) {

      DocumentLink nonStandardLink = document.createNonStandardLink();

      Long primaryKey = findPrimaryKeyForNonStandardLink (document.getClientId(), nonStandardLink);
      document.setPrimaryKey (primaryKey);

    }
  }



  /**
   * The document is reloaded first to get a fresh copy of the persistent data.
   */
  @Override
  public void deleteImpl (Document document, String archiveName) throws DataNotFoundException, DatastoreException {

    // Reloading first means the relation rows deleted below match the stored state, not unsaved
    // edits in memory.
    document.reload();

    Connection connection = documentService.getConnection();
    String logSql = getLogSql();

    try {

      if (! autoCommit) {
        connection.setAutoCommit (false);
      }

      // 1. Delete all 1:n/n:m relations and clear links to the document itself:
      Map<String, Value> restoreValues = new HashMap<String, Value>();
      try {

        for (DocumentField field : document.getFields()) {
          String fieldName = field.getName();
          // All current values of each collection field are removed from its relation table before
          // the main row is deleted.
          if (field.getType() == Value.COLLECTION) { // collection field
            ValueList values = document.collectionValue (fieldName);
            documentService.deleteRelations (connection, document, fieldName, values, tracingId, logSql);
          }

          else if (field.getType() == Value.DOCUMENT_LINK) { // document link field
            // A document link field (type 8) that points at this same document would block
            // deleting the row. It is cleared and saved through update() first, and its old value
            // is remembered so it can be put back afterwards. The update runs in this transaction.
            DocumentLink link = document.documentLinkValue (field.getName());
            if (link != null && link.getType().equals (document.getType()) &&
                J.equal (link.getPrimaryKey(), document.getPrimaryKey())) {
              restoreValues.put (fieldName, new Value (document.get(fieldName)));
              // The field is replaced by an empty document-link value and flagged changed so that
              // the update below writes it.
              document.setQuietly (field.getName(), new Value (Value.DOCUMENT_LINK));
              document.get (field.getName()).setChanged();
              // The update uses this transaction's connection, so it is rolled back together
              // with the delete running here.
              documentService.update (connection, document, Collections.singleton (fieldName), tracingId, logSql);
            }
          }
        }

        // 2. Delete document:
        documentService.delete (connection, document.getType(), document.getPrimaryKey(), tracingId, logSql);
      }

      catch (BsmSqlException ex) {
        // A root SQLException that SqlUtils classifies as a constraint violation becomes
        // ConstraintViolationException; every other SQL failure becomes DatastoreException.
        Throwable root  = ExceptionUtils.findRootCause (ex);
        if (root instanceof SQLException) {
          SQLException sqlEx = (SQLException) root;
          if (SqlUtils.isConstraintViolation (sqlEx)) {
            throw new ConstraintViolationException (document, sqlEx);
          }
        }
        throw new DatastoreException (ex);
      }
      finally {
        // The self-links cleared above are restored only in memory, whether or not the delete
        // succeeds, so the caller's document object keeps its former values.
        document.setQuietly (restoreValues);
      }

      // For testing, simulate some exception:
      if (TRANSACTION_TEST != null) {
        throw TRANSACTION_TEST;
      }

      // Relation deletes, self-link updates and the row delete commit together here.
      if (! autoCommit) {
        connection.commit();
      }
    }
    catch (Throwable ex) {
      try {
        if (! autoCommit) {
          connection.rollback();
        }
      }
      catch (SQLException ex1) {
        BsmLogger.log (ex1);
      }
      // Unchecked and declared exceptions pass through unchanged after the rollback; other checked
      // ones are wrapped.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      if (ex instanceof DataNotFoundException) {
        throw (DataNotFoundException) ex;
      }
      if (ex instanceof DatastoreException) {
        throw (DatastoreException) ex;
      }
      throw new RuntimeException (ex);
    }
    finally {

      try {
        connection.setAutoCommit (true);
      }
      catch (SQLException ex) {
        BsmLogger.log (ex);
      }

      documentService.returnConnection (connection);
    }
  }


  // --- Structure operations



  @Override
  protected void checkStructureImpl (boolean addNewFields) {
    // The single-flag form auto-fills newly created tables.
    checkStructureImpl (addNewFields, true);
  }



  /**
   * @param addNewFields If set, then new fields will be added to
   * existing tables. In addition, new tables will be added. If not
   * set, new tables will be added. Existing tables will not be
   * modified in any way.
   *
   * @param doAutoFill Only if doAutoFill is true, newly created tables are auto-filled.
   */

  public void checkStructureImpl (boolean addNewFields, boolean doAutoFill) {
    // Runs both the table step and the foreign key step.
    checkStructureImpl (addNewFields, doAutoFill, true, true);
  }



  /**
   * @param tableStep If set, new tables are created and existing tables are updated.
   * @param foreignKeyStep If set, foreign keys are added.
   *
   */

  public void checkStructureImpl (boolean addNewFields, boolean doAutoFill, boolean tableStep, boolean foreignKeyStep) {

    // All tables are checked first and the DDL is applied afterwards, so a duplicate relation
    // table stops the run before any schema change.
    List<Table> tablesToBeCreated = new ArrayList<Table>();
    List<TableDiff> tablesToBeUpdated = new ArrayList<TableDiff>();
    List<DocumentTemplate> autoFills = new ArrayList<DocumentTemplate>(); // Auto fills for new tables

    // For example, if templates TypeA and TypeB both map a relation table named X, the loop throws
    // "Duplicate relation table: TypeB:X and TypeA:X".
    Map<String, String> duplicateRelationTables = new HashMap<String, String>(); // key = relation table name, value = descriptive string

    // 1. Loop over all tables

    for (DocumentTemplate template : Templates.getGlobalTemplates (getName())) {

      String documentType = template.getType();

      // 1a. Prepare main table:
      String tableName = mappingService.getTableName (documentType);
      Table table = mappingService.createTableModel (template, getConfig().getCreateDescriptiveIndexes());

      // 1b. Schedule main table:
      if (! structureService.tableExists (tableName)) {
        tablesToBeCreated.add (table);
        autoFills.add (template);
      }
      else {
        TableDiff diff = structureService.createDiff (table);
        // A null diff means the table already matches its model, so nothing is scheduled.
        if (diff != null) {
          tablesToBeUpdated.add (diff);
        }
      }


      // 1c. Prepare relation tables:
      for (Table relationTable : mappingService.createRelationTables (template)) {
        String relationTableName = relationTable.getName();
        String relationDescription = template.getType() + ":" + relationTableName;

        if (duplicateRelationTables.containsKey (relationTableName)) {
          throw new RuntimeException ("Duplicate relation table: " +
              relationDescription + " and " + duplicateRelationTables.get (relationTableName));
        }
        duplicateRelationTables.put (relationTableName, relationDescription);


        // 1d. Schedule relation table:
        if (! structureService.tableExists (relationTable.getName())) {
          tablesToBeCreated.add (relationTable);
        }
        else {
          TableDiff diff = structureService.createDiff (relationTable);
          if (diff != null) {
            tablesToBeUpdated.add (diff);
          }
        }
      }
    }




    // 2. Create new tables:
    if (tableStep) {

      structureService.createTables (tablesToBeCreated);

      // 3. Update existing tables:
      boolean removeOldColumns = false;
      // removeOldColumns is false, so columns no longer present in a template stay in the
      // database; addNewFields decides whether new columns are added.
      structureService.updateTables (tablesToBeUpdated,
          addNewFields, removeOldColumns);
    }

    // 4. Foreign keys:
    if (foreignKeyStep) {
      // This generates foreign keys
      Map<String, List<ForeignKey>> foreignKeysByTable =
          mappingService.createForeignKeys (Templates.getGlobalTemplates (getName()));
      // Add them. These are the relations.
      structureService.addForeignKeys (foreignKeysByTable);
    }

    // 5. ReInitialize primary key generator:
    String logSql = null;
    // Same log tag that getLogSql computes.
    if (application != null) {
      logSql = application.isInfo() ? application.getLoggingName() : null;
    }
    // The key generator is reinitialized after any structure change, whichever steps ran.
    primaryKeyService.initialize (structureService, logSql);

    // 6. Auto-fill new tables:
    if (doAutoFill) {
      // autoFills holds the templates whose main table was missing in step 1; a failure is logged
      // and the next template is still filled.
      for (DocumentTemplate template : autoFills) {
        try {
          autoFill (template, autoFillDatastore);
        }
        catch (DatastoreException ex) {
          application.log (ex);
        }
      }
    }
  }



  // --- Import methods



  public void importStep1 (Document document, DocumentLink oldDocumentLink, String logSql) {

    // Inserts only the main row with its old link on a plain borrowed connection; collection
    // fields are written later by storeCollectionsAfterImport.
    documentService.generatePrimaryKey (document);

    Connection connection = documentService.getConnection();

    try {
      documentService.insert (connection, document, oldDocumentLink, tracingId, logSql);

    }
    finally {
      documentService.returnConnection (connection);
    }
  }



  /**
   * Returns, in template order, the main and relation table names that currently exist.
   */
  public List<String> getExistingTables() {

    List<String> existingTables = new ArrayList<String>();

    for (DocumentTemplate template : Templates.getGlobalTemplates (getName())) {

      String documentType = template.getType();
      String tableName = mappingService.getTableName (documentType);
      if (structureService.tableExists (tableName)) {
        existingTables.add (tableName);
      }

      // Relation tables:
      for (Table relationTable : mappingService.createRelationTables (template)) {
        String relationTableName = relationTable.getName();
        if (structureService.tableExists (relationTableName)) {
          existingTables.add (relationTableName);
        }
      }
    }

    return existingTables;
  }



  /**
   * Main table names are always included, relation tables only if they exist; all are dropped in
   * one structureService call.
   */
  public void dropExistingTables() {

    Collection<String> tableNames = new ArrayList<String>();

    for (DocumentTemplate template : Templates.getGlobalTemplates (getName())) {

      String documentType = template.getType();
      String tableName = mappingService.getTableName (documentType);
      tableNames.add (tableName);

      // Relation tables:
      for (Table relationTable : mappingService.createRelationTables (template)) {
        String relationTableName = relationTable.getName();
        if (structureService.tableExists (relationTableName)) {
          tableNames.add (relationTableName);
        }
      }
    }

    structureService.dropTables (tableNames);
  }



  /**
   * The flag is read from the system property once and then cached.
   */
  public static boolean isActive() {
    // The property defaults to "0" when unset; once read, the value is cached until setActive
    // replaces it.
    if (ACTIVE == null) {
      ACTIVE = Value.toBoolean (System.getProperty (ACTIVATE_FLAG, "0"));
    }
    return ACTIVE;
  }




  protected NonStandardLinkCache getNonStandardLinkCache() {
    return nonStandardLinkCache;
  }



  /**
   * Easier, efficient query, returns only a given set of fields. This is essentially the select clause.
   * Only including of permanent fields is supported here.
   */

  @Override
  public void find (SingleQuery query, FindFields fields, FindIterator iterator) {
    // tracingId is reset before and after the call so later operations on this instance never
    // reuse a finished trace id.
    tracingId = null;
    if (Tracing.active) {
      TransactionTrace tracingTransaction  = application.currentTransaction().transactionTrace;
      if (tracingTransaction != null) {
        String action = "FIND QUERY " + query.getType();
        tracingId = Tracing.startDatastore (tracingTransaction.currentComputation, action, query.toIdql(), System.currentTimeMillis());
      }
    }

    try {
      findImpl (query, fields, iterator);
    }
    finally {
      if (tracingId != null) {
        Tracing.endDatastore (tracingId, System.currentTimeMillis());
        tracingId = null;
      }
    }
  }



  /**
   * Reports an unknown template through the exception formatter; the caller goes on with an empty
   * result.
   */
  private static void reportMissingTemplate (String operation, Object query, String type) {
    // Builds a three-line message naming the operation, the query and the missing type, and hands
    // it to the exception formatter as a RuntimeException.
    String message = "Cannot perform " + operation + ": " + query;
    message += "\nReason: Template " + type + " does not exist.";
    message += "\nWill continue normally with empty " + operation + " result.";
    ExceptionFormatter.catchException (new RuntimeException (message));
  }


  /**
   * Unlike queryImpl, only persistent fields named in findFields are selected, collection fields
   * are included whenever requested, and the data cache is used only when useCache is set.
   */
  private void findImpl (SingleQuery query, FindFields findFields, FindIterator iterator) {
    String logSql = getLogSql();
    DocumentTemplate template = Templates.getGlobalTemplate (getName(), query.getType());
    if (template == null) {
      reportMissingTemplate ("find", query, query.getType());
      return;
    }
    ResultCallback callback = new FindIteratorCallback (iterator, getName(), template.getType());
    List<DocumentField> fields = new ArrayList<DocumentField>();
    List<DocumentField> collectionFields = new ArrayList<DocumentField>();
    for (DocumentField field : template) {
      if (field.isPersistent() && findFields.contains (field.getName())) {
        if (field.getType() != Value.COLLECTION) {
          fields.add (field);
        }
        else {
          collectionFields.add (field);
        }
      }
    }

    RelationCallback relations = null;
    if (iterator instanceof RelationCallback) {
      relations = (RelationCallback) iterator;
    }

    documentService.find (new SingleQuery (query), callback, relations, fields, collectionFields, tracingId, logSql, useCache ? dataCache : null, links, getName());
  }



  /**
   * Runs without a transaction; only collection fields whose relation needs a separate table and
   * whose value changed are stored.
   */
  public void storeCollectionsAfterImport (Document document) throws DatastoreException {
    Connection connection = documentService.getConnection();
    DocumentTemplate template = document.getTemplate();
    String logSql = getLogSql();

    try {
      // Now store collection fields:
      for (DocumentField field : document.getFields()) {
        if (field.getType() == Value.COLLECTION) {
          String fieldName = field.getName();
          Value value = document.get (fieldName);
          Relation relation = Relation.determine (template, fieldName);
          if (relation != null && relation.needRelationTable() && value.hasChanged()) {
            ValueList newValues = value.collectionValue();
            documentService.storeRelations (connection, document, fieldName, newValues, tracingId, logSql);
          }
          // Every collection field is marked unchanged, including those skipped above, so a later
          // update does not write them again.
          document.get (fieldName).setUnchanged();
        }
      }
    }
    catch (Throwable ex) {

      // Unchecked and declared exceptions are rethrown as they are; other checked ones are
      // wrapped.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      if (ex instanceof DataNotFoundException) {
        throw (DataNotFoundException) ex;
      }
      if (ex instanceof ConstraintViolationException) {
        throw (ConstraintViolationException) ex;
      }
      if (ex instanceof DatastoreException) {
        throw (DatastoreException) ex;
      }

      throw new RuntimeException (ex);
    }


    finally {
      documentService.returnConnection (connection);
    }
  }


  @Override
  public boolean supportPrimaryKey() {
    return true;
  }


  /**
   * Replaces the cached flag directly, so a later isActive returns this value without reading the
   * property.
   */
  public static void setActive (boolean active) {
    ACTIVE = active;
  }



  @Override
  public boolean hasResult (Query query) {
    // Passes a limit of 1, so the counter can report a match after the first row found.
    return countResults (query, 1) > 0;
  }



  @Override
  public int countResults (Query query) {
    // Passes -1 as the limit, where hasResult passes 1.
    return countResults (query, -1);
  }



  /**
   * Empty field lists are passed because only rows are counted; traceStart opens the trace and
   * traceEnd always closes it in the finally block.
   */
  private int countResults (Query query, int countUpTo) {
    traceStart ("QUERY " + query.getType(), query.toIdql());
    CounterCallback counter = new CounterCallback (countUpTo);
    try {
      List<DocumentField> fields = new ArrayList<DocumentField>();
      List<DocumentField> collectionFields = new ArrayList<DocumentField>();
      String logSql = getLogSql();
      documentService.find (new SingleQuery (query), counter, null, fields, collectionFields, tracingId, logSql, useCache ? dataCache : null, links, getName());
    }
    finally {
      traceEnd();
    }
    return counter.getCount();
  }



  public void string2foreignkey (String documentType, String field) {
  }

}
