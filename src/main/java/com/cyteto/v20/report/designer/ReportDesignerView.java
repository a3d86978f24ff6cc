/*
 * Provides the web editor for a report definition document whose "Columns" collection links to
 * column row documents, each held as a child view in the application's commit buffer. The
 * constructor works out the selectable field names from the preview data and installs the default
 * layout. Preview and duplicate gather the column documents through getColumnView and turn
 * definition plus columns into a report document with ReportDefinitionDatastore. Every save is run
 * as SaveNoReopen, after updateKeys renumbers the columns and re-keys their commit buffer entries,
 * and is followed by sending each saved column's validity to the client. The ReportDesignerAdapter
 * and FormatChangeListener methods read and write fields of the column documents.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.AbstractDocumentView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportDesigner;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDesignerView extends AbstractDocumentView  implements DefaultViewCreator, FormatChangeListener, ReportDesignerAdapter {


  /**
   * Entity name for refs of this view; each full constructor pairs it with its definition document
   * as the instance.
   */
  public static final Gui5Ref REF = new Gui5Ref("ReportDesigner");

  /**
   * Rows the report is previewed with; null for views made by createNewInstance, createView and
   * createDefaultReport, in which case preview and previewInFormat only show "No data found".
   */
  private DocumentList previewData;
  /**
   * Output format for preview, changed by previewInFormat and kept for later previews in the same
   * view.
   */
  private OutputFormat previewFormat = OutputFormat.VIEW;
  /**
   * Cached choices for the FieldName column, filled by the constructor or getAvailableFieldNames
   * and passed to Migration.moreAvailableFields when the user asks for more.
   */
  private ValueList fieldNames;

  private Collection<String> linkedFieldNames;
  private Collection<String> nonLinkedFieldNames;


  /**
   * Builds a view over a blank document with a null application, without setting a ref, action
   * listener or layout.
   */
  public ReportDesignerView() {
    super( new Document( ( Application ) null ), false, false );
  }


  /**
   * The order matters: the ref is set before anything is registered, the field names are computed
   * before the layout is installed, and OpenViews.beforeViewCreation runs before the first
   * redisplay.
   */
  public ReportDesignerView( Document definition, DocumentList previewData ) {
    super( definition, false, false );
    setRef( new Gui5Ref( REF.getEntity(), definition ) );
    this.previewData = previewData;
    setActionListener( new ActionListenerHelper( this ) );
    String formulaCaption = "(" + application.getCaption( "Report", "Formula" ) + ")";
    String periodsCaption = "(" + application.getCaption( "Report", "Periods" ) + ")";
    // getNames reads the view's own document, so only columns that are not in state New supply
    // existing names here.
    fieldNames = Migration.findAvailableFields( application, previewData, this, "ReportDesignerFieldNames", formulaCaption, periodsCaption, getNames( definition ), linkedFieldNames, nonLinkedFieldNames );
    Layout layout = LayoutUtils.getDefaultLayout( this );
    (( AbstractLayout ) layout).setFieldSetExpanded( "Figures", false );
    ViewFactory.install( layout, getDocument(), this, true );
    OpenViews.beforeViewCreation( this );
    redisplay();
  }


  @Override
  protected AbstractDocumentView createNewInstanceForReopen() {
    // A reopened view keeps both the same definition document and the same preview data.
    return new ReportDesignerView( getDocument(), previewData );
  }


  @Override
  public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
    // instance is document link

    String instanceId = ref.getInstance();

    // if document id is instance, return this
    if( J.equal( getRef().getInstance(), ref.getInstance() ) )
      return this;

    // The ref instance is parsed as a document link string; a malformed string or a missing
    // document ends with the declared exceptions, and the new view has no preview data.
    DocumentLink link = new DocumentLink( instanceId );
    Document definition = application.load( link );
    return new ReportDesignerView( definition, null );
  }


  public void preview( ActionEvent actionEvent, View source ) throws BsmException {
    // Without preview data there is nothing to render, so the user gets an error instead of a
    // preview.
    if( previewData == null )
      showError( application.getCaption( "System", "No data found" ) );
    else
      preview();
  }


  public void previewInFormat( ActionEvent actionEvent, View source ) throws BsmException {
    if( previewData == null )
      showError( application.getCaption( "System", "No data found" ) );
    else {
      // Asks for one "Format" value from the output formats collection, prefilled with the current
      // preview format.
      String message = application.getCaption( "Application", "Please select" );
      Document data = new Document( application );
      data.addValue( "Format", new Value( previewFormat.getName() ), false );
      data.setProperty( "Format", "Collection", ReportManager.getOutputFormatsCollectionName( application ) );
      // Confirming the dialog sends the action command SelectPreviewFormatOK to the listener
      // below; any other command only closes the dialog.
      data.setProperty( "Format", "OnConfirm", "actionEvent:SelectPreviewFormatOK" );
      application.show( new SimpleInputDialog( message, data, new ExtendedActionListener() {
        public void actionPerformed( ActionEvent actionEvent ) throws Exception {
          View view = ( View ) actionEvent.getSource();
          Document document = view.getDocument();
          if( actionEvent.getActionCommand().equals( "SelectPreviewFormatOK" ) ) {
            String formatName = document.stringValue( "Format" );
            try {
              // An unknown format name leaves previewFormat unchanged, and the preview still runs
              // in the previous format.
              ReportDesignerView.this.previewFormat = OutputFormat.forName( formatName );
            } catch( ClassNotFoundException e ) {
              // ignore
            }
            view.close();
            ReportDesignerView.this.preview();
          } else {
            view.close();
          }
        }
      }, "SelectPreviewFormat", "SelectPreviewFormat" ) );
    }
  }


  /**
   * Assembles the same definition plus column documents as duplicate does, converts them into a
   * ReportDefinition and renders it over previewData in previewFormat.
   */
  private void preview() throws BsmException {
    Document definition = getDocument();
    DocumentList columns = new DocumentList();
    for( Value columnLink: getDocument().collectionValue( "Columns" ) )
      columns.add( getColumnView( columnLink ).getDocument() );
    Document reportDefinitionDocument = ReportDefinitionDatastore.definition2report( definition, columns );
    ReportDefinition reportDefinition = new ReportDefinition( reportDefinitionDocument );
    Migration.preview( application, reportDefinition, previewData, this, previewFormat );
  }


  public void showAvailableReports( ActionEvent actionEvent, View source ) throws BsmException {
    // Lists every stored ReportDefinition document in the "ReportDefinitions" view.
    Query query = Query.create( "ReportDefinition" );
    application.show( application.perform( query, "ReportDefinitions" ) );
  }


  public void showParameters( ActionEvent actionEvent, View view ) {
    Migration.showParameters( application );
  }


  public void createBlock( ActionEvent actionEvent, View source ) throws BsmException {
    application.show( application.create( "Blocks", "Block" ) );
  }


  public void showBlocks( ActionEvent actionEvent, View source ) throws BsmException {
    application.show( application.perform( new Query(), "Blocks" ) );
  }


  public void createDefaultReport( ActionEvent actionEvent, View source ) throws BsmException {
    // The source dialog supplies DocumentType and Id; a null or blank DocumentType does nothing
    // and leaves the dialog open.
    Document document = source.getDocument();
    String documentType = document.stringValue( "DocumentType" );
    if( documentType != null && documentType.trim().length() > 0 ) {
      DocumentTemplate template = application.getTemplate( "Default", documentType );
      // Builds a standard report from the "Default" template of the chosen type, then converts it
      // to the old-style document and from there to definition rows.
      ReportDefinition reportDefinitionObject = new StandardReport( application, document.stringValue( "Id" ), template );
      Document oldStyleDocument = reportDefinitionObject.toDocument( application );
      // only the first line of the compound document is relevant
      Document reportDefinition = ReportDefinitionDatastore.report2definition( oldStyleDocument, ReportDefinitionDatastore.getInstance( application ) ).get( 0 );
      // The dialog is closed before the new designer, which has no preview data, is shown.
      source.close();
      application.show( new ReportDesignerView( reportDefinition, null ) );
    }
  }


  /**
   * Produces an unsaved copy of the current report, with its column rows, in a new designer view
   * that shares this view's preview data.
   */
  public void duplicate( ActionEvent actionEvent, View view ) throws BsmException {
    Document definition = getDocument();
    DocumentList columns = new DocumentList();
    for( Value columnLink: getDocument().collectionValue( "Columns" ) )
      columns.add( getColumnView( columnLink ).getDocument() );
    // The current Id is captured before conversion because the new definition's Id is emptied
    // below and later set back to this value.
    Value id = new Value( definition.getValue( "Id" ) );
    Document report = ReportDefinitionDatastore.definition2report( definition, columns );
    Document newReport = new Document( report, false, true );
    // Clearing the primary key and setting the current user as owner lets the copy be stored as a
    // separate report.
    newReport.setPrimaryKey( null );
    application.getAccessManager().setOwner( newReport, application.getUser() );
    // Name and Id are set to an empty string as a placeholder; the copy is meant to be named and
    // stored as a new report.
    newReport.setValue( "Name", new Value( Value.STRING ) );
    List<Document> newDefinitionRows = ReportDefinitionDatastore.report2definition( newReport, ReportDefinitionDatastore.getInstance( application ) );
    Document newDefinition = newDefinitionRows.get( 0 );
    // Notifications stay off while Id is emptied and the new view and its rows are set up, so
    // these steps do not fire change events.
    newDefinition.setNotifyOn( false );
    newDefinition.setValue( "Id", new Value( Value.STRING ) );

    View newView = new ReportDesignerView( newDefinition, previewData );

    // put the column rows of the copy into the commit buffer
    CommitBuffer commitBuffer = (( Gui5Application ) application).getCommitBuffer();
    // Row 0 of the converted list is the report itself; rows from index 1 on are its columns, each
    // given its own document view with the new designer as parent.
    for( int i = 1; i < newDefinitionRows.size(); i++ ) {
      Document rowDocument = newDefinitionRows.get( i );
      rowDocument.setUntouched();
      try {
        View rowView = application.createDocumentView( rowDocument );
        rowView.setParentView( newView );
        commitBuffer.put( rowView );
      } catch( Exception ex ) {
        // Checked exceptions from view creation are rethrown unchecked, leaving the copy partly
        // buffered.
        throw new RuntimeException( ex );
      }
    }

    // Restoring the Id and marking it unchanged and the document untouched makes the fresh copy
    // start without pending edits.
    newDefinition.setValue( "Id", id );
    newDefinition.getValue( "Id" ).setUnchanged();
    newDefinition.setUntouched();
    newDefinition.setNotifyOn( true );
    application.showView( newView );
  }


  public void openColumn( ActionEvent actionEvent, View view ) throws BsmException {
  }


  public void onConfirm_Period( ActionEvent actionEvent, View source ) throws BsmException {
    // Period confirmation is handled entirely by Migration on the source dialog's document.
    Migration.confirmPeriod( application, source.getDocument() );
  }


  public void more( ActionEvent actionEvent, View source, String param ) {
    // param is the link string of the column whose "More" row action was clicked.
    Document columnDoc = getColumn( new Value( param ) );
    String fieldName = columnDoc.stringValue( "FieldName" );
    // A FieldName ending in "..." marks an entry that can be expanded; for example "Customer..."
    // gives the prefix "Customer" passed to moreAvailableFields together with the cached list.
    // Other names do nothing.
    if( fieldName != null && fieldName.endsWith( "..." ) ) {
      fieldName = fieldName.substring( 0, fieldName.length() - 3 );
      Migration.moreAvailableFields( application, this, previewData, fieldName, "ReportDesignerFieldNames", fieldNames );

      // clear dropdown list: reset the values of the ListControl so that the values
      //                      are re-sent to the client with the next Redisplay.
      Gui5Application gui5Application = ( Gui5Application ) application;
      // Every child view of this designer in the commit buffer gets its FieldName dropdown
      // reloaded; a null child set or a missing entry is skipped.
      CommitBuffer buffer = gui5Application.getCommitBuffer();
      Set<Gui5Ref> columnRefs = buffer.getChildren( getRef() );
      if( columnRefs != null )
        for( Gui5Ref columnRef: columnRefs ) {
          CommitBufferEntry columnEntry = buffer.get( columnRef );
          if( columnEntry != null )
            gui5Application.reloadDropdowns( columnEntry.getView(), "FieldName" );
        }
    }
  }


  public void valueBasedFormat( ActionEvent actionEvent, View source, String param ) {
    // Opens the value-based format editor for the given column, passing this view, which
    // implements FormatChangeListener.
    Document columnDoc = getColumn( new Value( param ) );
    Migration.valueBasedFormats( application, previewData, this, new Value( columnDoc ) );
  }


  /**
   * name is a column link string; the new format goes to the document resolved by getColumn and to
   * each linked column document in the "Columns" field whose link string equals name.
   */
  public void formatChanged( String name, ValueBasedFormats formats ) {

    // save changes to the format in the column
    // and save changes to the format in the view
    Value format = new Value( formats.format() );
    Document columnDoc = getColumn( new Value( name ) );
    columnDoc.set( "ValueBasedFormat", format );
    ValueList columns = getFieldValue( "Columns" ).collectionValue();
    for( Value value: columns ) {
      if( name.equals( value.stringValue() ) ) {
        Document column = value.documentLinkValue().checkDocument();
        if( column != null )
          column.setValue( "ValueBasedFormat", format );
      }
    }

    // do the save:
    Gui5Application gui5Application = ( Gui5Application ) application;
    // The change state is captured before the save so the grid is refreshed only for a report that
    // was already persistent before it.
    ChangeState oldState = getDocument().getChangeState();
    // Goes through this class's performAction, so fixLinks renumbers and re-keys the columns
    // before the generic save.
    performAction( gui5Application, "SaveNoReopen", getRef(), null, null, gui5Application.getCurrentTransaction() );

    // change the formatting of the client grid
    if( oldState.isPersistent() ) {
      GUI5.updateGrid( gui5Application, this, "Columns", columns, columns, false );
    }
  }


  @Override
  public View createView( Application application, Document document ) {
    // GUI5 applications get this designer without preview data; other applications load the
    // "Reports"/"Report" document named by Id and open a ReportDesigner, or a message view when it
    // is missing.
    if( application instanceof Gui5Application )
      return new ReportDesignerView( document, null );
    else {
      String reportName = document.stringValue( "Id" );
      try {
        Document reportDocument = application.load( new DocumentLink( "Reports", "Report", new Value( reportName ) ) );
        ReportDesignerCollections collections = ReportDesignerCollections.getInstance();
        return new ReportDesigner( application, collections, reportDocument );
      } catch( DataNotFoundException ex ) {
        return application.createMessageView( ex, ex.getLocalizedMessage( application ) );
      }
    }
  }


  @Override
  public void tuneFieldComponent( FieldComponent fieldComponent ) {
    // Only the "Columns" list gets the custom grid setup.
    if( fieldComponent.getName().equals( "Columns" ) )
      createListConfig( fieldComponent );
  }


  private void createListConfig( FieldComponent fieldComponent ) {
    ListConfig listConfig = new ListConfig();

    // In GUI5 the number of blank new rows comes from the "NewRows" property of "Columns",
    // defaulting to 5 when it is not set.
    if( application.gui5() ) {
      Value value = getDocument().getProperty( "Columns", "NewRows" );
      int newRows = J.notNull( value ) ? value.intValue() : 5;
      listConfig.setNewRows( newRows );
    }
    listConfig.setOrderRows( true );
    // Besides row ordering, each row gets the two format actions from
    // ConditionalReportColumnActions and a "More" action whose event is handled by more().
    listConfig.addRowAction( ConditionalReportColumnActions.HAS_NO_FORMAT );
    listConfig.addRowAction( ConditionalReportColumnActions.HAS_FORMAT );
    listConfig.addRowAction( new RowAction( "More", "more_i1_16.gif", Loc.name( "More" ), "actionEvent:More" ) );

    fieldComponent.setListConfig( listConfig );

    // Each array names fields of the ReportDefinitionColumn template, shown under one caption
    // group in this order.
    String[] dataColumns = { "FieldName", "Formula", "Aggregate", "Group", "PageBreak", "Visible", "SortKey", "Asc" };
    String[] diagramColumns = { "ChartData" };
    String[] formatColumns = { "Caption", "NumberFormat", "ColumnWidth" };
    String[] figureColumns = { "PeriodicColumnMode", "Flat" };
    String[] importColumns = { "IsImported", "ImportKey", "LookupField", "ImportColumn", "Mapping", "DefaultValue", "Pattern", "AutoTranslate" };

    DocumentTemplate template = application.getTemplate( "ReportDefinitions", "ReportDefinitionColumn" );

    SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );
    createColumnConfig( columnConfig, template, dataColumns, application.getCaption( "Report", "Data" ) );
    createColumnConfig( columnConfig, template, diagramColumns, application.getCaption( "Report", "Diagram" ) );
    createColumnConfig( columnConfig, template, formatColumns, application.getCaption( "Report", "Format" ) );
    createColumnConfig( columnConfig, template, figureColumns, application.getCaption( "Report", "Figure" ) );
    // The import columns are shown only while ReportManager.BETA is set.
    if( ReportManager.BETA )
      createColumnConfig( columnConfig, template, importColumns, application.getCaption( "Report", "Import" ) );

    fieldComponent.setColumnConfig( columnConfig );
  }


  /**
   * Adds one unsorted value column per field name, with an editor chosen from the template field,
   * under the given group caption.
   */
  private void createColumnConfig( SimpleColumnConfig columnConfig, DocumentTemplate template, String[] columns, String group ) {
    for( String name: columns ) {
      DocumentField field = template.getField( name );
      ListColumn column = new ListColumn( field.getName(), field.getCaption(), SortOrder.UNSORTED, field, null, ColumnType.VALUE, null, false, EditorType.forField( field ), null );
      column.setParent( group );
      columnConfig.add( column );
    }
  }


  public ValueList getAvailableFieldNames() {
    // Falls back to computing the list when the constructor has not, passing null where the
    // constructor passes the id "ReportDesignerFieldNames".
    if( fieldNames == null ) {
      String formulaCaption = "(" + application.getCaption( "Report", "Formula" ) + ")";
      String periodsCaption = "(" + application.getCaption( "Report", "Periods" ) + ")";
      fieldNames = Migration.findAvailableFields( application, previewData, this, null, formulaCaption, periodsCaption, getNames( getDocument() ), linkedFieldNames, nonLinkedFieldNames );
    }
    return fieldNames;
  }


  /**
   * Resolves the view of a column link through the GUI5 application and makes this designer its
   * parent; a null link, or a lookup error that is shown to the user, yields null.
   */
  private Gui5EnabledView getColumnView( Value link ) {
    if( link != null ) {
      Gui5Ref columnRef = new Gui5Ref( link.documentLinkValue() );
      if( columnRef != null ) {
        try {
          Gui5EnabledView columnView = (( Gui5Application ) application).getView( columnRef, true );
          columnView.setParentView( this );
          return columnView;
        } catch( Exception ex ) {
          application.show( ex );
          return null;
        }
      }
    }
    return null;
  }


  /**
   * Prefers the document already attached to the link; otherwise looks up the view for the link
   * string and uses its document, returning null after showing the error on failure.
   */
  private Document getColumn( Value link ) {
    Document columnDoc = link.documentLinkValue().checkDocument();
    if( columnDoc == null ) {
      Gui5Ref ref = new Gui5Ref( link.stringValue() );
      try {
        Gui5EnabledView columnView = (( Gui5Application ) application).getView( ref, true );
        columnView.setParentView( this );
        columnDoc = columnView.getDocument();
      } catch( Exception ex ) {
        application.show( ex );
      }
    }
    return columnDoc;
  }


  @Override
  public List<Value> getColumns( Document document ) {
    List<Value> columns = new ArrayList<Value>();
    for( Value link: getDocument().collectionValue( "Columns" ) ) {
      Document column = link.documentLinkValue().checkDocument();
      if( column == null ) {
        try {
          column = application.getDocument( link.documentLinkValue() );
        } catch( BsmException ex ) {
          application.log( ex );
        }
      }
      if( column != null && column.getChangeState() != ChangeState.New )
        columns.add( link );
    }
    return columns;
  }


  @Override
  public List<String> getNames( Document document ) {
    List<String> names = new ArrayList<String>();
    for( Value column: getColumns( document ) ) {
      names.add( getColumn( column ).stringValue( "FieldName" ) );
    }
    return names;
  }


  @Override
  public String getName( Value column ) {
    // Unlike getColumn, these accessors use only the document attached to the link, with no lookup
    // through the commit buffer.
    Document columnDoc = column.documentLinkValue().checkDocument();
    return columnDoc.stringValue( "FieldName" );
  }


  @Override
  public void setName( Value column, String name ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    columnDoc.setValue( "FieldName", name );
  }


  @Override
  public String getValueBasedFormat( Value column ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    return columnDoc.stringValue( "ValueBasedFormat" );
  }


  @Override
  public void setValueBasedFormat( Value column, String valueBasedFormat ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    columnDoc.setValue( "ValueBasedFormat", valueBasedFormat );
  }


  @Override
  protected Document createEditRowDocument( NewDocumentLink newLink ) {
    Document column = super.createEditRowDocument( newLink );

    // assign new (unique) id immediately
    int index = getDocument().collectionValue( "Columns" ).size();
    // Provisional Id: with three existing columns and new-row index 1, the row gets Id 4;
    // updateKeys renumbers all columns on save.
    column.setValue( "Id", index + newLink.getIndex() );
    column.setValue( "ReportId", getDocument().getValue( "Id" ) );
    // Marking the prefilled row unchanged and untouched keeps an unedited blank row from counting
    // as a change.
    column.setUnchanged(); // flag as "unchanged"
    column.setUntouched(); // flag as "untouched"

    return column;
  }


  //-------------------------------------------------------------------------------------------------
  //region Save
  //-------------------------------------------------------------------------------------------------


  @Override
  public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {

    // Always perform SaveNoReopen for reports
    if( action.equals( "Save" ) )
      action = "SaveNoReopen";

    // Every save variant first fixes column Ids and links; "remove" first drops the selected
    // columns from the commit buffer.
    if( action.startsWith( "Save" ) ) {
      fixLinks();
    } else if( J.equal( "remove", action ) ) {
      updateCommitBuffer();
    }

    // The generic handling runs after these key fixes, so the save sees sequential column Ids and
    // links to this report.
    super.performAction( application, action, ref, fieldName, params, reply );

    if( action.startsWith( "Save" ) ) {
      // send validity information about the columns
      for( Value link: getColumns( getDocument() ) ) {
        Document document = getColumnView( link ).getDocument();
        DocumentValidity validity = document.getValidity();
        if( validity != null ) {
          Gui5Ref problemRef = new Gui5Ref( link.stringValue() );
          Gui5Servlet.replyWithValidity( application, problemRef, document.names(), validity, reply );
        }
      }
    }
  }


  private void fixLinks() {
    Document document = getDocument();
    CommitBuffer commitBuffer = (( Gui5Application ) application).getCommitBuffer();
    updateKeys( commitBuffer, document );
  }


  /**
   * Two passes give columns Ids 0, 1, 2, ... in display order: first the rows already linked in
   * "Columns", then the new rows, and each gets a link to this report and its Id.
   */
  private void updateKeys( CommitBuffer commitBuffer, Document document ) {

    DocumentLink reportLink = new DocumentLink( document );

    String reportId = document.stringValue( "Id" );

    ValueList newColumns = new ValueList();
    List<Gui5EnabledView> changes = new ArrayList<Gui5EnabledView>();
    int columnIndex = 0;

    // fix links of columns that are already in the commit buffer
    for( Value columnLinkValue: document.collectionValue( "Columns" ) ) {
      Gui5Ref oldRowRef = new Gui5Ref( columnLinkValue.documentLinkValue() );
      // Each linked column is expected to have a commit buffer entry.
      CommitBufferEntry entry = commitBuffer.get( oldRowRef );
      Gui5EnabledView view = entry.getView();
      Document columnDocument = view.getDocument();
      columnDocument.set( "Id", columnIndex++ ); // assign new id
      columnDocument.set( "Report", new Value( reportLink ) );
      columnDocument.set( "ReportId", new Value( reportId ) );
      DocumentLink newColumnLink = new DocumentLink( columnDocument );
      newColumns.add( newColumnLink );
      Gui5Ref newRowRef = new Gui5Ref( newColumnLink );
      view.setRef( newRowRef );
      // Old keys are all removed before any view is put back, so a row whose new ref equals
      // another row's old ref, as when old Ids [1, 0] become [0, 1], is not removed by a later
      // step of this loop.
      commitBuffer.remove( oldRowRef );
      changes.add( view );
    }

    for( Gui5EnabledView view: changes )
      commitBuffer.put( view );

    // The collection is replaced by links rebuilt from the renumbered column documents.
    document.set( "Columns", newColumns );

    // fix links of new lines
    int index = 0;
    // Numbering continues after the linked rows: with three of them (0 to 2) and two new rows,
    // these get Ids 3 and 4.
    for( Gui5EnabledView view: commitBuffer.getNewRows( getRef(), "Columns" ) ) {
      Gui5Ref oldRowRef = view.getRef();
      Document columnDocument = view.getDocument();
      // The change state is saved and restored around the set calls so that a new row keeps its
      // original state.
      ChangeState state = columnDocument.getChangeState();
      columnDocument.set( "Id", columnIndex++ ); // assign new id
      columnDocument.set( "Report", new Value( reportLink ) );
      columnDocument.set( "ReportId", new Value( reportId ) );
      columnDocument.setChangeState( state );

      // New rows are re-keyed under NewDocumentLink refs with indexes 0, 1, ... in the order
      // getNewRows returns them.
      NewDocumentLink newLink = new NewDocumentLink( "Columns", index++, getRef(), columnDocument );
      Gui5Ref newRowRef = new Gui5Ref( newLink );
      commitBuffer.changeKey( oldRowRef, newRowRef );
    }
  }


  /**
   * Drops the commit buffer entries of the selected column links; null links are skipped.
   */
  private void updateCommitBuffer() {
    CommitBuffer commitBuffer = (( Gui5Application ) application).getCommitBuffer();
    ValueList list = getDocument().collectionValue( "Columns" ).getSelected();
    for( Value value: list ) {
      DocumentLink link = value.documentLinkValue();
      if( link != null ) {
        commitBuffer.remove( new Gui5Ref( link ) );
      }
    }
  }


  //endregion
}
