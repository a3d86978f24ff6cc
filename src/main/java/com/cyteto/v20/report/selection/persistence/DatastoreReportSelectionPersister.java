/*
 * Keeps report selections as documents of type "ReportSelection" in the "Reports" datastore, while
 * the inherited name-keyed map serves lookups. Each document holds the selection name in its key
 * field Name, and entry i in the fields DocumentType_i, ReportDefinition_i and Report_i, numbered
 * from 0 without gaps. The constructor calls reload, which fills the map and computes the create
 * access rights that createDocument applies. Insert and update save to the datastore before
 * touching the map; delete clears the map first.
 */
package com.cyteto.v20.report.selection.persistence;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;
import com.cyteto.v20.report.selection.impl.SimpleReportSelection;
import com.cyteto.v20.report.selection.impl.SimpleReportSelectionEntry;

import java.text.ParseException;

/**
 * Implementation of {@link ReportSelectionPersister} based on datastore
 * operations.
 *
 */
public class DatastoreReportSelectionPersister 
        extends MemoryReportSelectionPersister {
  
  public static final String DOCUMENT_TYPE = "ReportSelection";
  
  private static final String FIELD_NAME = "Name";
  
  /**
   * The presence of DocumentType_i marks entry i as existing: both createSelection and the
   * clean-up in setValues stop at the first index whose field is missing.
   */
  private static final String FIELD_PREFIX_DOCUMENT_TYPE 
          = "DocumentType_";
  
  private static final String FIELD_PREFIX_REPORT_DEFINITION 
          = "ReportDefinition_";
  
  private static final String FIELD_PREFIX_OUTPUT_FORMAT 
          = "Report_";
  
  private Application application;
  
  /**
   * Starts null and is set by reload; createDocument dereferences it, which is why the constructor
   * runs reload before any write can happen.
   */
  private CreateAccessRights createAccessRights;
  
  public DatastoreReportSelectionPersister( Application application ) {
    super();
    this.application = application;
    reload();
  }
  
  @Override
  public synchronized void delete(ReportSelection reportSelection) 
          throws DatastoreException, ApplicationException {
    super.delete(reportSelection);
    
    // Builds a fresh document from the selection instead of loading the stored one, and marks it
    // Saved so the delete call treats it as existing data. A DatastoreException still propagates
    // after the map entry is gone.
    Document document = createDocument( reportSelection );
    document.setChangeState(ChangeState.Saved);
    try {
      document.delete( true, true, "Shredder" );
    } catch ( AccessException ex ) {
      // Ignore access errors.
    }
  }

  @Override
  public synchronized void insert(ReportSelection reportSelection) 
          throws DatastoreException, ApplicationException, AccessException {
    Document document = null;
    try {
      // Existence probe: a found document raises DuplicateKeyException, which is not caught here
      // and leaves the map untouched. Only DataNotFoundException lets the insert go on; an
      // AccessException from the lookup propagates.
      document = loadDocument( reportSelection );
      throw new DuplicateKeyException( document );
    } catch ( DataNotFoundException ex ) {
      // OK
    }
    
    document = createDocument( reportSelection );
    try {
      document.setChangeState(ChangeState.NeedInsert);
      document.save(true);
    } catch (DuplicateKeyException ex) {
      // Document already exists in the datastore, update it instead.
      document.setChangeState(ChangeState.NeedUpdate);
      document.save(true);
    }
    // Reached only after a successful save; the base class then marks the selection saved and
    // stores it under its name.
    super.insert( reportSelection );
  }

  @Override
  public synchronized void update(ReportSelection reportSelection) 
          throws DatastoreException, ApplicationException, AccessException {
    // Starts from the stored document rather than a new one; a lookup failure propagates before
    // anything is written or the map changes.
    Document document = loadDocument( reportSelection );
    
    setValues( document, reportSelection );
    
    try {
      document.setChangeState(ChangeState.NeedInsert);
      document.save(true); 
    } catch (DuplicateKeyException ex) {
      // Document already exists in the datastore, update it instead.
      document.setChangeState(ChangeState.NeedUpdate);
      document.save(true);
    }
    super.update( reportSelection );
  }
  
  private void setValues( Document document, ReportSelection reportSelection ) {
    // The name is the key field, which is what loadDocument looks documents up by.
    setValue(document, FIELD_NAME, new Value( reportSelection.getName() ), 
            true );
    
    // Indices below the current size are written; fields left over from a longer earlier version
    // are removed below, so reload does not read them back.
    for ( int i = 0; i < reportSelection.size(); ++i ) {
      ReportSelectionEntry entry = reportSelection.getSelectionEntry(i);

      setValue(document, FIELD_PREFIX_DOCUMENT_TYPE + i, 
              new Value( entry.getDocumentType() ), false );

      // Default reports are stored by the caption of their default report type, other reports by
      // name; createSelection reads either form back through the name-based
      // SimpleReportDefinitionAdapter constructor.
      if ( entry.getReportDefinition().isDefaultReport() ) {
        setValue(document, FIELD_PREFIX_REPORT_DEFINITION + i, 
              new Value( entry.getReportDefinition().getDefaultReportType()
                      .getCaption( null, true ) ), false );            
      } else {
        setValue(document, FIELD_PREFIX_REPORT_DEFINITION + i, 
              new Value( entry.getReportDefinition().getName() ), false );
      }

      setValue(document, FIELD_PREFIX_OUTPUT_FORMAT + i, 
              new Value( entry.getOutputFormat().toString() ), false );

    }
    // Example: the stored document held entries 0 to 2 and the selection now has one. This loop
    // removes the fields of indices 1 and 2, then stops at 3, where no DocumentType_3 exists.
    for ( int i = reportSelection.size(); document.hasValue( FIELD_PREFIX_DOCUMENT_TYPE + i ); ++i ) {
      document.removeValue( FIELD_PREFIX_DOCUMENT_TYPE + i );
      document.removeValue( FIELD_PREFIX_REPORT_DEFINITION + i );
      document.removeValue( FIELD_PREFIX_OUTPUT_FORMAT + i );
    }
  }
  
  private void setValue( Document document, String fieldName, Value value,
          boolean isKey ) {
    if ( document.hasValue( fieldName ) ) {
      document.setValue(fieldName, value);
    } else {
      document.addValue(fieldName, value, isKey );
    }    
  }
            
  @Override
  public void reload() {
    // Rebuilds the map from scratch, so selections held only in memory are dropped. When stored
    // documents share a name, the one read later wins.
    selections.clear();
    Query query = Query.create( true, DOCUMENT_TYPE );
    CollectionDocument documents = application.perform(query, "Reports");

    for ( int i = 0; i < documents.getDocumentCount(); ++i ) {
      Document document = documents.getDocument(i);
      ReportSelection selection = createSelection( document );
      selection.markSaved();
      add( selection );
    }
    
    // Full rights in all four positions is the default. The configured definition for Reports and
    // this document type replaces it when present. A null config or definition keeps the default,
    // and a ParseException is logged with the default still in place.
    createAccessRights = new CreateAccessRights( 
            Access.ALL_RIGHTS, 
            Access.ALL_RIGHTS,
            Access.ALL_RIGHTS, 
            Access.ALL_RIGHTS );
    try {
      AccessManagerConfig config = 
              AccessManagerConfig.getInstance(application);
      if ( config != null ) {
        String definition = 
          config.getCreateAccessRights( "Reports", DOCUMENT_TYPE );
        if ( definition != null ) {
          createAccessRights = 
          new CreateAccessRights( definition );
        }
      }
    }
    catch ( ParseException ex ) {
      application.log( ex );
    }    
  }
  
  private ReportSelection createSelection( Document document ) {
    ReportSelection selection = 
            new SimpleReportSelection( document.stringValue(FIELD_NAME) );
    
    // Reads entries 0, 1, 2 and so on until the first missing DocumentType_i, so a document
    // without DocumentType_0 yields a selection with no entries; a null or blank report name falls
    // back to the minimal report.
    for ( int i = 0; document.hasValue( FIELD_PREFIX_DOCUMENT_TYPE + i ); ++i ) {
      String documentType = document.stringValue( 
              FIELD_PREFIX_DOCUMENT_TYPE + i );

      String reportDefinitionName = 
        document.stringValue( FIELD_PREFIX_REPORT_DEFINITION + i );
      
      ReportDefinitionAdapter reportDefinition = 
              new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL );
      if ( reportDefinitionName != null 
              && reportDefinitionName.trim().length() > 0 ) {
        reportDefinition = 
          new SimpleReportDefinitionAdapter( reportDefinitionName );
      }
      
      OutputFormat outputFormat = OutputFormat.DEFAULT;
      try {
        // A name that forName cannot resolve throws ClassNotFoundException and leaves
        // OutputFormat.DEFAULT in place.
        outputFormat = OutputFormat.forName( 
                document.stringValue(FIELD_PREFIX_OUTPUT_FORMAT + i ) );
      } catch ( ClassNotFoundException ex ) {
        // Keep the default output format.
      }
      
      ReportSelectionEntry entry = 
              new SimpleReportSelectionEntry( documentType, 
                      reportDefinition, outputFormat );
      selection.addSelectionEntry( entry );
    }
    
    return selection;
  }
  
  private Document createDocument( ReportSelection reportSelection ) {
    // Creates a new document whose change state callers set before saving or deleting; its create
    // access rights come from the value computed in reload.
    Document document = new Document(application);

    document.setDatastore( application.getDatastore( "Reports" ) );
    document.setType( DOCUMENT_TYPE );
    document.setProperty( "UseAccessRights", new Value( true ) );
    document.setProperty( "CreateAccessRights", 
            new Value( createAccessRights.format() ) );
    IndividualAccessRights individualAccessRights = 
    AccessManager.createDefaultRights(document);
    document.setAccessRights( individualAccessRights );
    
    setValues(document, reportSelection);
    
    return document;
  }
  
  @Override
  public void editProperties(Application application, 
          ReportSelection reportSelection)
          throws ApplicationException, DatastoreException,
          DataNotFoundException, AccessException {
    
    Document document = loadDocument( reportSelection );
    // The properties view opens only for users holding full rights on the document; any lower
    // level shows an error in the current view instead.
    if ( document.getAccess() < Access.ALL_RIGHTS ) {
      application.getCurrentView().showError(new LocalizedString(
              "Error", "Only users with full access rights to document may perform this action" 
      ));
    } else {
      application.show( new DocumentProperties( application, document, true )
              .getView() );
    }
  }
  
  private Document loadDocument( ReportSelection reportSelection ) 
          throws DataNotFoundException, AccessException {
    // The link addresses the Reports datastore and this document type, keyed by the selection
    // name; insert relies on the DataNotFoundException raised when nothing is stored under that
    // name.
    DocumentLink link = new DocumentLink( "Reports", 
            DOCUMENT_TYPE, new Value( reportSelection.getName() ) );
    return application.getDocument( application.getClientId(), 
            link, false );
  }

}
