package com.cyteto.v20.archive.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Archived copy of a deleted document. The fields Attic_Deleted, Attic_Millis,
 * Attic_SubTransaction and Attic_User identify the batch it was deleted in, and Attic_Order gives
 * its position within that batch.
 */
public class ArchiveDocument extends Document {

  private static final long serialVersionUID = 1L;

  /**
   * Builds the archive entry from the "AtticDocument" template of the archive datastore. Each
   * field of the original is then appended as a disabled copy, with links between documents of the
   * same transaction turned into non-standard links.
   */
  public ArchiveDocument( ArchiveManager attic, Document original,
      Datastore archiveDatastore ) {

    super( original.getApplication() );

    ArchiveTransaction at = ArchiveTransaction.getInstance(this.application);
    // Registers the original before its links are converted, so that later documents of the same
    // transaction can resolve links that point to it.
    at.markArchived(original);
    
    Application application = original.getApplication();
    DocumentTemplate atticDocumentTemplate = Templates.getGlobalTemplate( archiveDatastore.getName(),
        "AtticDocument" );
    Document template = atticDocumentTemplate.createQuietly( Server.getServer(), archiveDatastore );
    // Copying from the template first puts the Attic_ fields at the front. The loops that start at
    // index 5 depend on this field order.
    cloneFrom( template, true, false, false );
    
    setDatastore(archiveDatastore);
    
    setClientId(original.getClientId()); // Set here, not inherited from template!

    Transaction transaction = application.currentTransaction();
    
    setValue("Attic_Deleted", new DateTime(transaction.getTimestamp()));
    // Only the millisecond part of the timestamp, 0 to 999; for example, 1234567 % 1000 gives 567.
    // Attic_Deleted together with Attic_Millis identifies the batch.
    setValue("Attic_Millis", transaction.getTimestamp() % 1000L);
    setValue("Attic_SubTransaction", transaction.getSubTransaction());
    setValue("Attic_Document", original.createNonStandardLink() );
    // Position within the transaction. Restoring sorts and queries by this value.
    setValue("Attic_Order", transaction.count());
    setValue("Attic_DocumentType", original.getType());
    if (original.getDatastore() != null)
      setValue("Attic_Datastore", original.getDatastore().getName() );
    setValue("Attic_User", original.getApplication().getUser().getId().intValue());

    for (int i = 0; i < original.size(); i++) {
      try {
        // Fields are copied as new Value objects, so changing the archive entry cannot affect the
        // original's values.
        Value valueCopy = new Value( original.getValue(i) );
        valueCopy = makeOldLinks( valueCopy, original, at );
        // A field name that is already present, such as one that also exists in the template,
        // raises DuplicateValueException. That field is logged and skipped.
        addValue(original.getName(i), valueCopy, false);
        int index = size() - 1;
        setProperty(index, "Enabled", new Value(false));
        
        // Copy the COLLECTION Property!
        if (original.getProperty(i, "Collection") != null) {
          setProperty(index, "Collection", original.getProperty(i, "Collection"));
        }
      }
      catch( DuplicateValueException ex ) {
        application.log(ex);
      }
    }
    
 // Set the access rights equal to the access rights of the original document
    setAccessRights(original.getAccessRights());
  }
  
  /**
   * Replaces standard links with non-standard links. A link to the original itself is redirected
   * to the original's own non-standard link. For a link to another document, the documents
   * archived in the same transaction are searched first, and only then the datastore. Collections
   * (type 7) are converted element by element, recursively.
   */
  private Value makeOldLinks(Value value, Document original, ArchiveTransaction at) {
    if (J.isNull(value)) {
      return value;
    }
    
    byte type = value.getType();
    if (type == Value.DOCUMENT_LINK) {
      DocumentLink nsl = value.documentLinkValue();
      if (nsl != null) {
        if (nsl.isStandardLink()) {
          DocumentLink oldDL = original.createDocumentLink();
          if (J.equal(oldDL, nsl)) {
            nsl = original.createNonStandardLink();
          }
          else {
            Document document = at.findDocument(nsl);
            if (document != null) {
              nsl = document.createNonStandardLink();
            }
            else {
              try {
                nsl = Links.getNonStandardLink(application, original.getClientId(), nsl);
              }
              catch (DataNotFoundException ex) {
                // leave the nsl as it is (links to external document, perhaps)
              }
            }
          }
          value = new Value(nsl);
        }
      }
    }
    else if (type == Value.COLLECTION) {
      ValueList oldList = new ValueList();
      for (Value dlv : J.iterable(value.collectionValue())) {
        oldList.add(makeOldLinks(dlv, original, at));
      }
      value = new Value(oldList);
    }
    
    return value;
  }

