/*
 * Builds a work queue screen: a list of documents of the top level's type, produced by a chosen
 * query, plus one bordered pane per configured level showing the selected document and the
 * documents linked beneath it. The constructor fills the "Queries" choice and runs performQuery.
 * performQuery resolves the name to a finder, runs it or asks for parameters (answered in
 * userParameters), and hands the result to updateList. updateList calls select for level 0. select
 * loads a document and show installs its layout, then descends level by level through each level's
 * list field. Navigation handlers pass through checkSaved, which can defer the action behind a
 * yes/no dialog, and datastore events rerun the query when the shown top-level document changes.
 */
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.QueryParameterDialog;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.rav.RavBasedView;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Work queue view. Provides queries with a result list and one pane per configured level
 * showing the selected entries.
 */
public class WorkQueueView extends RavBasedView implements DatastoreListener {

  /**
   * Level 0 sets the main document type; getLevelCount sizes the panes and label loops.
   */
  private WorkQueueConfig config;
  private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
  /**
   * Holds the list entry last opened; listSelect selects its value at level 0.
   */
  private CurrentlyOpenedEntry currentlyOpenedEntry;
  /**
   * One pane per level, indexed by level; pane 0 shows the document picked in the list, and each
   * deeper pane shows what the level above links to.
   */
  private BorderView[] views;
  private IdqlQueryManager idqlQueryManager;
  /**
   * Taken from level 0 in the constructor; it filters the query names, restricts the list, is the
   * equality key, and checkForReload compares datastore events against it.
   */
  private String mainDocumentType;

  /**
   * No preset query, so the configured default query (if any) is preselected.
   */
  public WorkQueueView( Application application, WorkQueueConfig config ) {
    this( application, config, null );
  }

  /**
   * Constructor.
   *
   * @param application Application
   * @param config Configuration of the workqueue
   */
  public WorkQueueView( Application application, WorkQueueConfig config, String presetQueryName ) {
    super( application );
    this.config = config;
    setRef( new Gui5Ref( "WorkQueueView" ) );
    runRav();
    Document document = getDocument();
    document.setType( "WorkQueueView" );
    setActionListener( actionHelper );
    currentlyOpenedEntry = application.getComponentOfType( CurrentlyOpenedEntry.class );
    if ( config.getDisplayName() != null ) {
      setCaption( config.getDisplayName().toString( application ) );
    }
    // Requires at least one configured level.
    WorkQueueLevel topLevel = config.get( 0 );
    mainDocumentType = topLevel.getDocumentType();
    idqlQueryManager = application.getComponentOfType( IdqlQueryManager.class );
    ValueList queries = new ValueList();
    // Put query list as collection so the Queries field can use it
    String collectionName = "WorkQueueView_" + mainDocumentType;
    application.getCollectionManager().put( collectionName, queries );
    // IDQL queries go in first without duplicate checks; later sources use DISCARD_DUPLICATE, so a
    // name already listed is not added twice.
    for ( String queryName :
        idqlQueryManager.getNames( true, mainDocumentType, true, false ) ) {
      queries.add( queryName );
    }
    QueryManager queryManager = application.getQueryManager();
    Map<String, String> defaultInputs = application.createQueryDefaultInputs();
    for ( String queryName :
        queryManager.getNames( application.getClientId(), mainDocumentType, true, defaultInputs ) ) {
      queries.add( Value.create( queryName ), ValueList.DISCARD_DUPLICATE );
    }
    // "All" has no stored query behind it; performQuery builds it on demand for the main document
    // type.
    queries.add( "All" );
    if ( config.getDefaultQuery() != null ) {
      queries.add( new Value( config.getDefaultQuery().getName() ), ValueList.DISCARD_DUPLICATE );
    }
    // OnConfirm routes a choice in this field to performQuery( ActionEvent, View ).
    document.addValue( "Queries", "" );
    document.setProperty( "Queries", "OnConfirm", "actionEvent:PerformQuery" );
    document.setProperty( "Queries", "CaptionsCategory", "Query" );
    document.setProperty( "Queries", "AutoTranslate", true );
    document.setProperty( "Queries", "Collection", collectionName );

    // updateList, select, previous and next all address the result list by this name.
    String fieldName = "ListField0";
    document.addValue( fieldName, new Value( Value.COLLECTION ) );
    configureList( fieldName );

    // Each pane is a subview named DocumentTable plus its level; show also expects labels
    // DocumentLabel<i> and buttons Open<i> for every level.
    views = new BorderView[ config.getLevelCount() ];
    for ( int i = 0; i < config.getLevelCount(); i ++ ) {
      views[ i ] = new BorderView( application );
      views[ i ].setTransient( true );
      addSubView(
          new Geometry(),
          views[ i ],
          "DocumentTable" + i,
          null
      );
    }

    document.setProperty( "Action_001__Previous", "actionEvent:Previous_Check" );
    document.setProperty( "Action_002__Next", "actionEvent:Next_Check" );
    document.setProperty( "Action_003__Reload", "actionEvent:Reload_Check" );
    document.setProperty( "IconOnly_Previous", "famfamfam/resultset_previous.png" );
    document.setProperty( "IconOnly_Next", "famfamfam/resultset_next.png" );
    document.setProperty( "IconOnly_Reload", "reload" );
    document.setProperty( "ShowCaptionInBar_Previous", true );
    document.setProperty( "ShowCaptionInBar_Next", true );
    // Registered for the view's lifetime; finalize removes it again.
    DatastoreEventManager.getInstance( application ).addListener( this );

    // A preset name (passed by reload) wins over the configured default; performQuery then runs
    // whatever is selected.
    if ( presetQueryName != null ) {
      document.setValue( "Queries", presetQueryName );
    } else {
      if ( config.getDefaultQuery() != null ) {
        document.setValue( "Queries", config.getDefaultQuery().getName() );
      }
    }
    performQuery();
  }

