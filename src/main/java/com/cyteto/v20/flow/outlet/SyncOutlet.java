/*
 * Pushes flow items into a target datastore by looking up documents that match the item on
 * configured key fields, then creating, updating, deleting, marking or reporting depending on
 * whether none, one or several were found. push() switches the target application's user to the
 * item's client id, calls find(), picks the action from the shared SyncConfig and restores the
 * previous client id in a finally block. sync() gathers messages in a memory log and copies them
 * to the flow log only when something was written. With conflict checking on, update() compares
 * last-sync and last-modified stamps of both sides to decide whether to write, skip or mark a
 * conflict, and records fresh stamps after saving.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.FlowState;
import com.cyteto.v20.flow.OutletActors;
import com.cyteto.v20.flow.constants.SyncAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Synchronize updates to a data store. Search for existing items in the
 * target datastore with find() and then decide what to do.
 *
 */
public class SyncOutlet extends AbstractOutlet
{


  /**
   * Every setting the outlet reads: target type and datastore, key fields, the action per find
   * outcome, markers, actors, conflict settings and field lists. It is shared by all pushes, and
   * fieldCreateOnly, fieldUpdateOnly and setImportFieldOrder change it after construction.
   */
  private SyncConfig config;


  /**
   * Same as the full constructor without outlet actors, so no afterInsert, afterUpdate,
   * afterDelete, afterError or onNoChanges callback is set.
   */
  public SyncOutlet( SyncTargetType targetType, Datastore targetDatastore,
                     SyncKeys syncKeys,
                     SyncAction onNotFound, SyncAction onFound, SyncAction onFoundMany,
                     Map<String, Value> defaultValues, Condition deleteCondition, String deleteArchive )
  {
    this( targetType, targetDatastore, syncKeys, onNotFound, onFound, onFoundMany, defaultValues, deleteCondition,
          deleteArchive, null );
  }


  public SyncOutlet( SyncTargetType targetType, Datastore targetDatastore,
                     SyncKeys syncKeys,
                     SyncAction onNotFound, SyncAction onFound, SyncAction onFoundMany,
                     Map<String, Value> defaultValues, Condition deleteCondition, String deleteArchive, OutletActors actors )
  {
    // Settings not assigned here, such as markers, conflict settings, uid fetching and import
    // field order, keep whatever SyncConfig starts with.
    config = new SyncConfig();
    config.targetType = targetType;
    config.targetDatastore = targetDatastore;
    config.onNotFound = onNotFound;
    config.onFound = onFound;
    config.onFoundMany = onFoundMany;
    config.syncKeys = syncKeys;
    config.defaultValues = defaultValues;
    config.deleteCondition = deleteCondition;
    config.deleteArchive = deleteArchive;
    // With null actors the callback fields stay unset and act() skips them.
    if ( actors != null )
    {
      config.afterInsert = actors.afterInsert;
      config.afterUpdate = actors.afterUpdate;
      config.afterDelete = actors.afterDelete;
      config.afterError = actors.afterError;
      config.onNoChanges = actors.onNoChanges;
    }
  }


  /**
   * Uses the given config object itself, so later calls to fieldCreateOnly and the like change
   * that same object.
   */
  public SyncOutlet( SyncConfig config )
  {
    this.config = config;
  }


  public SyncOutlet( DocumentTemplate targetType, Datastore targetDatastore,
                     List<String> syncKeys,
                     SyncAction onNotFound, SyncAction onFound, SyncAction onFoundMany,
                     Map<String, Value> defaultValues, Condition deleteCondition, String deleteArchive )
  {
    this( targetType, targetDatastore, syncKeys, onNotFound, onFound, onFoundMany, defaultValues, deleteCondition,
          deleteArchive, null );
  }


  public SyncOutlet( DocumentTemplate targetType, Datastore targetDatastore,
                     List<String> syncKeys,
                     SyncAction onNotFound, SyncAction onFound, SyncAction onFoundMany,
                     Map<String, Value> defaultValues, Condition deleteCondition, String deleteArchive, OutletActors actors )
  {
    // Wraps the template's type name and the key name list so that find() and sync() resolve type
    // and keys the same way as with the other constructors.
    this( new SyncTargetType( targetType.getType() ), targetDatastore, new SyncKeys( syncKeys ),
          onNotFound, onFound, onFoundMany, defaultValues, deleteCondition, deleteArchive, actors );
  }