  public ArchiveDocument( Document atticDocument ) {
    super( atticDocument );
  }
  
  /**
   * Builds a new, unsaved document of the original type in the original datastore and copies into
   * it every field from index 5 on that the type still has. For SqlDatastore2, links are converted
   * back to standard links. A single link that cannot be resolved, or that is broken, becomes an
   * empty link (type 8), while broken entries in a collection are dropped.
   */
  public Document createCopy(Application application, Set<DocumentLink> relatedLinks) {
    final Datastore datastore = application.getDatastore( stringValue("Attic_Datastore") );
    String type = stringValue("Attic_DocumentType");

    BSM.deactivateTimeTracking( false );
      
    Document original = application.createDocument( datastore, type );

    final boolean isSql2 = (datastore instanceof SqlDatastore2);
    
    BSM.deactivateTimeTracking( true );
    
    original.setNotifyOn( false ); // Insert values, don't check. [must come BEFORE the next line, since that activates GroupModels!]
    original.setAccessRights( getAccessRights() );
    
    String clientId_Instance = original.getClientId();
    
    // Index 5 skips the leading Attic_ fields taken from the template.
    for( int i = 5; i < size(); i++ ) {
      String fieldName = getName(i);
      if( original.hasValue( fieldName ) ) {
        Value value = getValue(i);
        if (isSql2 && !value.isNull()) {
          byte type1 = value.getType();
          if (type1 == Value.DOCUMENT_LINK) {
            DocumentLink oldDL = value.documentLinkValue();
            try {
              value = new Value(Links.getStandardLink(application, clientId_Instance, oldDL)); 
            }
            catch (DataNotFoundException ex) {
              value = new Value(Value.DOCUMENT_LINK);
            }
            // This check runs after the conversion, so a link that could be converted is still
            // cleared if it is broken.
            if (isBroken(oldDL, relatedLinks)) {
              value = new Value(Value.DOCUMENT_LINK);
            }
          }
          else if (type1 == Value.COLLECTION) {
            ValueList valueList = new ValueList();
            for (Value v : value.collectionValue() ) {
              Value q = v;
              if (v.getType() == Value.DOCUMENT_LINK && !v.isNull()) {
                DocumentLink oldDL = v.documentLinkValue();
                try {
                  q = new Value(Links.getStandardLink(application, clientId_Instance, oldDL)); 
                }
                catch (DataNotFoundException ex) {
                  q = null; // Ignore broken links in an array
                }
                if (isBroken(oldDL, relatedLinks)) {
                  q = null;
                }
              }
              if (q != null) {
                valueList.add(q);
              }
            }
            value = new Value(valueList);
          }
        }
        original.setValue( fieldName, value );
      }
    }

    original.setNotifyOn( true );
    return original;
  }