  /**
   * Configures the result list: allowed type, columns, open action, toolbar buttons and scrolling.
   */
  private void configureList( String fieldName ) {
    document.setProperty( fieldName, "AllowedDocumentType", mainDocumentType );
    document.setProperty( fieldName, "ShowListTag", true );
    String columnConfig = config.getColumnConfig();
    if ( columnConfig != null ) {
      document.setProperty( fieldName, "ColumnConfig", columnConfig );
    }
    document.setProperty( fieldName, "OpenAction", "actionEvent:ListSelect_Check" );
    document.setProperty( fieldName, "UseAjaxToOpen", false );
    document.setProperty( fieldName, "SlimDisplay", true );
    // The New button appears only when the user may create documents of the main type.
    if ( application
        .getUser()
        .getCreatableDocuments( application.getAccessManager() )
        .contains( mainDocumentType ) ) {
      document.setProperty( fieldName, "ShowNew", true );
      document.setProperty( fieldName, "NewAction", "actionEvent:Create" );
    } else {
      document.setProperty( fieldName, "ShowNew", false );
    }
    document.setProperty( fieldName, "ShowFind", false );
    document.setProperty( fieldName, "ShowCut", false );
    document.setProperty( fieldName, "ShowCopy", false );
    document.setProperty( fieldName, "ShowPaste", false );
    document.setProperty( fieldName, "ShowRemove", false );
    document.setProperty( fieldName, "ShowInvert", false );
    // Scrolls ten rows per level, e.g. 30 for three levels.
    document.setProperty( fieldName, "ScrollAmount", 10 * config.getLevelCount() );
    document.setProperty( fieldName, "ScrollIncrease", 100 );
  }

  /**
   * Needs at least two levels, since the parent is the document in pane 1. The new document is
   * created through level 0's list field and, if creation returns one, selected at level 0.
   */
  public void create( ActionEvent actionEvent, View view ) {
    Document parentDocument = views[ 1 ].getDocument();
    WorkQueueLevel level = config.get( 0 );
    Document newDocument = parentDocument.createNew(
        level.getListField()
    );
    if ( newDocument != null ) {
      select( 0, new Value( new DocumentLink( newDocument ) ) );
    }
  }

  /**
   * levelIndexName is parsed to a pane index, e.g. "2" opens the document in pane 2 on its own;
   * show failures are logged, not raised.
   */
  public void open(
      ActionEvent actionEvent,
      View view,
      String levelIndexName ) {
    int levelIndex = Value.toInt( levelIndexName );
    Document levelDocument = views[ levelIndex ].getDocument();
    if ( levelDocument != null ) {
      try {
        application.show( levelDocument );
      } catch ( ApplicationException ex ) {
        application.log( ex );
      }
    }
  }