  @Override
  public void push( FlowItem item, FlowContext context )
  {
    Datastore targetDatastore = config.targetDatastore;
    User user = targetDatastore.getApplication().getUser();
    // The current client id is kept so the finally block can put it back after this item.
    String originalClientId = config.targetDatastore.getApplication().getClientId();
    String clientId = getClientId( item, context );

    // The user is switched to the item's client id before find(), so the query and any saves run
    // for that client.
    user.setClientId( clientId );
    changeApplication( user );


    try
    {

      FindResult findResult = find( item, context );

      // A missing key value makes find() return not ok; the item is then skipped, the error having
      // already been logged.
      if ( findResult.getOk() )
      {
        // No match runs onNotFound, typically CREATE to insert a new document.
        if ( findResult.size() == 0 )
        {
          sync( item, context, findResult, config.onNotFound, config.onNotFoundMarker, Found.NONE );
        }
        else if ( findResult.size() == 1 )
        {
          // With exactly one match the delete condition, evaluated on the item with messages
          // suppressed, wins over onFound; only a True result deletes, any other result falls
          // through to sync.
          if ( config.deleteCondition != null &&
               config.deleteCondition.evaluate( new SimpleContext( context.getApplication(), item, null),
                                                ShowMessage.If.Never ).getResult() == ConditionResult.Type.True )
          {
            delete( item, context, findResult );
          }
          else
          {
            sync( item, context, findResult, config.onFound, config.onFoundMarker, Found.ONE );
          }
        }
        else
        {
          // Two or more matches use onFoundMany, for example ERROR to log all of them.
          sync( item, context, findResult, config.onFoundMany, config.onFoundManyMarker, Found.MANY );
        }
      }
    }
    finally
    {
      // Restore the old client id to make sure the next run is OK.
      user.setClientId( originalClientId );
      // Reinstalls the user so the restored client id takes effect even when find or sync throws.
      changeApplication( user );
    }

  }



  /**
   * Puts the user back on the target application; push calls it after each client id change.
   */
  private void changeApplication( User user )
  {
    config.targetDatastore.getApplication().setUser( user );
  }



  /**
   * Builds one equality condition per sync key from the item's values and collects every matching
   * document. As soon as a key value is null or missing it logs the key name and returns a not-ok
   * result with no documents, so push() does nothing for the item instead of running a query with
   * fewer conditions.
   */
  private FindResult find( DataItem item, FlowContext context )
  {
    FindResult result = new FindResult();

    // The type name is resolved per item, so different items may target different document types.
    Query query = Query.create( false, config.targetType.getType( item ) );
    query.setClientId( getClientId( item, context ) );
    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    for ( String name : config.syncKeys.getKeys( item ) )
    {
      Value value = item.get( name );
      if ( value == null || value.isNull() )
      {
        context.getLog().error( new LocalizedString(  "Flow",
                                                      "No value for key field '$0' found in item $1",
                                                      name, item.getDescription() ) );
        result.setOk( false );
        return result;
      }
      query.add( Query.exp( name, "=", value ) );
    }

    
    // Every match is copied into the result, so size() gives the full count push uses to choose
    // between none, one and many.
    CollectionDocument documents = config.targetDatastore.query( query );
    for ( int i = 0; i < documents.getDocumentCount(); i++ )
    {
      result.add( documents.getDocument( i ) );
    }

    return result;
  }



  /**
   * Resolution order is the item's client id, then the flow application's client id, then "0"; an
   * item without a client id in an application without one therefore syncs as client "0".
   */
  private String getClientId( DataItem item, FlowContext context )
  {
    String clientId = item.getClientId();
    if ( clientId == null )
    {
      clientId = context.getApplication().getClientId();
    }
    if ( clientId == null )
    {
      clientId = "0";
    }
    return clientId;
  }