  /**
   * Recreate in a single transaction
   * @return a collection containing the recreated documents, including the correct order.
   * In case of a problem, throw an exception: a DuplicateKeyException if the original still
   * exists, a DatastoreException in other cases.
   */
  public CollectionDocument recreateAll( Application application ) throws DatastoreException, AccessException, ApplicationException {
    // Ordering rules, in sequence: if the original of any batch member still exists, a
    // DuplicateKeyException carrying that copy is thrown before anything is saved. The user must
    // be allowed to create the type of every document to be recreated. Each document is then
    // recreated, and links between batch members are remapped to the new documents. Failures on
    // individual documents are logged and skipped.
    final CollectionDocument recreate = getRelatedDocuments(application);
    
    final Set<DocumentLink> links = getRelatedLinks(recreate);
    final CollectionDocument recreated = new CollectionDocument (application, new DateTime().toString());

    Sorting sorting = new Sorting();
    sorting.sort("Attic_Deleted", false);
    sorting.sort("Attic_Millis", false); // Add this check, too, for additional sure recreation order
    sorting.sort("Attic_SubTransaction", false); // Add this check, too, for additional sure recreation order
    sorting.sort("Attic_Order", true);
    // Sorts an empty collection. Documents added later are not re-sorted by this call.
    recreated.sort(sorting.getComparator(application));
    
    {
      // Reverse key order means the latest Attic_Order of the batch is recreated first. Two
      // documents with the same key overwrite each other in this map.
      SortedMap<ArchiveKey, ArchiveDocument> allDocuments = new TreeMap<>(Collections.<ArchiveKey>reverseOrder()); 
      for( int i = 0; i < recreate.getDocumentCount(); i++ ) {
        Document document = recreate.getDocument(i);
        ArchiveDocument atticDocument = new ArchiveDocument( document );
        ArchiveKey sortKey = new ArchiveKey( atticDocument );
        allDocuments.put(sortKey, atticDocument);
      }
      
      Set<String> creatableDocumentTypes = application.getUser().getCreatableDocuments(application.getAccessManager());
      {
        ArchiveDocument firstToBeCreated = null;
        for (ArchiveDocument atticDocument: allDocuments.values()) {
          // Every document is checked before any is recreated, so nothing is saved when even one
          // original still exists.
          if (originalExists(atticDocument, links)) {
            DuplicateKeyException ex = new DuplicateKeyException( atticDocument.createCopy( application, links ) );
            throw ex;
          }
          else if (firstToBeCreated == null) {
            firstToBeCreated = atticDocument;
          }
        }
        if (firstToBeCreated != null) {
          // Every document that would be recreated is checked against the creatable
          // document types.
          for (ArchiveDocument toBeCreated: allDocuments.values()) {
            String type = toBeCreated.stringValue("Attic_DocumentType");
            if (!creatableDocumentTypes.contains(type)) {
              // User may know the document type, since a DuplicateKeyException with a copy was thrown at the beginning.
              throw new AccessException( new LocalizedString( "History", "Insufficient rights to create documents of type '$0'", application.getCaption("Document", type) ) );
            }
          }
        }
      }
      
      Map<DocumentLink, DocumentLink> mapping = new HashMap<>();

      for (ArchiveDocument atticDocument: allDocuments.values()) {
        try {
          DocumentLink oldLink = atticDocument.documentLinkValue("Attic_Document");
          // Links must be remapped before the copy is made, so that they point to documents
          // recreated earlier in this loop.
          atticDocument.remapLinks(mapping);
          Document newDocument = atticDocument.recreateOne( application, links );
          DocumentLink newLink = new DocumentLink( newDocument );
          mapping.put(oldLink, newLink);

          recreated.addDocument(newDocument);
        }
        catch (Exception ex) {
          application.log(ex);
        }
      }
    }
    
    // Call beforeInsert on each document that has one
    {
      for (int i = 0; i < recreated.getDocumentCount(); i++) {
        Document document = recreated.getDocument(i);
        document.setChangeState(ChangeState.New); // New. Otherwise, the value setters may complain about unsaved documents that are loaded...

        // Have to set all recreated values (since at the end, they are reset, and the GroupModel will not set a value at all, if it is not added as object to the original
        StrictMap<String, Value> originalValues = new StrictHashMap<>();
        for (int j = 0; j < document.size(); j++) {
          originalValues.put( document.getName(j), new Value(document.getValue(j)) );
        }
        
        // Set the values of the document to something (different), so that the GroupModels react correctly!
        // Note after the next step, regular setValue will Null all values (e.g. in Date new Value)!, so set the real value later
        for (int j = 0; j < document.size(); j++) {
          // Each field is first set to an empty value of its own type and then back to its real
          // value, so that the GroupModels see a change and react.
          Value v = new Value (document.getValue(j)); // getValue() is needed in combination with the GroupModel, see comment above!
          try {
            document.setNotifyOn(false); // To avoid updating the list, which does not work if the datastore is SQL. Perhaps activates some actions, if on...
            document.setValue(j, Value.create( v.getType() )); // set a different value
            document.setNotifyOn(true);
          }
          catch (Exception ex) {
            System.out.println("Caught and digested (1): " + ex);
          }
          try {
            document.setValue(j, v);
          }
          catch (Exception ex) {
            System.out.println("Caught and digested (2): " + ex);
          }
        }
        
        document.setNotifyOn(false); // No update yet, since this does not work if the selected datastore is SQL. Perhaps activates some actions, if on...
        for (int j = 0; j < document.size(); j++) {
          // The saved copies restore the real values, since the setValue calls above may have
          // nulled them.
          document.setValue(j, originalValues.get(document.getName(j)) );
        }
        document.setNotifyOn(true);
        
        try {
          Value bi = document.getProperty("BeforeInsert");
          if (bi != null) {
            document.setNotifyOn(false); // No update yet, since this does not work if the selected datastore is SQL. Perhaps activates some actions, if on...
            document.setChangeState(ChangeState.NeedUpdate);
            document.setNotifyOn(true);
            // While the BeforeInsert and AfterInsert callbacks run, the document is registered as
            // restoring so that GroupModel updates are skipped. The finally block always
            // unregisters it.
            ArchiveManager.registerAsRestoring(document); // Mark this document as restoring, so that no GroupModel updates are performed in the callbacks
            application.performDocumentAction(document, bi.stringValue());
          }
        }
        catch (Exception ex) {
          System.out.println("Caught and digested (3): " + ex);
        }
        finally {
          ArchiveManager.unregisterAsRestoring(document);
        }
        
        try {
          document.setNotifyOn(false);
          document.setChangeState(ChangeState.NeedUpdate);

          BSM.deactivateTimeTracking( false );
            
          // The time tracking deactivation and notify are restored whether or not the save
          // succeeds.
          try {
            document.save(true);
          }
          finally {
            BSM.deactivateTimeTracking( true );
          
            document.setNotifyOn(true);
          }
        }
        catch (Exception ex) {
          System.out.println("Caught and digested (4): " + ex);
          recreated.removeDocument(i--);
        }
        
        try {
          Value ai = document.getProperty("AfterInsert");
          if (ai != null) {
            ArchiveManager.registerAsRestoring(document); // Mark this document as restoring, so that no GroupModel updates are performed in the callbacks
            application.performDocumentAction(document, ai.stringValue());
          }
        }
        catch (Exception ex) {
          System.out.println("Caught and digested (5): " + ex);
        }
        finally {
          ArchiveManager.unregisterAsRestoring(document);
        }
      }
      
    }
    
    final TransferUtils transferUtils = application.getComponentOfType(TransferUtils.class);
    if (transferUtils != null) {
      return transferUtils.transformTimeTrackings(recreated, true);
    }
    else {
      return recreated;
    }
  }
  