  /**
   * With unsaved changes, "yes" discards them by selecting the opened entry, "no" closes the
   * dialog, and any other value leaves the confirmation from checkSaved on screen.
   */
  public void listSelect(
      ActionEvent actionEvent,
      View view,
      String yesNo ) {
    boolean restoreSelection = false;
    if ( ! checkSaved( "ListSelect" ) ) {
      if ( StringUtils.equal( "yes", yesNo, true, true, true ) ) {
        select( 0, currentlyOpenedEntry.getCurrentlyOpenedValue() );
      } else if ( StringUtils.equal( "no", yesNo, true, true, true ) ) {
        removeDialog();
        restoreSelection = true;
      } else {
        restoreSelection = true;
      }
    } else {
      select( 0, currentlyOpenedEntry.getCurrentlyOpenedValue() );
    }
  }

  public void performQuery( ActionEvent actionEvent, View view ) {
    performQuery();
  }

  /**
   * Lookup order: IDQL queries, the client's stored queries, the configured default by name, then
   * "All". An unknown name yields an empty list and a blank label.
   */
  private void performQuery() {
    String queryName = document.stringValue( "Queries" );
    if ( queryName != null ) {
      try {
        DocumentFinder query = idqlQueryManager.get( queryName );
        if ( query == null ) {
          query = application.getQueryManager().getQuery( application.getClientId(), queryName );
        }
        if (
            query == null &&
            config.getDefaultQuery() != null &&
            StringUtils.equal( config.getDefaultQuery().getName(), queryName, true, true, true )
        ) {
          query = config.getDefaultQuery();
        }
        if (
            query == null &&
            StringUtils.equal( "All", queryName, true, true, true )
        ) {
          query = Query.create( true, mainDocumentType );
          query.setName( "All" );
        }
        if ( query == null ) {
          updateList( query, new ValueList() );
        } else {
          // Default inputs are substituted first, so only inputs they do not cover count as user
          // parameters.
          Map<String, String> defaultInputs = application.createQueryDefaultInputs();
          query.replaceDefaultParameters( defaultInputs );
          boolean hasParameters = query.hasUserInputs2( defaultInputs );
          if ( hasParameters ) {
            // The dialog's answer comes back through actionHelper to userParameters, which runs
            // the query and updates the list.
            QueryParameterDialog dialog = new QueryParameterDialog(
                application,
                query,
                hasParameters,
                false,
                actionHelper,
                "UserParameters_",
                null
            );
            application.show( dialog );
          } else {
            ValueList listDocuments = application
                .perform( query )
                .getCollection();
            updateList( query, listDocuments );
          }
        }
      } catch ( ParseException ex ) {
        application.show( ex );
      }
    }
  }

  /**
   * Sets the caption to the query caption plus the result count, e.g. 12 hits give "<caption>
   * (12)". The result then replaces the list.
   */
  private void updateList( DocumentFinder query, ValueList listDocuments ) {
    LabelComponent listLabel = (LabelComponent) getFromTab(
        null,
        "ListLabel0"
    );
    if ( query == null ) {
      listLabel.setCaption( "" );
    } else {
      listLabel.setCaption(
          application.getCaption( "Query", query.getName() ) +
          " (" + listDocuments.size() + ")"
      );
    }
    document.setValue( "ListField0", listDocuments );
    Value selectedDocument = new Value( Value.DOCUMENT_LINK );
    ValueList documents = document.collectionValue( "ListField0" );
    // A prior selection carries over only when exactly one entry is selected; otherwise the empty
    // link value makes select clear every pane.
    if ( documents.size() > 0 ) {
      if ( documents.getSelected().size() == 1 ) {
        selectedDocument = documents.getSelected().get( 0 );
      }
    }
    select( 0, selectedDocument );
  }

  /**
   * Returns true when nothing is unsaved. Otherwise it shows a yes/no dialog whose action name is
   * built from the action and returns false, so the caller must wait for the answer.
   */
  private boolean checkSaved( String action ) {
    boolean saved = true;
    for ( int i = 0; i < config.getLevelCount(); i ++ ) {
      Document levelDocument = views[ i ].getDocument();
      // Only documents attached to a datastore count; the blank placeholders that show puts in
      // cleared panes have none and are ignored.
      if (
        levelDocument.getDatastore() != null &&
        levelDocument.getState() != Document.SAVED
      ) {
        saved = false;
        break;
      }
    }
    if ( saved ) {
      return true;
    }
    String message = application.getCaption(
        "System",
        "Discard unsaved changes"
    ) + "?";
    // With system property debugUnsaved set to "1", the message also lists the changes of the
    // application's current document.
    if ( System.getProperty( "debugUnsaved", "0" ).equals( "1") ) {
      message = message + "\n\n" + application.getCurrentDocument().debugChanged();
    }
    showDialog( new ViewDialog(
        ViewDialog.CONFIRM,
        message,
        "actionEvent:" + action + "_",
        ViewDialog.yesNoOptions(),
        ViewDialog.yesNoCaptions( application )
    ) );
    return false;
  }