  /**
   * Runs the configured action for one find outcome. Messages go to a memory log first, so an item
   * that produced none, for example an update that changed no field and hit no error, leaves no
   * trace in the flow log; otherwise a header line naming the item and the touched documents is
   * followed by all collected messages. Exceptions from update or delete are logged per document
   * and not rethrown.
   */
  private void sync( FlowItem item, FlowContext context, FindResult findResult,
                     SyncAction action, SyncMarker marker, Found found )
  {
    MemoryLog subLog = new MemoryLog( context.getApplication() );
    // Captions of all touched documents are appended here, without separators, for the header
    // line.
    StringBuffer targetName = new StringBuffer();

    // CREATE ignores the find result and builds a new document from the target template for the
    // item's client id.
    if ( action == SyncAction.CREATE )
    {
      String targetTypeName = config.targetType.getType( item );
      DocumentTemplate targetTemplate = context.getApplication().getTemplate( config.targetDatastore, targetTypeName );
      Document document = targetTemplate.createNew( context.getApplication(), config.targetDatastore, getClientId( item, context ) );
      targetName.append( document.getCaption( true ) );

      subLog.info( new LocalizedString( "Flow", "Create document $0 from item $1", "" + document, item.getDescription() ) );

      try
      {
        // isUpdate is false, so the one-time resolution skips and conflict detection in update()
        // do not apply to new documents.
        update( item, document, context, action, found, false, subLog );
      }
      catch ( Exception ex )
      {
        subLog.error( new LocalizedString( "Flow", "Error while creating document $0 from item $1", "" + document, item.getDescription() ), ex );
      }
    }

    else if ( action == SyncAction.UPDATE )
    {
      // UPDATE applies the item to each found document, so with onFoundMany set to UPDATE several
      // targets get the same values; a failure on one is logged and the rest are still processed.
      Iterator<Document> i = findResult.getDocuments().iterator();
      while ( i.hasNext() )
      {
        Document document = i.next();
        targetName.append( document.getCaption( true ) );
        try
        {
          update( item, document, context, action, found, true, subLog );
        }
        catch ( Exception ex )
        {
          subLog.error( new LocalizedString( "Flow", "Error while updating document $0 from item $1", "" + document, item.getDescription() ), ex );
        }
      }
    }

    else if ( action == SyncAction.DELETE )
    {
      Iterator<Document> i = findResult.getDocuments().iterator();
      while ( i.hasNext() )
      {
        Document document = i.next();
        targetName.append( document.getCaption( true ) );
        try
        {
          // No archive name is passed here, whereas delete() uses deleteArchive or the default
          // archive.
          document.delete( true, true, null );
          subLog.info( new LocalizedString( "Flow", "Deleted: $0", document.createDocumentLink() ) );
          // afterDelete runs once per deleted document.
          act( config.afterDelete, item, context );
        }
        catch ( Exception ex )
        {
          subLog.error( new LocalizedString( "Flow", "Cannot delete document $0 for item $1", "" + document, item.getDescription() ), ex );
        }
      }
    }

    else if ( action == SyncAction.ERROR )
    {
      // ERROR writes nothing; it lists every found document in one error line and runs afterError
      // once.
      String list = CollectionUtils.toString( findResult.getDocuments(), ", " );
      LocalizedString message = new LocalizedString( "Flow", "Found $0 documents for item $1: $2", "" + findResult.size(), item.getDescription(), list );
      subLog.error( message );
      act( config.afterError, item, context );
    }

    else if ( action == SyncAction.MARK_SOURCE )
    {
      // MARK_SOURCE sets the marker for this outcome on the source document and leaves the target
      // untouched.
      markSource( item, marker, subLog, found );
    }

    // Any other action, including null, matches no branch above, so the sub-log stays empty and
    // nothing is logged; the header links to the source document when the item came from one.
    if ( !subLog.isEmpty() )
    {
      LogMessage logMessage = new LogMessage( LogLevel.INFO, Loc.untranslated( "Sync: " + item + " with " + targetName.toString() ) );
      if ( item.getSourceItem() instanceof Document )
      {
        logMessage.setLink2( new DocumentLink( (Document) item.getSourceItem() ) );
      }
      context.getLog().log( logMessage );
      context.getLog().logAll( subLog );
    }

  }



  /**
   * Clears the one-time resolution field once it has been honoured, so the next sync goes back to
   * normal conflict handling. On export the field lives on the source document, which is saved
   * here; on import it is cleared on the target document, which update() saves right after this
   * call.
   */
  private void resetOneTimeResolution( FlowItem item, Document document, FlowContext context )
  {
    Log log = context.getLog();
    String field = config.field_oneTimeResolutionAction;
    if ( config.isExport )
    {
      Document sourceDocument = getSourceDocument( item, log );
      if ( sourceDocument == null ) return;
      sourceDocument.set( field, "" );
      try
      {
        sourceDocument.save( true );
      }
      catch ( BsmException ex )
      {
        log.error( ex.getMessageObject(), ex );
      }
    }
    else
    {
      document.set(field, "");
    }
  }