  /**
   * Replaces links to archived documents with links to their recreated documents, using the
   * mapping. Links that have no mapping entry are left unchanged.
   */
  private void remapLinks(Map<DocumentLink, DocumentLink> mapping) {
    for( int i = 5; i < size(); i++ ) {
      byte type = getType(i);
      Value value = getValue( i );
      if (!value.isNull()) {
        if (type == Value.DOCUMENT_LINK) {
          DocumentLink oldLink = documentLinkValue(i);
          DocumentLink newLink = mapping.get( oldLink );
          if (newLink != null) {
            setValue(i, newLink);
          }
        }
        else if (type == Value.COLLECTION) {
          ValueList newCollection = new ValueList();
          for (Value v: J.iterable( collectionValue(i) ) ) {
            if (v.getType() == Value.DOCUMENT_LINK) {
              DocumentLink oldLink = v.documentLinkValue();
              if (oldLink != null) {
                DocumentLink newLink = mapping.get( oldLink );
                if (newLink != null) {
                  v = new Value(newLink);
                }
              }
            }
            if (v != null) {
              newCollection.add(v);
            }
          }
          setValue(i, newCollection);
        }
      }
    }
  }
  
  /**
   * Unsaved copies of all documents of the batch, in batch order, for the user to look at or save.
   */
  public CollectionDocument createAllCopies( Application application ) {
    final CollectionDocument batch = getRelatedDocuments( application );
    final Set<DocumentLink> links = getRelatedLinks( batch );
    final CollectionDocument copies = new CollectionDocument( application, new DateTime().toString() );
    for( int i = 0; i < batch.getDocumentCount(); i++ ) {
      copies.addDocument( new ArchiveDocument( batch.getDocument( i ) ).createCopy( application, links ) );
    }
    return copies;
  }

  public CollectionDocument getRelatedDocuments(Application application) {
    final DateTime deleted = dateTimeValue("Attic_Deleted");
    final int millis = intValue("Attic_Millis");
    final int subTransaction = intValue("Attic_SubTransaction");
    final String userId = stringValue("Attic_User");
    return findBatch(getDatastore(), deleted, millis, subTransaction, userId);
  }