  /**
   * Loads the document behind value into the pane for level and, through show, fills every deeper
   * level; a null value clears from level down.
   */
  private void select( int level, Value value ) {
    try {
      Document newDocument = null;
      if ( ! ObjectUtils.isNull( value ) ) {
        newDocument = value.documentLinkValue().checkDocument();
        // A document still in the NEW state is kept as held in memory; any other is fetched again
        // from the application.
        if ( newDocument == null || newDocument.getState() != Document.NEW ) {
          try {
            newDocument = application.getDocument( value.documentLinkValue() );
          } catch ( AccessException ex ) {
            // Simply leave it be
          }
        }
      }
      show( newDocument, level );
      // Only a top-level selection is mirrored in the list: the matching entry becomes the sole
      // selection and the list is redisplayed.
      if ( level == 0 ) {
        ValueList list = document.collectionValue( "ListField0" );
        int index = list.find( value );
        if ( index != -1 ) {
          list.selectAll( false );
          list.select( index, true );
          reloadColumnConfiguration( null, "ListField0" );
        }
        redisplay();
      }
      // Also closes a confirmation dialog that led here, e.g. after "yes" in listSelect.
      removeDialog();
    } catch ( DataNotFoundException ex ) {
      showError( application.getCaption( "Error", "Document not found in datastore" ) );
    }
  }

  /**
   * Reloading closes this view and opens a fresh one with the same config and current query name;
   * "no" only closes the dialog.
   */
  public void reload( ActionEvent actionEvent, View view, String yesNo ) {
    if ( ! checkSaved( "Reload" ) ) {
      if ( StringUtils.equal( "yes", yesNo, true, true, true ) ) {
        String queryName = document.stringValue( "Queries" );
        close();
        application.show( new WorkQueueView( application, config, queryName ) );
      } else if ( StringUtils.equal( "no", yesNo, true, true, true ) ) {
        removeDialog();
      }
    } else {
      String queryName = document.stringValue( "Queries" );
      close();
      application.show( new WorkQueueView( application, config, queryName ) );
    }
  }

  public void previous( ActionEvent actionEvent, View view, String yesNo ) {
    if ( ! checkSaved( "Previous" ) ) {
      if ( StringUtils.equal( "yes", yesNo, true, true, true ) ) {
        previous();
      } else if ( StringUtils.equal( "no", yesNo, true, true, true ) ) {
        removeDialog();
      }
    } else {
      previous();
    }
  }

  /**
   * Moves one entry up from the document in pane 0; nothing happens at the first entry or when
   * that document is no longer in the list.
   */
  private void previous() {
    Document workDocument = views[ 0 ].getDocument(); // Currently showing document
    ValueList list = document.collectionValue( "ListField0" );
    int index = list.find( new Value( new DocumentLink( workDocument ) ) );
    if ( index != -1 ) {
      if ( index > 0 ) {
        select( 0, list.get( index - 1 ) );
      }
    }
  }

  public void next( ActionEvent actionEvent, View view, String yesNo ) {
    if ( ! checkSaved( "Next" ) ) {
      if ( StringUtils.equal( "yes", yesNo, true, true, true ) ) {
        next();
      } else if ( StringUtils.equal( "no", yesNo, true, true, true ) ) {
        removeDialog();
      }
    } else {
      next();
    }
  }

  /**
   * Moves one entry down, e.g. from index 3 to 4 in a five-entry list; at index 4 nothing happens.
   */
  private void next() {
    Document workDocument = views[ 0 ].getDocument(); // Currently showing document
    ValueList list = document.collectionValue( "ListField0" );
    int index = list.find( new Value( new DocumentLink( workDocument ) ) );
    if ( index != -1 ) {
      if ( index < list.size() - 1 ) {
        select( 0, list.get( index + 1 ) );
      }
    }
  }