  /**
   * Writes the marker's value into the marker field of the source document and saves it, but only
   * when the value differs, so repeated runs do not resave unchanged documents. A null marker is
   * logged as an error naming the find outcome.
   */
  private void markSource( FlowItem item, SyncMarker marker, Log log, Found found )
  {
    if (marker == null)
    {
      log.error(Phrase.mustNotBeEmpty( Loc.name("SyncMarker").append(" ", Loc.name(found.name()) )));
      return;
    }
    Document sourceDocument = getSourceDocument( item, log );
    if ( sourceDocument == null ) return;

    Value oldValue = sourceDocument.get( marker.getField() );
    Value newValue = marker.getValue();
    if ( !J.equal( newValue, oldValue ) )
    {
      try
      {
        sourceDocument.set(marker.getField(), newValue);
        sourceDocument.save(true);
        log.info(Phrase.setIn(Loc.name("ConflictMarker"), sourceDocument.getDisplayName()));
        log.info(new LocalizedString("Flow", "Update field $0, $1: $2 -> $3", sourceDocument.getDisplayName(), marker.getField() + " (" + sourceDocument.getCaption(marker.getField()) + ")", oldValue, newValue));
      }
      catch ( BsmException ex )
      {
        log.error( ex.getMessageObject(), ex );
      }
    }
  }

  /**
   * Same marking as markSource but on the target document, saved at once; with MARK_TARGET
   * conflict resolution update() returns after this, so none of the item's field values are
   * applied.
   */
  private void markTarget( Document document, SyncMarker marker, Log log, Found found )
  {
    if (marker == null)
    {
      log.error(Phrase.mustNotBeEmpty( Loc.name("SyncMarker").append(" ", Loc.name(found.name()) )));
      return;
    }

    Value oldValue = new Value( document.get( marker.getField() ) );
    Value newValue = marker.getValue();
    if ( !J.equal( newValue, oldValue ) )
    {
      try
      {
        document.set(marker.getField(), newValue);
        document.save(true);
        log.info(Phrase.setIn(Loc.name("ConflictMarker"), document.getDisplayName()));
        log.info(new LocalizedString("Flow", "Update field $0, $1: $2 -> $3", document.getDisplayName(), marker.getField() + " (" + document.getCaption(marker.getField()) + ")", oldValue, newValue));
      }
      catch ( BsmException ex )
      {
        log.error( ex.getMessageObject(), ex );
      }
    }
  }



  /**
   * Deletes the found documents into the configured archive or the default one; push calls it only
   * when exactly one was found. Errors are logged without the exception and do not stop the loop,
   * and afterDelete runs after each successful deletion. Messages go straight to the flow log,
   * without the header that sync() writes.
   */
  private void delete( FlowItem item, FlowContext context, FindResult findResult )
  {
    Log log = context.getLog();
    Iterator<Document> i = findResult.getDocuments().iterator();

    while ( i.hasNext() )
    {
      Document document = i.next();
      try
      {
        document.delete( true, true, config.deleteArchive == null ? ArchiveManagerContainer.DEFAULT : config.deleteArchive );
        log.info(new LocalizedString("Flow", "Deleted: $0", document.createDocumentLink()));
        act( config.afterDelete, item, context );
      }
      catch ( Exception ex )
      {
        context.getLog().error( new LocalizedString(  "Flow",
                                                      "Error while deleting document $0 from item $1",
                                                      "" + document, item.getDescription() ) );
      }
    }

  }



