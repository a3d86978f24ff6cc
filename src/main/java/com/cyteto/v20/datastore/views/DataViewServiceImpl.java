/*
 * Maps compound document types onto source document types. Before a query runs, compound types in
 * it are replaced by their source types; afterwards, source documents of each queried compound
 * type are replaced in the result by compound documents built by that type's CompoundSpec. Load,
 * insert and update go through the same per-type CompoundSpec, which is created by the factory on
 * first use and then cached. Calculated fields are found through each field's "DataViewType"
 * property, cached per type and evaluated highest priority first. Static flags read from the
 * System/Default config document record whether the service is active or strictly disabled.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataViewServiceImpl implements DataViewService, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Keys in the System/Default config document that are read by isGloballyActive and written by
   * deactivateGlobally.
   */
  public static final String DATAVIEWSERVICE_ACTIVE = "bsm.datastore.DataViewService.active";

  public static final String DATAVIEWSERVICE_STRICTLY_DISABLED =
      "bsm.datastore.DataViewService.strictlyDisabled";

  public static boolean MIGRATION = false;

  /**
   * Static, so it is shared by all instances; null until isGloballyActive reads it or
   * deactivateGlobally sets it to false.
   */
  public static Boolean activeGlobally;

  /**
   * Null means the config document has not been read yet; isStrictlyDisabled uses that to trigger
   * the read.
   */
  private static Boolean strictlyDisabled;

  /**
   * Not serialized, unlike the two spec caches below.
   */
  private transient Application application;

  /**
   * Cache per document type. It also holds null for types the factory has no spec for, so lookups
   * use containsKey to tell a cached null from a type not yet seen.
   */
  private Map<String, CompoundSpec> compoundSpecs = new HashMap<String, CompoundSpec>();

  /**
   * Per document type, the calculated-field specs ordered highest priority first. Null is stored
   * for types that have no DataViewType field.
   */
  private Map<String, SortedMap<CompoundComparable, FieldSpec>> fieldSpecsByTemplate =
      new HashMap<String, SortedMap<CompoundComparable, FieldSpec>>();

  private CompoundSpecFactory compoundSpecFactory;

  public DataViewServiceImpl(Application application, CompoundSpecFactory compoundSpecFactory) {
    this.application = application;
    this.compoundSpecFactory = compoundSpecFactory;
  }

  @Override
  public Query beforeQuery(Query query) {
    // First pass: collect each compound type in the query together with the source type that
    // replaces it. Types without a spec are left out.
    Set allDocumentTypes = query.getAllDocumentTypes();
    Map<String, String> mappings = new HashMap<String, String>();
    Iterator iterator = allDocumentTypes.iterator();
    while (iterator.hasNext()) {
      String compoundType = (String) iterator.next();
      CompoundSpec compoundSpec = getCompoundSpec(compoundType);
      if (compoundSpec != null) {
        mappings.put(compoundType, compoundSpec.getSourceDocumentType());
      }
    }

    // If no type has a spec, the caller's query object is returned as it is.
    if (mappings.size() == 0) {
      return query;
    }

    // The replacements are applied to a new Query built from the original.
    Query modified = new Query(query);
    Iterator mappingIterator = mappings.entrySet().iterator();
    while (mappingIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) mappingIterator.next();
      modified.replaceDocumentType((String) entry.getKey(), (String) entry.getValue());
    }
    return modified;
  }

  @Override
  public CollectionDocument afterQuery(Query query, CollectionDocument result) {
    // Each queried type gets its own pass over the same result. A pass only changes the result
    // when that type has a spec.
    for (int i = 0; i < query.getTypeCount(); i++) {
      String type = query.getType(i);
      result = afterQueryImpl(type, result);
    }
    return result;
  }

  @Override
  public void load(Document document) throws DataNotFoundException {
    // Expects a type for which handles() is true; for any other type compoundSpec is null here.
    CompoundSpec compoundSpec = getCompoundSpec(document.getType());
    CollectionDocument sourceDocuments = compoundSpec.findSourceDocuments(document);
    if (sourceDocuments.getDocumentCount() == 0) {
      throw new DataNotFoundException(document);
    }

    compoundSpec.updateFromSource(document, sourceDocuments);
    // Setting the document unchanged and saved keeps the values copied from the sources from
    // counting as edits.
    document.setUnchanged();
    document.setState(Document.SAVED);
  }

  @Override
  public LoadedDocument load(DocumentLink documentLink)
      throws DataNotFoundException, AccessException {
    CompoundSpec compoundSpec = getCompoundSpec(documentLink.getType());

    // The datastore named by the link supplies both templates and runs the query that the spec
    // builds for the sources.
    Datastore datastore = application.getDatastore(documentLink.getDatastore());

    DocumentTemplate sourceTemplate =
        application.getTemplate(datastore, compoundSpec.getSourceDocumentType());
    DocumentTemplate compoundTemplate = application.getTemplate(datastore, documentLink.getType());

    Query query = compoundSpec.getSourceQuery(documentLink, sourceTemplate, compoundTemplate);
    CollectionDocument sourceDocuments = datastore.query(query);

    if (sourceDocuments.getDocumentCount() == 0) {
      throw new DataNotFoundException(documentLink);
    }

    Document compoundDocument = compoundSpec.createFromSource(sourceDocuments);
    compoundDocument.setUnchanged();
    compoundDocument.setState(Document.SAVED);

    // The compound document keeps the access control of the link it was loaded through.
    return new LoadedDocument(compoundDocument, documentLink.getAccessControl());
  }

  @Override
  public void insert(Document document) throws DuplicateKeyException, DatastoreException {
    // Only sources whose link resolves through checkDocument are updated; links that give null are
    // skipped.
    CompoundSpec compoundSpec = getCompoundSpec(document.getType());
    ValueList sources = compoundSpec.getSourceDocuments(document);
    List<Document> sourceDocuments = new ArrayList<Document>();
    for (int i = 0; i < sources.size(); i++) {
      DocumentLink sourceLink = sources.get(i).documentLinkValue();
      Document sourceDoc = sourceLink.checkDocument();
      if (sourceDoc != null) {
        sourceDocuments.add(sourceDoc);
      }
    }

    // A null changed-field set passes every field to updateSources.
    compoundSpec.updateSources(document, sourceDocuments, null);
    Iterator iterator = sourceDocuments.iterator();
    while (iterator.hasNext()) {
      Document sourceDocument = (Document) iterator.next();
      try {
        // Sources are saved one by one. If a save fails, the error is logged and the rest are not
        // saved, but sources saved before it stay saved.
        sourceDocument.save(true);
      } catch (ApplicationException ex) {
        application.log(ex);
        throw new DatastoreException(ex);
      }
    }

    // The compound itself is not stored; only its state is set.
    document.setState(Document.SAVED);
  }

  @Override
  public void update(Document document, Set<String> changedFields)
      throws DataNotFoundException, DatastoreException {
    CompoundSpec compoundSpec = getCompoundSpec(document.getType());
    ValueList sources = compoundSpec.getSourceDocuments(document);
    List<Document> sourceDocuments = new ArrayList<Document>();
    for (int i = 0; i < sources.size(); i++) {
      // A source that still throws AccessException is left out of the update.
      DocumentLink sourceLink = sources.get(i).documentLinkValue();
      // source documents are read without access control
      sourceLink.setAccessControl(false);
      try {
        sourceDocuments.add(application.getDocument(sourceLink));
      } catch (AccessException ex) {
        // ignored, access control is disabled for the source link
      }
    }

    compoundSpec.updateSources(document, sourceDocuments, changedFields);
    Datastore datastore = document.getDatastore();
    Iterator iterator = sourceDocuments.iterator();
    while (iterator.hasNext()) {
      Document sourceDocument = (Document) iterator.next();
      // With no changed-field set, the whole source is written; otherwise only its changed fields
      // are.
      datastore.update(
          sourceDocument, changedFields == null ? UpdateHints.ALL : UpdateHints.CHANGED_ONLY);
    }

    document.setChangeState(ChangeState.Saved);
  }

  @Override
  public void delete(Document document) throws DataNotFoundException, DatastoreException {
    // to be implemented
  }

  /**
   * Changes the given result in place and returns it. Types without a spec leave it as it is.
   */
  private CollectionDocument afterQueryImpl(String type, CollectionDocument result) {
    CompoundSpec compoundSpec = getCompoundSpec(type);
    if (compoundSpec != null) {
      // extract objects with the source document type
      List sourceDocs = remove(result, compoundSpec.getSourceDocumentType());

      // create document objects from source objects
      List compoundDocs = createCompounds(sourceDocs, compoundSpec);

      // add the new document objects into the result
      add(result, compoundDocs);
    }
    return result;
  }

  /**
   * Removing at i moves the next document into slot i, so i is stepped back to check that slot
   * again. Example: with [B, A, B] and type B, the first B is removed, A is kept, and the second B
   * is removed.
   */
  private List remove(CollectionDocument documents, String type) {
    List<Document> result = new ArrayList<Document>();
    for (int i = 0; i < documents.getDocumentCount(); i++) {
      Document document = documents.getDocument(i);
      if (document.getType().equals(type)) {
        documents.removeDocument(i);
        i--;
        result.add(document);
      }
    }
    return result;
  }

  /**
   * Source documents that map to the same compound link produce one compound, built from the first
   * of them. Example: if s1 and s2 both give link L, only s1 is turned into a compound.
   */
  private List createCompounds(List sourceDocs, CompoundSpec compoundSpec) {
    List<Document> result = new ArrayList<Document>();
    Set<DocumentLink> uniques = new HashSet<DocumentLink>();
    Iterator iterator = sourceDocs.iterator();
    while (iterator.hasNext()) {
      Document sourceDoc = (Document) iterator.next();
      DocumentLink compoundLink = compoundSpec.createCompoundLink(sourceDoc);
      if (!uniques.contains(compoundLink)) {
        uniques.add(compoundLink);
        Document compoundDocument = compoundSpec.createCompound(sourceDoc);
        compoundDocument.setUnchanged();
        compoundDocument.setState(Document.SAVED);
        result.add(compoundDocument);
      }
    }
    return result;
  }

  /**
   * The compounds are appended after the documents that remain in the result.
   */
  private void add(CollectionDocument documents, List added) {
    Iterator iterator = added.iterator();
    while (iterator.hasNext()) {
      documents.addDocument((Document) iterator.next());
    }
  }

  @Override
  public boolean hasCalculatedFields(Document template) {
    // A non-null map means the type has at least one DataViewType field.
    return getFieldSpecs(template) != null;
  }

  @Override
  public boolean calculateViewFields(Document document) {
    // Returns true if any spec's calculate reported a change.
    boolean calculated = false;
    SortedMap fieldSpecs = getFieldSpecs(document);
    if (fieldSpecs != null) {
      Iterator iterator = fieldSpecs.values().iterator();
      while (iterator.hasNext()) {
        FieldSpec fieldSpec = (FieldSpec) iterator.next();

        // with load status 0, skip fields that are not early loaded
        if ((document.getLoadStatus() == Document.EARLY_LOADED
                && !document.isEarlyLoad(fieldSpec.getFieldName()))
            ||
            // and fields whose source fields are not early loaded
            (document.getLoadStatus() == Document.EARLY_LOADED
                && !fieldSpec.getSourceFieldsEarlyLoad(document))) {
          continue;
        }

        // Notification is switched off while calculating and then put back to its earlier setting,
        // so an outer caller's setting is kept.
        boolean notify = document.isNotifyOn();
        document.setNotifyOn(false);
        calculated |= fieldSpec.calculate(document);
        document.setNotifyOn(notify);
      }
    }

    return calculated;
  }

  @Override
  public void clearViewFields(Document document) {
    SortedMap fieldSpecs = getFieldSpecs(document);
    if (fieldSpecs != null) {
      Iterator iterator = fieldSpecs.values().iterator();
      while (iterator.hasNext()) {
        FieldSpec fieldSpec = (FieldSpec) iterator.next();

        boolean notify = document.isNotifyOn();
        document.setNotifyOn(false);
        String fieldName = fieldSpec.getFieldName();
        // Each calculated field is reset to an empty Value of its current type.
        document.setValue(fieldName, Value.create(document.getValue(fieldName).getType()));
        document.setNotifyOn(notify);
      }
    }
  }

  /**
   * The first document seen of a type is used as the template for that type. Its field properties
   * decide the specs, and the result is cached. A ParseException from a spec constructor is logged
   * and rethrown unchecked, keeping only its message.
   */
  private SortedMap<CompoundComparable, FieldSpec> getFieldSpecs(Document document) {
    try {
      String documentType = document.getType();
      if (!fieldSpecsByTemplate.containsKey(documentType)) {
        SortedMap<CompoundComparable, FieldSpec> fieldSpecs = null;

        for (int i = 0; i < document.size(); i++) {
          String fieldName = document.getName(i);
          Value dataViewType = document.getProperty(fieldName, "DataViewType");
          if (dataViewType != null) {
            if (fieldSpecs == null) {
              // higher calculation priorities come first
              fieldSpecs = new TreeMap<CompoundComparable, FieldSpec>(Collections.reverseOrder());
            }

            FieldSpec fieldSpec = null;
            String specificationText = dataViewType.stringValue().trim();
            // The prefix is matched on trimmed text, but each constructor receives the untrimmed
            // text.
            if (specificationText.startsWith("Compound:")) {
              fieldSpec =
                  new CompoundFieldSpec(
                      dataViewType.stringValue(), document.getName(i), document, this);
            } else if (specificationText.startsWith("Sum:")) {
              fieldSpec =
                  new SumFieldSpec(dataViewType.stringValue(), document.getName(i), document, this);
            } else if (specificationText.startsWith("AllNotNull:")) {
              fieldSpec =
                  new AllNotNullFieldSpec(
                      dataViewType.stringValue(), document.getName(i), document, this);
            } else if (specificationText.startsWith("Min:")) {
              fieldSpec =
                  new MinFieldSpec(dataViewType.stringValue(), document.getName(i), document, this);
            } else if (specificationText.startsWith("Max:")) {
              fieldSpec =
                  new MaxFieldSpec(dataViewType.stringValue(), document.getName(i), document, this);
            } else if (specificationText.startsWith("DocumentLink:")) {
              fieldSpec = new DocumentLinkFieldSpec(dataViewType.stringValue(), fieldName);
            } else {
              // An unknown prefix is not caught below, and nothing is cached for the type, so the
              // scan is tried again on the next call.
              throw new UnsupportedOperationException("DataViewType: '" + specificationText + "'");
            }
            // The second key part is the number of specs already added (0, 1, 2, ...). It makes
            // each key distinct, so specs with the same priority don't replace each other in the
            // map.
            fieldSpecs.put(
                new SimpleCompoundComparable(
                    fieldSpec.getCalculationPriority(), new Double(fieldSpecs.size())),
                fieldSpec);
          }
        }
        // A null result is cached too, so a type without calculated fields is scanned only once.
        fieldSpecsByTemplate.put(documentType, fieldSpecs);
        return fieldSpecs;
      } else {
        return fieldSpecsByTemplate.get(documentType);
      }
    } catch (ParseException ex) {
      application.log(ex);
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Answers per (type, field) pair. False answers are cached as well as true ones.
   */
  private Map<SimpleCompoundKey, Boolean> calculatedFieldCache =
      new HashMap<SimpleCompoundKey, Boolean>();

  @Override
  public boolean isCalculatedField(Document document, String field) {
    SimpleCompoundKey key = new SimpleCompoundKey(document.getType(), field);
    Boolean calculated = calculatedFieldCache.get(key);
    if (calculated == null) {
      calculated = new Boolean(false);
      SortedMap fieldSpecs = getFieldSpecs(document);
      if (fieldSpecs != null) {
        Iterator iterator = fieldSpecs.values().iterator();
        while (iterator.hasNext()) {
          FieldSpec fieldSpec = (FieldSpec) iterator.next();
          if (fieldSpec.getFieldName().equals(field)) {
            calculated = new Boolean(true);
            break;
          }
        }
      }
      calculatedFieldCache.put(key, calculated);
    }

    return calculated.booleanValue();
  }

  @Override
  public boolean handles(Document document) {
    return getCompoundSpec(document.getType()) != null;
  }

  @Override
  public boolean handles(DocumentLink documentLink) {
    return getCompoundSpec(documentLink.getType()) != null;
  }

  @Override
  public CompoundSpec getCompoundSpec(String documentType) {
    // The factory is called at most once per type. A null spec is cached, so handles() keeps
    // returning false for that type.
    if (!compoundSpecs.containsKey(documentType)) {
      CompoundSpec compoundSpec = compoundSpecFactory.createCompoundSpec(documentType, this);
      compoundSpecs.put(documentType, compoundSpec);
      return compoundSpec;
    } else {
      return compoundSpecs.get(documentType);
    }
  }

  /**
   * Reads the flags still unset from the "System"/"Default" config document. Each flag
   * defaults to true or false when it is missing. Any failure is rethrown unchecked, and the flags
   * stay unset so the read is tried again next time.
   */
  public static boolean isGloballyActive() {
    if (activeGlobally == null || strictlyDisabled == null) {
      try {
        Document systemDefault = ConfigDatastore.readConfigDocument("System", "Default");
        // deactivateGlobally may have set activeGlobally already; that value stays.
        if (activeGlobally == null) {
          // A missing key counts as active; a present key gives its booleanValue.
          activeGlobally = !systemDefault.has(DATAVIEWSERVICE_ACTIVE)
              || systemDefault.get(DATAVIEWSERVICE_ACTIVE).booleanValue();
        }
        if (systemDefault.has(DATAVIEWSERVICE_STRICTLY_DISABLED)) {
          strictlyDisabled = systemDefault.get(DATAVIEWSERVICE_STRICTLY_DISABLED).booleanValue();
        } else {
          // A missing key means the service is not strictly disabled.
          strictlyDisabled = false;
        }
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return activeGlobally;
  }

  /**
   * With an application, false is written to the config document and saved before the flag is set;
   * if the save throws, the flag is not changed. With a null application, only the in-memory flag
   * is set.
   */
  public static void deactivateGlobally(Application application)
      throws DatastoreException, ApplicationException {
    if (application != null) {
      Document systemDefault =
          ConfigDatastore.getInstance(application).getConfigDocument("System", "Default");
      if (systemDefault.has(DATAVIEWSERVICE_ACTIVE)) {
        systemDefault.setValue(DATAVIEWSERVICE_ACTIVE, false);
      } else {
        systemDefault.addValue(DATAVIEWSERVICE_ACTIVE, new Value(false));
      }
      systemDefault.save(true);
    }
    activeGlobally = false;
  }

  public static boolean isStrictlyDisabled() {
    // Reading this flag loads both flags through the shared config read.
    if (strictlyDisabled == null) {
      isGloballyActive();
    }

    return strictlyDisabled;
  }

  public static boolean isPersistentWithoutDataViewService(Document document,
      int index) {
    // The property is looked up by field index. A missing property gives false.
    Value property = document.getProperty(index, "IsPersistentWithoutDataViewService");
    return property == null ? false : property.booleanValue();
  }

}