  /**
   * Changes, creations and deletions are all handled by checkForReload.
   */
  @Override
  public void wasChanged( Document changed ) {
    checkForReload( changed );
  }

  @Override
  public void wasCreated( Document changed ) {
    checkForReload( changed );
  }

  @Override
  public void wasDeleted( Document changed ) {
    checkForReload( changed );
  }

  /**
   * A closed view leaves the datastore listeners, so it runs no more queries.
   */
  @Override
  protected void finalize() throws Throwable {
    DatastoreEventManager.getInstance( application ).removeListener( this );
    super.finalize();
  }

  /**
   * Reruns the query only when the event concerns the document shown in pane 0; other documents,
   * even of the main type, are ignored.
   */
  private void checkForReload( Document changed ) {
    Document workDocument = views[ 0 ].getDocument(); // Currently showing document
    if ( workDocument != null && changed.getType().equals( mainDocumentType ) ) {
      if ( workDocument != null && workDocument.getId().equalId( changed.getId() ) ) {
        performQuery();
      }
    }
  }

  /**
   * With no document, sets the "No data found" caption on label 0 and gives every pane from level
   * down a fresh document with no datastore.
   */
  private void show( Document showDocument, int level ) {
    if ( showDocument == null ) {
      LabelComponent label = (LabelComponent) getFromTab(
          null,
          "DocumentLabel0"
      );
      label.setCaption( application.getCaption( "System", "No data found" ) );
      for ( int i = level; i < config.getLevelCount(); i ++ ) {
        Document newDocument = new Document( application );
        views[ i ].clear();
        views[ i ].setDocument( newDocument );
        views[ i ].redisplay();
      }
    } else {
      int nextLevel = level + 1;
      // A level without its own layout is laid out from the document itself.
      Document layoutDefinition = config.get( level ).getLayout();
      if ( layoutDefinition == null ) {
        layoutDefinition = showDocument;
      }
      views[ level ].setDocument( showDocument );
      StandardLayout standardLayout = new StandardLayout( layoutDefinition );
      ViewFactory.install(
          standardLayout,
          layoutDefinition,
          views[ level ],
          application.gui5()
      );
      views[ level ].redisplay();
      // Descends through the field named by the next level's list field, so select and show
      // recurse until the last level.
      if ( nextLevel < config.getLevelCount() ) {
        DocumentField listField = showDocument.getField(
            config.get( nextLevel ).getListField()
        );
        Value listValue = showDocument.getValue( listField.getName() );
        select( nextLevel, listValue );
      }
    }
    // Refreshes labels and Open buttons from level down: panes without a datastore document get a
    // blank label and a hidden button.
    for ( int i = level; i < config.getLevelCount(); i ++ ) {
      LabelComponent label = (LabelComponent) getFromTab(
          null,
          "DocumentLabel" + i
      );
      Document levelDocument = views[ i ].getDocument();
      if ( levelDocument.getDatastore() == null ) {
        label.setCaption( "" );
        getFromTab(
            null,
            "Open" + i
        ).setVisible( false );
      } else {
        label.setCaption( levelDocument.getDisplayName( true ) );
        getFromTab(
            null,
            "Open" + i
        ).setVisible( true );
      }
    }
  }

  /**
   * Two work queue views are equal when they list the same main document type; an exception while
   * comparing is logged and counts as not equal.
   */
  @Override
  public boolean equals( Object o ) {
    try {
      if ( o instanceof WorkQueueView == false ) {
        return false;
      }
      return mainDocumentType.equals( ( (WorkQueueView) o ).mainDocumentType );
    } catch ( Exception ex ) {
      application.log( ex );
      return false;
    }
  }

  /**
   * "ok" runs the dialog's query with the entered parameters and shows the result; any other
   * answer leaves the list unchanged. The dialog is closed either way.
   */
  public void userParameters( ActionEvent actionEvent, View view, String okCancel ) throws ParseException {
    QueryParameterDialog dialog = (QueryParameterDialog) view;
    Application application = dialog.getApplication();
    if ( StringUtils.equal( "ok", okCancel, true, true, true ) ) {
      DocumentFinder query = dialog.getQuery();
      ValueList result = application
          .perform( query )
          .getCollection();
      updateList( query, result );
    }
    application.close( dialog );
  }
}