  /**
   * Copies the item's values into one target document and saves it when anything changed. The
   * order is: read the one-time resolution; on updates, skip when it says the target side wins;
   * with conflict checking and no one-time resolution, detect conflicts and possibly skip or mark;
   * then merge fields, save, report validity, fetch the uid, record sync stamps and run actors.
   * Exceptions from save and load propagate to sync.
   */
  private void update( FlowItem item, Document document, FlowContext context,
                       SyncAction action, Found found, boolean isUpdate, Log log
  )
  throws DatastoreException, ApplicationException
  {
    Application application = document.getApplication();

    Conflict.OneTimeResolution oneTimeResolution = getOneTimeResolution( item, document, log );

    if ( isUpdate )
    {
      // Export with OVERWRITE_LOCAL, or import with OVERWRITE_REMOTE, means the target side wins
      // this time, so the target document is left as it is.
      if ( config.isExport && oneTimeResolution == Conflict.OneTimeResolution.OVERWRITE_LOCAL ) return;
      if ( !config.isExport && oneTimeResolution == Conflict.OneTimeResolution.OVERWRITE_REMOTE ) return;
    }

    // A one-time resolution bypasses conflict detection entirely; new documents never reach it.
    if ( config.conflictChecking && isUpdate && oneTimeResolution == Conflict.OneTimeResolution.NONE )
    {
      Conflict.Type conflict = detectConflict( item, document );
      // SOURCE_CHANGED is returned only on import, when only the local target document changed
      // since the last sync; the update is skipped to keep those edits.
      if ( conflict == Conflict.Type.SOURCE_CHANGED )
      {
        if ( !config.isExport )
        {
          log.info(new LocalizedString( "Flow",
                                        "Not updated because there are no changes in $0 (but changes exist in $1)",
                                        item.getSourceItem(), document ) );
          return;
        }
      }
      else if ( conflict == Conflict.Type.TARGET_CHANGED )
      {
        if ( config.isExport )
        {
          log.info(new LocalizedString( "Flow",
                                        "Not updated because there are no changes in $0 (but changes exist in $1)",
                                        item.getSourceItem(), document ) );
          return;
        }
      }
      else if ( conflict == Conflict.Type.BOTH_CHANGED )
      {
        // Both sides changed: a warning linking both documents is logged; MARK_SOURCE or
        // MARK_TARGET sets the conflict marker and stops, any other resolution lets the item's
        // values overwrite the target.
        LogMessage warning = new LogMessage(  LogLevel.WARNING,
                                              Loc.name( "Conflict" ).append( " ", Loc.untranslated( item + " <> " + document.getDisplayName() ) ) );
        warning.setLink1( new DocumentLink( document ) );
        if ( item.getSourceItem() instanceof Document )
        {
          warning.setLink2( new DocumentLink( (Document) item.getSourceItem() ) );
        }
        log.log( warning );

        if ( config.conflictResolution == Conflict.Resolution.MARK_SOURCE )
        {
          markSource( item, config.conflictMarker, log, found );
          return;
        }

        if ( config.conflictResolution == Conflict.Resolution.MARK_TARGET)
        {
          markTarget( document, config.conflictMarker, log, found );
          return;
        }
      }

    }


    String[] importFieldOrder = config.importFieldOrder;
    Map<String, Value> defaultValues = config.defaultValues;

    // Field order is the configured import order, trimmed, followed by the remaining document
    // fields in document order, each once; for example " b,a" on a document with fields a, b, c
    // gives b, a, c. Configured names the document lacks are still visited.
    List<String> fields = new ArrayList<String>();

    if ( J.notNull( importFieldOrder ) )
    {
      for ( String field : importFieldOrder )
      {
        fields.add( field.trim() );
      }
    }
    for ( int i = 0; i < document.size(); i++ )
    {
      String name = document.getName( i );
      if ( !fields.contains( name ) )
      {
        fields.add( name );
      }
    }

    for ( String field : fields )
    {
      // && binds tighter than ||, so notOnUpdate applies only to UPDATE and notOnCreate only to
      // CREATE.
      if (action == SyncAction.UPDATE && config.notOnUpdate.contains(field) ||
          action == SyncAction.CREATE && config.notOnCreate.contains(field))
      {
        continue;
      }

      // Absent or null item values never clear a target field; instead a default may fill a field
      // that is still empty.
      if (item.has(field) && !item.get(field).isNull())
      {
        // document state 0: new
        if ( document.getState() != Document.NEW && document.isKey( field ) )
        {
          // Key fields can only be set for new documents
        }
        else
        {
          // Reached for new documents and for non-key fields of stored ones; key fields of stored
          // documents keep their value.
          Value value = item.get( field );
          Value oldValue = new Value( document.getValue( field ) );
          // The stored value is converted to the item's type so both are compared in the same
          // type; only a difference is logged and written.
          oldValue.convertTo( value.getType() );
          if ( !value.equals( oldValue ) )
          {
            log.info( new LocalizedString( "Flow",
                  "Update field $0, $1: $2 -> $3",
                  document.getDisplayName(),
                  field + " (" + document.getCaption( field ) + ")",
                  ( "" + oldValue ).trim(),
                  ( "" + value ).trim() ) );
            // The item value is converted to the field's type before it is stored, after the
            // trimmed old and new texts were logged.
            if ( document.getType( field ) != value.getType() )
            {
              value.convertTo( document.getType( field ) );
            }
            document.setValue(field, value);
          }
        }
      }
      else
      {
        // Defaults apply only when the item has no value and the target field is null, so they
        // never overwrite data.
        if ( defaultValues != null && defaultValues.containsKey( field ) && document.getValue(field).isNull() )
        {
          Value value = defaultValues.get( field );
          document.setValue(field, value);
        }
      }
    }

    // document state 0: new, 2: modified
    if ( document.getState() == Document.NEW
           || document.getState() == Document.CHANGED
           || ( isUpdate && oneTimeResolution != Conflict.OneTimeResolution.NONE ) )
    {
      // Captured before the save so later steps know whether this was a creation. A one-time
      // resolution forces this save even without field changes, so the cleared resolution field is
      // stored.
      boolean insert = ( document.getState() == Document.NEW );

      // On import with conflict checking the target records the item's remote modification stamp,
      // the sync time and an empty conflict marker, so detectConflict sees no change next run
      // unless a side is modified later.
      if ( config.conflictChecking && !config.isExport )
      {
        document.set( config.field_lastModifiedRemote, item.get( config.externalField_lastModifiedRemote ) );
        document.set( config.field_lastSync, application.now() );
        if ( config.conflictMarker != null ) document.set( config.conflictMarker.getField(), "" );
      }

      if ( isUpdate && oneTimeResolution != Conflict.OneTimeResolution.NONE )
      {
        // Must run before the save below, because on import it clears the field on this very
        // document.
        resetOneTimeResolution( item, document, context );
      }

      // The result of save(false) decides which actor runs; a validity object after the save sets
      // the flow state to failure and its messages are logged, with the target template's captions
      // when that template is found.
      boolean success = document.save( false );

      DocumentValidity validity = document.getValidity();
      if ( validity != null )
      {
        context.setState( FlowState.FAILURE );
        context.getState().setValidity( validity );
        DocumentTemplate targetTemplate = context.getApplication().getTemplate( config.targetDatastore, config.targetType.getType( item ) );
        Log validityLog = null;
        if ( targetTemplate != null )
        {
          validityLog = validity.createLog( targetTemplate, context.getTranslator() );
        }
        else
        {
          validityLog = validity.createLog( application );
        }
        log.logAll( validityLog );
      }

      // For inserts the uid is fetched right after the save; for updates it is fetched after
      // afterUpdate runs.
      if ( success && insert && config.uidFetchAfterSave )
      {
        fetchUid( log, document, item, context );
      }

      // On export the saved target is reloaded with access control off to read its stored
      // modification stamp; if loading fails the in-memory document is used. The source then
      // stores that stamp, the sync time and a cleared marker.
      if ( config.conflictChecking && config.isExport )
      {
        try
        {
          DocumentLink link = new DocumentLink( document );
          link.setAccessControl( false );
          link.setDocument( null );
          document = document.getDatastore().load( document.getClientId(), link ).getDocument();
        }
        catch ( DatastoreException ignore ) { }
        catch (AccessException ignore) {}

        Document sourceDocument = getSourceDocument( item, log );
        if ( sourceDocument != null )
        {
          sourceDocument.set( config.field_lastModifiedRemote, document.get( config.externalField_lastModifiedRemote ) );
          sourceDocument.set( config.field_lastSync, application.now() );
          if ( config.conflictMarker != null ) sourceDocument.set( config.conflictMarker.getField(), "" );

          try
          {
            sourceDocument.save( true );
          }
          catch ( BsmException ex )
          {
            log.error( ex.getMessageObject(), ex );
          }
        }
      }

      // After a save exactly one of afterInsert, afterUpdate or afterError runs.
      if ( success && insert ) act( config.afterInsert, item, context );
      if ( success && !insert )
      {
        act( config.afterUpdate, item, context );
        if ( config.uidFetchAfterSave )
        {
          fetchUid( log, document, item, context );
        }
      }
      if ( !success ) act( config.afterError, item, context );

    }
    else
    {
      // No change in old document
      act( config.onNoChanges, item, context );
    }
  }