  /**
   * Check whether the original document does still exist
   * @param atticDocument
   * @param relatedLinks links to all related documents
   */
  public static boolean originalExists(ArchiveDocument atticDocument, Set<DocumentLink> relatedLinks) {
    // Existence is tested by loading a fresh copy from its datastore. Only DataNotFoundException
    // means the original is gone.
    Document document = atticDocument.createCopy( atticDocument.getApplication(), relatedLinks );
    try {
      document.getDatastore().load(document);
      return true;
    }
    catch( DataNotFoundException ex ) {
      return false;
    }
  }

  /**
   * Recreate in one single transaction. This requires loading all items of the batch, for correct recreation order!
   * @param application
   * @return the recreated document
   * @throws DatastoreException
   * @throws AccessException
   */
  private Document recreateOne( Application application, Set<DocumentLink> relatedLinks ) throws DatastoreException, AccessException, ApplicationException {
    Document original = createCopy(application, relatedLinks);
    
    original.setNotifyOn(false); // Insert values, don't check!
    
    // Datastore actions are turned off for this save, and errors during the save are printed and
    // passed on. Actions and notify are turned back on in any case.
    original.getDatastore().activateActions(false);
    try {
      original.save(false);
    }
    catch (Exception ex) {
      System.out.println("Caught & Digested: " + ex);
      throw new IllegalStateException(ex);
    }
    finally {
      original.getDatastore().activateActions(true);
      original.setNotifyOn(true);
    }

    return original;
  }
  
  public static CollectionDocument findBatch (Datastore atticStore, DateTime deleted, int millis, int subTransaction, String userId ) {
    Query query = new Query();
    // All four batch fields must match exactly. The results are ordered by ascending Attic_Order.
    query.add( Query.exp( "Attic_Deleted", "=", new Value( deleted ) ) ); // Need date AND user to be the same, or the date is not enough
    query.add(Query.exp("Attic_Millis", "=", new Value(millis)));
    query.add(Query.exp("Attic_SubTransaction", "=", new Value(subTransaction)));
    query.add(Query.exp("Attic_User", "=", new Value(userId))); // Add check for user as well, since with some weird sequence of millis and users, you may have used many of the same millis!
    query.ascend( "Attic_Order" );
    query.setIncludeErrorDocuments(false); // Exclude error docs, would cause problems
    return atticStore.query( query );
  }
  
  /**
   * Find links in the batch that point neither to a document of the batch nor to an existing document
   */
  public Collection<BrokenLink> getBrokenLinks() {
    List<BrokenLink> broken = new ArrayList<>();

    final CollectionDocument recreate = getRelatedDocuments(application);
    final Set<DocumentLink> links = getRelatedLinks(recreate);
    
    for (Document archiveDoc : recreate) {
      for( int i = 5; i < archiveDoc.size(); i++ ) {
        byte type = archiveDoc.getType(i);
        if (type == Value.DOCUMENT_LINK) {
          DocumentLink link = archiveDoc.documentLinkValue(i);
          if (link != null && isBroken(link, links)) {
            broken.add(new BrokenLink(archiveDoc, archiveDoc.getName(i), link) );
          }
        }
        else if (type == Value.COLLECTION) {
          for (Value v : J.iterable(archiveDoc.collectionValue(i)) ) {
            if (v.getType() == Value.DOCUMENT_LINK) {
              DocumentLink link = v.documentLinkValue();
              if (link != null && isBroken(link, links)) {
                broken.add(new BrokenLink(archiveDoc, archiveDoc.getName(i), link) );
              }
            }        
          }
        }
      }
    }

    return broken;
  }

  private Set<DocumentLink> getRelatedLinks(CollectionDocument recreate) {
    Set<DocumentLink> links = new HashSet<>();

    for (Document archiveDoc: recreate ) {
      DocumentLink relatedDocumentLink = archiveDoc.documentLinkValue("Attic_Document");
      links.add(relatedDocumentLink);
    }
    
    return links;
  }

  private boolean isBroken(DocumentLink link, Set<DocumentLink> allLinks) {
    // A link counts as broken only if it points outside the batch and the target cannot be loaded.
    if (allLinks.contains(link)) { // Links within the batch are not broken
      return false;
    }
    try {
      application.load( link );
      return false;
    }
    catch (DataNotFoundException ex) {
      return true;
    }
  }
}