  /**
   * Returns NONE unless conflict checking is on and the resolution field holds a value; that value
   * is read from the item on export and from the target document on import and mapped by enum
   * constant name. A missing field name is logged and gives NONE. A value matching no constant
   * makes valueOf throw, which sync logs for the document.
   */
  private Conflict.OneTimeResolution getOneTimeResolution( FlowItem item, Document document, Log log )
  {
    Conflict.OneTimeResolution oneTimeResolution = Conflict.OneTimeResolution.NONE;

    if ( config.conflictChecking )
    {
      String field = config.field_oneTimeResolutionAction;
      if ( J.isNull( field ) )
      {
        log.error( Phrase.mustNotBeEmpty( Loc.name( "OneTimeResolutionAction" ) ) );
        return Conflict.OneTimeResolution.NONE;
      }

      String value = null;
      if ( config.isExport )
      {
        value = item.get( field ).stringValue();
      }
      else
      {
        value = document.get( field ).stringValue();

      }

      if ( J.notNull( value ) )
      {
        oneTimeResolution = Conflict.OneTimeResolution.valueOf( value );
      }
    }

    return oneTimeResolution;
  }



  /**
   * On export the item is the local side and the document the remote side; on import it is the
   * reverse. Local counts as modified when no last-sync time exists or local modification is later
   * than it; remote counts as modified when no remote stamp is stored or the external stamp is
   * later. Example: import with last sync 10:00, local modification 11:00 and stored and external
   * remote stamps both 09:00 gives only a local change, so SOURCE_CHANGED.
   */
  private Conflict.Type detectConflict( FlowItem item, Document document )
  {
    DateTime lastSync = null;
    DateTime lastModifiedLocal = null;
    DateTime lastModifiedRemote = null;
    DateTime externalLastModifiedRemote = null;

    if ( config.isExport )
    {
      lastSync = item.get( config.field_lastSync ).dateTimeValue();
      lastModifiedLocal = item.get( config.field_lastModifiedLocal ).dateTimeValue();
      lastModifiedRemote = item.get( config.field_lastModifiedRemote ).dateTimeValue();
      externalLastModifiedRemote = document.get( config.externalField_lastModifiedRemote ).dateTimeValue();
    }
    else
    {
      lastSync = document.get( config.field_lastSync ).dateTimeValue();
      lastModifiedLocal = document.get( config.field_lastModifiedLocal ).dateTimeValue();
      lastModifiedRemote = document.get( config.field_lastModifiedRemote ).dateTimeValue();
      externalLastModifiedRemote = item.get( config.externalField_lastModifiedRemote ).dateTimeValue();
    }

    boolean localModified = false;
    if ( J.isNull( lastSync ) )
    {
      localModified = true;
    }
    else if ( !J.isNull( lastModifiedLocal ) && ( lastModifiedLocal.compareTo( lastSync ) > 0 ) )
    {
      localModified = true;
    }

    boolean remoteModified = false;
    if ( J.isNull( lastModifiedRemote ) )
    {
      remoteModified = true;
    }
    else if ( !J.isNull( externalLastModifiedRemote ) && externalLastModifiedRemote.compare( lastModifiedRemote ) > 0 )
    {
      remoteModified = true;
    }

    // A one-sided change is reported only for the side that would be overwritten, local on import
    // and remote on export; a change only on the other side gives NONE so the update proceeds.
    if ( localModified && remoteModified )
    {
      return Conflict.Type.BOTH_CHANGED;
    }
    else if ( localModified && !config.isExport )
    {
      return Conflict.Type.SOURCE_CHANGED;
    }
    else if ( remoteModified && config.isExport )
    {
      return Conflict.Type.TARGET_CHANGED;
    }
    else
    {
      return Conflict.Type.NONE;
    }
  }



  /**
   * A null actor is skipped, which makes every callback optional.
   */
  private void act( Actor actor, FlowItem item, FlowContext context )
  {
    if ( actor != null )
    {
      actor.act( item, context );
    }
  }



  /**
   * Copies the target's uid field into the source document and saves it when the values differ, so
   * the source keeps the id assigned by the target. Both field names must be configured; a missing
   * name or a missing or non-document source is logged and the copy is skipped, and save failures
   * are logged, not rethrown.
   */
  private void fetchUid( Log log, Document targetDocument, FlowItem item, FlowContext context )
  {
    Document sourceDocument = getSourceDocument( item, log );
    if ( sourceDocument == null ) return;

    if ( J.isEmpty( config.uidFieldSource ) )
    {
      log.error( Phrase.mustNotBeEmpty( "idFieldSource" ));
      return;
    }

    if ( J.isEmpty( config.uidFieldTarget ) )
    {
      log.error( Phrase.mustNotBeEmpty( "idFieldTarget" ));
      return;
    }

    Value uid = targetDocument.get( config.uidFieldTarget );
    Value oldUid = sourceDocument.get( config.uidFieldSource );

    if ( !J.equal( uid, oldUid ) )
    {
      sourceDocument.set( config.uidFieldSource, uid );
      try
      {
        sourceDocument.save(false);
        log.info( new LocalizedString( "Flow",
               "Update field $0, $1: $2 -> $3",
               sourceDocument.getDisplayName(),
               config.uidFieldSource + " (" + sourceDocument.getCaption( config.uidFieldSource ) + ")",
               oldUid,
               uid ) );
      }
      catch ( DatastoreException ex ) { log.error( ex.getMessageObject(), ex ); }
      catch ( ApplicationException ex ) { log.error( ex.getMessageObject() ); }
    }
  }



  /**
   * Returns the item's source document, or null after logging when there is none or it is not a
   * Document. A source still in NEW state is replaced by its stored version loaded through its
   * link, so later sets and saves act on the persisted document; a failed load returns null.
   */
  private Document getSourceDocument( FlowItem item, Log log )
  {
    DataItem sourceItem = item.getSourceItem();
    if ( sourceItem == null )
    {
      log.error( Phrase.notFound( "source item of " + item ) );
      return null;
    }
    if ( !( sourceItem instanceof Document ) )
    {
      log.error( Phrase.wrong( Loc.untranslated( "Type" ), Loc.untranslated( "Document" ), Loc.untranslated( sourceItem.getClass().getSimpleName() ) ) );
      return null;
    }
    Document sourceDocument = (Document) sourceItem;
    if ( sourceDocument.getState() == Document.NEW )
    {
      // The sourceDocument instance in the item is still the "new" version, that means
      // we have to fetch the "stored" version from the database

      Application application = sourceDocument.getApplication();
      try
      {
        sourceDocument = application.load( new DocumentLink( sourceDocument ) );
      }
      catch ( DataNotFoundException ex )
      {
        log.error(ex.getMessageObject(), ex);
        return null;
      }
    }
    return sourceDocument;
  }



  /**
   * Outcome of find(): the matched documents in query order plus an ok flag that stays true unless
   * a key value was missing. getDocuments returns the list itself, not a copy.
   */
  private class FindResult
  {
    private List<Document> documents = new ArrayList<Document>();


    public int size()
    {
      return documents.size();
    }


    public void add( Document document )
    {
      documents.add( document );
    }


    public List<Document> getDocuments()
    {
      return documents;
    }


    private boolean ok = true;

    public boolean getOk()
    {
      return ok;
    }

    public void setOk( boolean ok )
    {
      this.ok = ok;
    }

  }


  /**
   * Exposes the condition push uses to choose deletion over onFound.
   */
  public Condition getDeleteCondition()
  {
    return config.deleteCondition;
  }


  /**
   * By default, all fields are imported both on insert and update.
   * However, for some fields we may want an "insert only" behaviour,
   * that is, their value is only imported for a new object to be created,
   * but not touched on subsequent updates.
   *
   * Call fieldCreateOnly() for all those fields.
   *
   * @param fieldName field to skip on updates
   */
  public void fieldCreateOnly( String fieldName )
  {
    config.notOnUpdate.add( fieldName );
  }



  /**
   * By default, all fields are imported both on insert and update.
   * However, for some fields we may want an "update only" behaviour,
   * that is, their value is only imported when the object is updated,
   * but not on creation.
   *
   * Call fieldUpdateOnly() for all those fields.
   *
   * @param fieldName field to skip on creation
   */
  public void fieldUpdateOnly( String fieldName )
  {
    config.notOnCreate.add( fieldName );
  }


  /**
   * Splits on commas without trimming; update() trims each name when it builds the field order, so
   * "a, b" works.
   */
  public void setImportFieldOrder( String fields )
  {
    config.importFieldOrder = fields.split( "," );
  }


  /**
   * Used as given; update() applies it only when J.notNull accepts it and trims each entry.
   */
  public void setImportFieldOrder( String[] importFieldOrder )
  {
    config.importFieldOrder = importFieldOrder;
  }


}
