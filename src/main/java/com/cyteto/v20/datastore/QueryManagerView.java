/*
 * Provides the search window where a user composes, runs, saves, loads and deletes stored IDQL
 * queries. The constructor builds a view document of input fields, installs a RapidView layout
 * whose optional parts are chosen by ACL directives, and hides controls the user may not use.
 * Button commands and dropdown confirmations then arrive as command strings in actionPerformed,
 * which checks hasAccess against the loaded query document before dispatching. The query text is
 * shared state: setQuery writes it and records originalQuery, so loadQuery can detect unsaved
 * edits. Stored queries are kept in international IDQL and are rendered in the current locale by
 * load and normalize.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentAcl;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Front end for Query
 */
public class QueryManagerView extends Gui5StandardView
                  implements DocumentAcl,
                             ExtendedActionListener,
                             ApplicationComponent, InstantiatingComponent {

  /**
   * Icon name passed to setIcon in the constructor.
   */
  public static final String ICON = "find";

  /**
   * Caption
   */
  public static final LocalizeableObject CAPTION = Loc.name( "Search" );

  /**
   * Reference handed to the superclass constructor for this view.
   */
  public static Gui5Ref REF = new Gui5Ref( "idql" );


  /**
   * Commands which depend on the access rights of the current query document
   */
  private static List< String > restrictedActions;


  /**
   * Set in the constructor and true only when the Report module is present and the report-maker
   * ACL allows it; it decides whether the report controls stay visible.
   */
  private boolean showReport = false;

  /**
   * Shared IDQLQueries collection behind the Queries dropdown; refreshIDQLQueries refills this
   * object in place.
   */
  private ValueList idqlQueries;
  /**
   * Stored query document that was last loaded, saved, or created for properties; null until then
   * and after a delete. Its access byte drives hasAccess and setAccess.
   */
  private Document currentQueryDocument;
  private QueryManager queryManager = Server.getServer().getQueryManager();
  /**
   * Gives per-field access, which confirmDocument uses to drop fields the user cannot read.
   */
  private FieldCredentials fieldCredentials;
  /**
   * Query text as last written through setQuery; loadQuery compares the current text with it to
   * detect unsaved edits.
   */
  private String originalQuery;
  /**
   * Source of the stored query names listed in the Queries dropdown.
   */
  private IdqlQueryManager idqlQueryManager;


  /**
   * Prepares shared collections and the view document, installs the RapidView layout, and then
   * adjusts control visibility from ACL checks; outside a Gui5Application the view also shows
   * itself.
   */
  public QueryManagerView(
                    Application application,
                    FieldCredentials fieldCredentials,
                    IdqlQueryManager idqlQueryManager ) {

    super( application, REF );

    this.fieldCredentials = fieldCredentials;
    this.idqlQueryManager = idqlQueryManager;


    setIcon( ICON );
    setCaption( CAPTION );
    setShowInTimeline( true );

    refreshIDQLQueries();

    // Localized document types:
    ValueList lc = application.getCollectionManager().
            getCollection( "LocalizedDocumentTypes" );
    // Creates and registers the collection when it is missing, so later lookups by this name find
    // the same list.
    if( lc == null ) {
      lc = new ValueList( application );
      application.getCollectionManager().setCollection( "LocalizedDocumentTypes", lc );
    }
    // Rebuilt on each construction from the global templates of the current datastore, with one
    // localized caption per template type.
    lc.clear();
    for( DocumentTemplate t : Templates.getGlobalTemplates(
            application.getCurrentDatastoreName() ) ) {
      String captionedType = application.getCaption( "Document", t.getType() );
      lc.add( Value.create( captionedType ) );
    }

    // Administrative access decides whether the lazy evaluation option is visible, both here and
    // in the property table further down.
    boolean ada = application.getUser().getAdministrativeAccess();

    Document d = getDocument();
    d.setType( "QueryManagerView" );

    // Fields of the view document:
    d.addValue( "Queries", new Value( "" ), false );
    d.addValue( "Name", new Value( "" ), false );
    d.addValue( "Description", new Value( "" ), false );
    // Size properties set the field sizes of Description (1000) and, below, DefaultValues (4000).
    d.setProperty( "Description", "Size", new Value( 1000 ) );
    d.addValue( "Query", new Value( "" ), false );
    d.addValue( "DocumentType1", new Value( "" ), false );
    d.addValue( "FieldName", new Value( "" ), false );
    d.addValue( "ShowMarkedDocuments", new Value( false ), false );
    d.addValue( "LazyQueryEvaluation", new Value( false ), false );
    d.setProperty( "LazyQueryEvaluation", "Visible", ada );
    // LimitResult starts as an empty integer value and is shown under the LimitQueryResult
    // caption.
    d.addValue( "LimitResult", new Value( Value.INTEGER ), false );
    d.setProperty( "LimitResult", "Caption", new Value( "LimitQueryResult" ) );
    d.addValue( "ClientAccess", new Value( "" ), false );
    d.addValue( "DefaultValues", new Value( "" ), false );
    d.setProperty( "DefaultValues", "Visible", false );
    d.setProperty( "DefaultValues", "Size", new Value( 4000 ) );
    d.addValue( "Report", new Value( "" ), false );
    d.addValue( "Format", new Value( "" ), false );
    d.addValue( "ShowParameters", new Value( false ), false );
    d.setProperty( "ShowParameters", "Caption",
            new Value( Phrase.show(
                    Loc.name( "Query parameters" ).toString( application ) ).toString( application ) ) );
    d.addValue( "ShowFigureParameters", new Value( false ), false );
    d.setProperty( "ShowFigureParameters", "Caption",
            new Value( Phrase.show(
                    Loc.name( "Figure parameters" ).toString( application ) ).toString( application ) ) );
    d.addValue( "ShowQueryName", new Value( false ), false );
    d.addValue( "ShowDescription", new Value( "" ), false );
    // OnConfirm properties turn a confirmed dropdown choice into an action command for
    // actionPerformed: Queries sends LoadQuery, DocumentType1 sends ConfirmDocument, FieldName
    // sends ConfirmField, and ChartPeriod sends ConfirmChartPeriod.
    d.setProperty( "Queries", "OnConfirm", new Value( "actionEvent:LoadQuery" ) );

    d.setProperty( "DocumentType1", "OnConfirm", new Value( "actionEvent:ConfirmDocument" ) );
    d.setProperty( "FieldName", "OnConfirm", new Value( "actionEvent:ConfirmField" ) );

    d.addValue( "Start", new Value( Value.DATE ), false );
    d.addValue( "End", new Value( Value.DATE ), false );
    d.addValue( "Period", new Value( "" ), false );
    d.addValue( "ChartPeriod", new Value( "" ), false );
    d.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
    // Resets both the Query field and originalQuery, so the empty form counts as unchanged.
    setQuery( "" );
    refreshIDQLQueries();




    // Show the result limit option only if permitted
    Credential credential = new Credential( "LimitQueryResult",
                                            new LocalizedString( "ACL", "LimitQueryResult" ) );
    // Computed once; it adds the limitResult layout directive and sets the LimitQueryResult label
    // caption further down.
    boolean limitResult = application.getAcl().enabledOrNull( credential, true );


    // Program the view:
    try {
      // Directives select optional parts of QueryManager.rav: gui5 for the Gui5 front end,
      // multiclient when MultiClientAccess is enabled, and limitResult when result limiting is
      // permitted.
      Set< String > directives = new HashSet();

      if( application.gui5() )
        directives.add( "gui5" );

      Credential mc = new Credential( "MultiClientAccess",
                                      new LocalizedString( "ACL", "MultiClientAccess" ) );
      if( application.getAcl().enabled( mc, false ) ) {
        directives.add( "multiclient" );
      }
      if( limitResult )
        directives.add( "limitResult" );
      RapidView r = new RapidView(
                    application,
                    this,
                    "QueryManager.rav",
                    directives );
      // If the layout cannot be read, the IOException is only logged and construction continues.
      r.install( this );
    } catch( IOException ex ) {
      application.log( ex );
    }






    // Tell FieldComponents, what collections to display
    showReport = application.getModule( "Report" ) != null
                 && application.getAcl().enabledOrNull(
                    COLLECTION_REPORTMAKER, true );
    // Without reports, the report separator and table are hidden. Otherwise the report, format,
    // sum display, period and chart period fields receive their dropdown collections; Period and
    // ChartPeriod are null-checked because the layout may lack them.
    if( ! showReport ) {
      get( "ReportSeparator" ).setVisible( false );
      get( "ReportTable" ).setVisible( false );
    }
    else {

      ( ( FieldComponent ) get( "Report" ) ).setCollection( "QueryManager_AvailableReports" );
      ( ( FieldComponent ) get( "Format" ) ).setCollection( ReportManager.getOutputFormatsCollectionName( application ) );

      ( ( FieldComponent ) get( "ShowDescription" ) ).setCollection( "ShowSum" );
      ( ( FieldComponent ) get( "ShowDescription" ) ).setCaptionsCategory( "Value.ShowSums" );

      if( get( "Period" ) != null )
        ( ( FieldComponent ) get( "Period" ) ).setCollection( "TimeInterval" );

      if( get( "ChartPeriod" ) != null )
        ( ( FieldComponent ) get( "ChartPeriod" ) ).setCollection( "NamedPeriod" );

    }

    if( ! ada )
      get( "UseLazyQueryEvaluation", "PropertyTable" ).setVisible( false );

    Credential queryManagerAdmin = new Credential( "QueryManagerAdmin", new LocalizedString( "ACL", "QueryManagerAdmin" ) );

    // Only holders of QueryManagerAdmin see the button for editing default values.
    if( ! application.getAcl().enabled( queryManagerAdmin, false ) ) {
      get( "EditDefaultValues", "PropertyTable" ).setVisible( false );
    }

    ( ( LabelComponent ) get( "lFigureParameters" ) ).setCaption( d.getCaption( "ShowFigureParameters" ) );
    if( limitResult ) {
      ( ( LabelComponent ) get( "LimitQueryResult" ) ).setCaption( d.getCaption( "LimitResult" ) );
    }

    setActionListener( this );

    redisplay();

    // Only outside a Gui5Application does the view show itself at the end of construction.
    if( ! ( application instanceof Gui5Application ) )
      application.show( this );
  }


  //================================================================
  // Static members and methods
  //================================================================

  static {
    // Commands gated by hasAccess; any command not listed here always passes.
    restrictedActions = new ArrayList();

    restrictedActions.add( "CopyValue" );
    restrictedActions.add( "CopyField" );
    restrictedActions.add( "CopyDocument" );
    restrictedActions.add( "Properties" );
    restrictedActions.add( "DeleteQuery" );
    restrictedActions.add( "SaveQuery" );
    restrictedActions.add( "Clear" );
    restrictedActions.add( "ReportDesigner" );
    restrictedActions.add( "ShowReports" );
  }


  /**
   * @param command an ActionEvent command string
   * @param document the current query document or null
   * @return true if the command is to be permitted for the current
   * user and document. Returns true also for commands not controlled by
   * this function.
   */
  private boolean hasAccess( String command, Document document ) {
    // A null document, meaning nothing is loaded yet, counts as ALL_RIGHTS, so every command
    // passes.
    byte right = document != null ? document.getAccess() : Access.ALL_RIGHTS;
    // Only a right below ALL_RIGHTS on a listed command is examined. In that case Properties
    // always fails, because its test needs ALL_RIGHTS; DeleteQuery needs at least FULL; every
    // other listed command needs at least WRITE.
    if( right < Access.ALL_RIGHTS && restrictedActions.contains( command ) ) {
      if( command.equals( "Properties" ) )
        return right >= Access.ALL_RIGHTS;
      else
      if( command.equals( "DeleteQuery" ) )
        return right >= Access.FULL;
      else
        return right >= Access.WRITE;
    }
    else
      return true;
  }





  /**
   * Display event handler
   * @param e
   */
  @Override
  public void actionPerformed( ActionEvent e ) throws Exception {

    // View document holding the form fields, which is distinct from currentQueryDocument.
    Document document = getDocument();

    // Rights come from the loaded stored query, not from the form; a refused command only shows an
    // Access denied message.
    if( ! hasAccess( e.getActionCommand(), currentQueryDocument ) ) {
      application.showMessage( new LocalizedString( "Access", "Access denied" ) );
    }
    else {
      try {
        if( e.getActionCommand().equals( "LoadQuery" ) )
          loadQuery();
        if( e.getActionCommand().equals( "LoadQueryForce_Yes" ) )
          loadQueryForce_Yes();
        else
        if( e.getActionCommand().equals( "SaveQuery" ) ) {
          // normalize runs first, so the saved text is the parsed and re-rendered form and a parse
          // error is shown before saving.
          normalize();
          saveQuery();
        }
        else
        if( e.getActionCommand().equals( "DeleteQuery" ) )
          deleteQuery();
        else
        if( e.getActionCommand().equals( "DeleteQuery_Yes" ) )
          deleteQuery_Yes();
        else
        if( e.getActionCommand().equals( "Properties" ) ) {
          properties();
        }
        else
        if( e.getActionCommand().equals( "ShowParameters" ) )
          showParameters();
        else
        if( e.getActionCommand().equals( "StartSearch" ) ) {
          // A query with a ClientAccess value must name a report; otherwise a warning appears and
          // no search starts.
          if( document.hasValue( "ClientAccess" ) && ! document.getValue( "ClientAccess" ).isNull() && document.getValue( "Report" ).isNull() ) {
            application.getCurrentView().showDialog( new ViewDialog( ViewDialog.WARNING, Phrase.mustNotBeEmpty( Loc.name( "Report" ).toString( application ) ).toString( application ), null ) );
          }
          else {
            // These calls bracket the search. The second call runs however the search ends.
            BSM.deactivateTimeTracking( false );
            try {
              normalize();
              queryManager.startSearch( document );
            } finally {
              BSM.deactivateTimeTracking( true );
            }
          }
        }
        else
        if( e.getActionCommand().equals( "Clear" ) )
          setQuery( "" );
        else
        if( e.getActionCommand().equals( "ConfirmDocument" ) )
          confirmDocument();
        else
        if( e.getActionCommand().equals( "ConfirmField" ) )
          confirmField();
        else
        if( e.getActionCommand().equals( "ConfirmChartPeriod" ) )
          confirmChartPeriod();
        else
        if( e.getActionCommand().equals( "CopyDocument" ) )
          copyDocument();
        else
        if( e.getActionCommand().equals( "CopyField" ) )
          copyField();
        else
        if( e.getActionCommand().equals( "CopyValue" ) )
          copyValue();
        else
        if( e.getActionCommand().equals( "ShowReports" ) ) {
          // Rebuilds the report list for the query's document type and then redraws.
          showReports();
          redisplay();
        }
        else
        if( e.getActionCommand().equals( "ReportDesigner" ) )
          editReport();
        else
        if( e.getActionCommand().equals( "ToClipboard" ) )
          toClipboard();
        else
        if( e.getActionCommand().equals( "EditDefaultValues" ) )
          editDefaultValues();
      } catch( Error error ) {
        // An Error or ParseException raised by any handler is shown as a syntax error; other
        // exceptions leave this method.
        show( new BsmException( error, new LocalizedString( "Error", "Syntax error" ) ) );
      } catch( ParseException ex ) {
        show( new BsmException( ex, new LocalizedString( "Error", "Syntax error" ) ) );
      }
    }
  }




  /**
   * Edit default values
   * Open the QueryParameterDialog for editing
   */
  private void editDefaultValues() {

    // Callback handler function for QueryParameterDialog:
    // Handle click on "ok" button here
    ExtendedActionListener listener = new ExtendedActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) throws Exception {

        // The dialog passes itself as the event source.
        QueryParameterDialog d = ( QueryParameterDialog ) e.getSource();

        // Only the ok command stores values; every command closes the dialog afterwards.
        if( e.getActionCommand().equals( "UserParametersOk" ) ) {

          // Builds one name=value line per non-null parameter, joined by newlines; e.g. a=1, b
          // empty and c=3 give "a=1\nc=3". With no non-null values, null is stored, which clears
          // the field. Line order follows the map's key order.
          String defaultValues = null;

          Map< String, Value > parameters = d.getQueryParameters();

          Iterator it = parameters.keySet().iterator();
          while( it.hasNext() ) {

            String name = ( String ) it.next();
            Value value = parameters.get( name );
            if( ! value.isNull() ) {
              if( defaultValues == null )
                defaultValues = name + "=" + value;
              else
                defaultValues = defaultValues + "\n" + name + "=" + value;
            }
          }
          getDocument().setValue( "DefaultValues", defaultValues );
        }

        application.close( d );
      }
    };

    Document document = getDocument();
    try {
      // The dialog opens only when the query asks for user inputs. A failure to build the query is
      // shown as an error.
      DocumentFinder query = Query.createFromIDQL( document );
      // hasUserInputs2 receives the application's default inputs; if the query has no user inputs,
      // no dialog opens.
      if( query.hasUserInputs2( application.createQueryDefaultInputs() ) ) {
        QueryParameterDialog dialog =
          new QueryParameterDialog( application,
                                    query,
                                    true,
                                    false,
                                    listener,
                                    "UserParameters",
                                    document );
        application.show( dialog );
      }
    } catch( Exception ex ) {
      show( new BsmException( ex ) );
    }
  }








  /**
   * Opens the report designer for the Report field's name, using the datastore and document type
   * parsed from the query. Any failure, including a parse error, is reported as a missing document
   * type.
   */
  private void editReport() {
    Document document = getDocument();
    try {
      DocumentFinder query = Query.createFromIDQL( document );
      String reportName = document.stringValue( "Report" );
      ReportManager reportManager = application.getComponentOfType( ReportManager.class );
      DefaultReport type = DefaultReport.getTypeForName( application, reportName );
      reportManager.editReport( null, OutputFormat.DEFAULT, reportName, query.getDatastore(), query.getDocumentType(), type );
    } catch( Exception e ) {
      showError( application.getCaption( "Report", "Document type needed in query" ) );
    }
  }








  /**
   * Parses the current query to learn its type and refreshes the available-reports list; an empty
   * query or a parse failure leaves the list as it was.
   */
  private void showReports() {
    Document document = getDocument();
    String q = document.stringValue( "Query" );
    if( q != null && q.trim().length() != 0 ) {
      try {
        DocumentFinder query = Query.createFromIDQL( document );
        showReports( query.getType() );
      } catch( Exception e ) {
      }
    }
  }










  /**
   * Replaces the QueryManager_AvailableReports collection, which the Report field displays, with
   * the report names for this document type.
   */
  private void showReports( String documentType ) {
    ValueList list = ReportMaker.getReportNames( application, documentType, true );
    application.getCollectionManager().setCollection( "QueryManager_AvailableReports", list );
  }










  /**
   * Reloads the stored query names, sorted, into the existing collection object instead of
   * replacing it.
   */
  private void refreshIDQLQueries() {

    idqlQueries = application.getCollectionManager().
            getCollection( "IDQLQueries" );
    idqlQueries.clear();
    idqlQueries.addAll( idqlQueryManager.getNames( true, true ), new StringToValueAdapter() );
    idqlQueries.sort();
  }










  /**
   * Compares the edited text with originalQuery; on a match the query loads at once. Otherwise a
   * yes/no dialog is shown whose commands start with LoadQueryForce_, and actionPerformed acts
   * only on LoadQueryForce_Yes.
   */
  private void loadQuery() {

    // Check if we are going to lose changes:
    String q = getDocument().stringValue( "Query" );

    if( StringUtils.equal( q, originalQuery, true, true, false ) ) {
      loadQueryForce_Yes();
    }
    else {
      showDialog( new ViewDialog( ViewDialog.CONFIRM, application.getCaption( "System", "Discard changes" ) + "?",
                                       "actionEvent:LoadQueryForce_",
                                       ViewDialog.yesNoOptions(),
                                       ViewDialog.yesNoCaptions( application ) ) );
    }
  }










  /**
   * Loads the query selected in the Queries dropdown
   * without checking for unsaved changes
   */
  private void loadQueryForce_Yes() {

    // A blank selection does nothing; a named query is fetched through QueryManager and handed to
    // load.
    String name = getDocument().stringValue( "Queries" );
    Document query = null;
    if( name != null && name.trim().length() > 0 ) {
      query = QueryManager.getIdqlQueryDocument( application, name );
      load( query );
    }
  }










  /**
   * Makes queryDocument the current one and copies its stored fields into the form.
   * currentQueryDocument is assigned before the READ check, so a document refused here still
   * becomes current and its rights govern hasAccess. A null argument only clears
   * currentQueryDocument.
   */
  public void load( Document queryDocument ) {
    currentQueryDocument = queryDocument;

    Document document = getDocument();

    if( currentQueryDocument != null ) {
      if( currentQueryDocument.getAccess() < Access.READ ) {
        showError( new LocalizedString( "Error", "Insufficient rights to open the document" ) );
      }
      else {
        document.setValue( "Name", currentQueryDocument.getValue( "Name" ) );
        document.setValue( "Description", currentQueryDocument.getValue( "Description" ) );
        document.setValue( "ShowMarkedDocuments", currentQueryDocument.getValue( "ShowMarkedDocuments" ) );
        document.setValue( "LazyQueryEvaluation", currentQueryDocument.getValue( "LazyQueryEvaluation" ) );
        document.setValue( "DefaultValues", currentQueryDocument.getValue( "DefaultValues" ) );
        document.setValue( "Report", currentQueryDocument.getValue( "Report" ) );
        document.setValue( "Format", currentQueryDocument.getValue( "Format" ) );
        document.setValue( "ShowParameters", currentQueryDocument.getValue( "ShowParameters" ) );
        document.setValue( "ShowFigureParameters", currentQueryDocument.getValue( "ShowFigureParameters" ) );
        document.setValue( "ShowQueryName", currentQueryDocument.getValue( "ShowQueryName" ) );
        document.setValue( "ShowDescription", currentQueryDocument.getValue( "ShowDescription" ) );

        document.setValue( "Start", currentQueryDocument.getValue( "Start" ) );
        document.setValue( "End", currentQueryDocument.getValue( "End" ) );
        document.setValue( "Period", currentQueryDocument.getValue( "Period" ) );
        document.setValue( "ChartPeriod", currentQueryDocument.getValue( "ChartPeriod" ) );

        // Script queries and non-international text are used as stored. International IDQL is
        // parsed and re-rendered in the current locale, presetting the dropdowns along the way; on
        // a parse error the error is shown and the stored text is used.
        String q = currentQueryDocument.stringValue( "Query" );
        if( ! QueryManager.isScript( currentQueryDocument ) ) {
          if( currentQueryDocument.booleanValue( "International" ) ) {
            // Convert the international query into the current locale:
            try {
              Query query = QueryManager.parse( q, application, false );
              presetDropdowns( query );
              q = query.toIdql( application );
            } catch( ParseException ex ) {
              show( new BsmException( ex ) );
            }
          }
        }
        // setQuery also resets originalQuery, so a freshly loaded query counts as unchanged.
        setQuery( q );
        showReports();
        // Adjusts button visibility to the document's rights, which has no effect under gui5.
        setAccess( currentQueryDocument.getAccess() );
        redisplay();
      }
    }
  }











  /**
   * If the query has only one specified document type,
   * preset the related dropdowns
   */
  private void presetDropdowns( Query query ) {

    // Presets only when the query has exactly one document type: DocumentType1 gets its localized
    // name and confirmDocument rebuilds the field list.
    boolean preset = query.getDocumentTypes().size() == 1;

    if( preset ) {
      String documentType = query.getDocumentType();
      getDocument().setValue( "DocumentType1",
                                            Loc.name( documentType ).toString( application ) );
      confirmDocument();
    }
  }











  /**
   * Under gui5 the buttons stay as they are and only hasAccess guards the commands. Otherwise
   * WRITE shows the copy, report, clear, save and lookup buttons, FULL shows delete, and
   * ALL_RIGHTS shows properties; CopyValue is touched only when the form has a Value field.
   */
  private void setAccess( byte access ) {
    if( application.gui5() )
      return;

    Document document = getDocument();
    if( document.has( "Value" ) )
      get( "CopyValue" ).setVisible( access >= Access.WRITE );
    get( "CopyDocument" ).setVisible( access >= Access.WRITE );
    get( "CopyField" ).setVisible( access >= Access.WRITE );
    get( "ShowReports" ).setVisible( access >= Access.WRITE );
    get( "ReportDesigner" ).setVisible( access >= Access.WRITE );
    get( "Clear" ).setVisible( access >= Access.WRITE );
    get( "Save" ).setVisible( access >= Access.WRITE );
    get( "Delete" ).setVisible( access >= Access.FULL );
    get( "Properties" ).setVisible( access >= Access.ALL_RIGHTS );
    get( "LookupTable" ).setVisible( access >= Access.WRITE );
  }











  /**
   * Each write of the query text through here also moves the unsaved-changes baseline, so text
   * added by the copy and normalize steps counts as unchanged too.
   */
  private void setQuery( String queryString ) {
    getDocument().setValue( "Query", queryString );
    originalQuery = queryString;
  }











  /**
   * Requires a non-empty Name; otherwise an error dialog is shown.
   */
  private void saveQuery() {
    Document document = getDocument();
    Value name = document.getValue( "Name" );
    if( ! name.isNull() ) {
      IndividualAccessRights rights = null;
      if( currentQueryDocument != null )
        rights = currentQueryDocument.getAccessRights();
      // When nothing is loaded or the name differs, a new IDQLQuery settings document is created.
      // Saving under a new name therefore leaves the old stored query in place and writes a copy
      // that inherits its access rights.
      if( currentQueryDocument == null ||
          ! currentQueryDocument.getValue( "Name" ).equals( name ) ) {
        // Keep the access rights of the previous query:
        currentQueryDocument = application.create( "Settings", "IDQLQuery" );
        if( rights != null )
          currentQueryDocument.setAccessRights( rights );
      }
      currentQueryDocument.setValue( "Name", name );
      currentQueryDocument.setValue( "Report", document.getValue( "Report" ) );
      currentQueryDocument.setValue( "Format", document.getValue( "Format" ) );
      // Optional fields are written only if the IDQLQuery document has them; missing ones are
      // logged and skipped.
      if( currentQueryDocument.hasValue( "ShowParameters" ) )
        currentQueryDocument.setValue( "ShowParameters", document.getValue( "ShowParameters" ) );
      else
        application.log( "Could not find field 'ShowParameters' in IDQLQuery_.xml." );
      if( currentQueryDocument.hasValue( "ShowFigureParameters" ) )
        currentQueryDocument.setValue( "ShowFigureParameters", document.getValue( "ShowFigureParameters" ) );
      else
        application.log( "Could not find field 'ShowFigureParameters' in IDQLQuery_.xml." );
      if( currentQueryDocument.hasValue( "ShowQueryName" ) )
        currentQueryDocument.setValue( "ShowQueryName", document.getValue( "ShowQueryName" ) );
      else
        application.log( "Could not find field 'ShowQueryName' in IDQLQuery_.xml." );
      if( currentQueryDocument.hasValue( "ShowMarkedDocuments" ) )
        currentQueryDocument.setValue( "ShowMarkedDocuments", document.getValue( "ShowMarkedDocuments" ) );
      else
        application.log( "Could not find field 'ShowMarkedDocuments' in IDQLQuery_.xml." );
      if( currentQueryDocument.hasValue( "LazyQueryEvaluation" ) )
        currentQueryDocument.setValue( "LazyQueryEvaluation", document.getValue( "LazyQueryEvaluation" ) );
      else
        application.log( "Could not find field 'LazyQueryEvaluation' in IDQLQuery_.xml." );

      if( currentQueryDocument.hasValue( "DefaultValues" ) )
        currentQueryDocument.setValue( "DefaultValues", document.getValue( "DefaultValues" ) );
      else
        application.log( "Could not find field 'DefaultValues' in IDQLQuery_.xml." );

      if( currentQueryDocument.hasValue( "Description" ) )
        currentQueryDocument.setValue( "Description", document.getValue( "Description" ) );
      else
        application.log( "Could not find field 'Description' in IDQLQuery_.xml" );
      if( currentQueryDocument.hasValue( "ShowDescription" ) )
        currentQueryDocument.setValue( "ShowDescription", document.getValue( "ShowDescription" ) );
      else
        application.log( "Could not find field 'ShowDescription' in IDQLQuery_.xml" );

      currentQueryDocument.setValue( "Start", document.getValue( "Start" ) );
      currentQueryDocument.setValue( "End", document.getValue( "End" ) );
      currentQueryDocument.setValue( "Period", document.getValue( "Period" ) );
      currentQueryDocument.setValue( "ChartPeriod", document.getValue( "ChartPeriod" ) );

      // The raw text is set first so isScript can inspect it. A non-script is then stored as
      // toIdql() without the application, and International marks it for conversion on load.
      String q = document.stringValue( "Query" );
      try {
        currentQueryDocument.setValue( "Query", q );
        if( ! QueryManager.isScript( currentQueryDocument ) ) {
          Query query = QueryManager.parse( q, application );
          q = query.toIdql();
          currentQueryDocument.setValue( "Query", q );
        }
        try {
          currentQueryDocument.setValue( "International", true );
          // After a successful save, the shared update timestamp is bumped and the dropdown and
          // report list are refreshed. A BsmException from save is shown and skips these steps.
          currentQueryDocument.save( true );
          queryManager.updateIdqlQueriesUpdateTimestamp();
          refreshIDQLQueries();
          showReports();

          redisplay();
        } catch( BsmException ex ) {
          show( ex );
        }
      } catch( ParseException ex ) {
        show( new BsmException( ex ) );
      }
    }
    else {
      showDialog( new ViewDialog( ViewDialog.ERROR, application.getCaption( "Error", "Empty Name" ), null ) );
    }
  }











  /**
   * Does nothing when no query is loaded; the confirm dialog's DeleteQuery_Yes answer leads to
   * deleteQuery_Yes.
   */
  private void deleteQuery() {
    if( currentQueryDocument != null ) {
      showDialog(
          new ViewDialog( ViewDialog.CONFIRM, application.getCaption( "Question", "REALLY_DELETE" ),
                                                "actionEvent:DeleteQuery_",
                                                ViewDialog.yesNoOptions(),
                                                ViewDialog.yesNoCaptions( application ) ) );
    }
  }











  private void deleteQuery_Yes() {
    try {
      // Deletes with the "Shredder" argument, then clears the current document and the Queries
      // selection so no deleted entry stays selected.
      currentQueryDocument.delete( "Shredder" );
      currentQueryDocument = null;
      queryManager.updateIdqlQueriesUpdateTimestamp();
      getDocument().setValue( "Queries", "" );
      refreshIDQLQueries();
      redisplay();
    } catch( BsmException ex ) {
      show( ex );
    }
  }











  /**
   * With nothing loaded, creates an unsaved IDQLQuery so properties can be set before the first
   * save. If its Name differs from the form's Name at save time, saveQuery creates a fresh
   * document but copies these access rights over.
   */
  private void properties() {
    if( currentQueryDocument == null )
      currentQueryDocument = application.create( "Settings", "IDQLQuery" );

    application.show(
        new DocumentProperties( application, currentQueryDocument, false ).getView() );
  }











  /**
   * Lists each application value as "$key (value)", one per line, under a Parameter: heading.
   */
  private void showParameters() {
    StringList message = new StringList( "\n" );
    message.add( "Parameter:" );
    message.add( "" );
    for( Iterator i = application.getApplicationValues().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = ( Map.Entry )i.next();
      message.add( "$" + entry.getKey() + " (" + entry.getValue() + ")" );
    }
    application.showMessage( message.toString() );
  }










  /**
   * Document has changed; set the Field dropdown
   */
  private void confirmDocument() {
    Document document = getDocument();
    String componentType = document.stringValue( "DocumentType1" );
    // A blank document type leaves everything unchanged.
    if( componentType != null  &&  componentType.trim().length() > 0 ) {
      ValueList lc = application.getCollectionManager().
              getCollection( "QueryManagerView_AvailableFields" );
      lc.clear();

      DocumentTemplate t = getTemplate();

      // Process items: Some Job fields should not be in the list:
      DocumentTemplate job = null;
      // For the Process template, the Job template acts as a filter: a field is kept only if Job
      // has it too.
      if( t != null && t.getType().equals( "Process" ) )
        job = application.getTemplate( "Job" );

      // Show only visible fields:
      for( int k = 0; t != null && k < t.size(); k++ ) {
        DocumentField field = t.getField( k );
        // Kept fields must be visible and readable according to fieldCredentials.
        if( field.isVisible() && fieldCredentials.getAccess( t, k ) >= Access.READ ) {
          boolean useIt = true;

          // Skip if this field should not be displayed due to some FigureAvailability
          Value v = field.getProperty( "Figure" );
          // A figure field whose FigureAvailability is NONE is dropped; an unknown availability
          // name throws ClassNotFoundException and the field is kept.
          if( v != null && ! v.isNull() ) {
            v = field.getProperty( "FigureAvailability" );
            if( v != null && ! v.isNull() ) {
              try {
                FigureAvailability figureAvailability = FigureAvailability.forName( v.stringValue() );
                if( figureAvailability == FigureAvailability.NONE )
                  useIt = false;
              } catch( ClassNotFoundException ex ) {
              }
            }
          }

          // Skip if this field is a (hidden) Job field:
          if( useIt && job != null ) {
            if( ! job.hasValue( field.getName() ) ) {
              useIt = false;
            }
          }

          if( useIt )
            lc.add( new Value( field.getCaption().toString( application ) ) );
        }
      }

      // Set query text:
      if( StringUtils.isEmpty( document.stringValue( "Query" ) ) )
        copyDocument();

      // Refreshes reports from the query text, which for an empty query now starts with the
      // document name added by copyDocument.
      showReports();

      redisplay();
    }
  }











  /**
   * Field has changed; set the Value dropdown
   */
  private void confirmField() {
    Document document = getDocument();
    ValueList lc = application.getCollectionManager().
            getCollection( "QueryManagerView_AvailableValues" );
    lc.clear();

    // AutoTranslate is reset first so a translated value list from the previous field does not
    // carry over.
    document.setProperty( "Value", "AutoTranslate", new Value( false ) );
    DocumentField field = getDocumentField();
    if( field != null ) {
      // Boolean field type:
      if( field.getType() == Value.BOOLEAN ) {
        lc.add( new Value( "0" ) );
        lc.add( new Value( "1" ) );
      }
      else
      {
        ValueList availableValues = field.getAvailableValues( application );
        if( availableValues != null ) {
          lc.addAll( availableValues );
          document.setProperty( "Value", "AutoTranslate", true );
          document.setProperty( "Value", "CaptionsCategory", field.getCaptionsCategory() );
        }
      }

      // The field name is appended only to a non-empty query.
      if( ! StringUtils.isEmpty( document.stringValue( "Query" ) ) )
        copyField();
    }
    redisplay();
  }










  private void confirmChartPeriod() {
    Document document = getDocument();
    String name = document.stringValue( "ChartPeriod" );
    // A null period name changes nothing; otherwise Start and End take the bounds of the named
    // period.
    if( name != null ) {
      TimePeriod timePeriod = DateUtils.createPeriod( name );
      document.setValue( "Start", timePeriod.getStart() );
      document.setValue( "End", timePeriod.getEnd() );
    }
    redisplay();
  }












  /**
   * Returns the field of the selected template whose localized caption equals FieldName; the first
   * match wins, and null comes back when there is no template or no match.
   */
  private DocumentField getDocumentField() {
    String fieldName = getDocument().stringValue( "FieldName" );
    DocumentTemplate t = getTemplate();
    if( fieldName != null && t != null ) {
      for( int i = 0; i < t.size(); i++ ) {
        DocumentField field = t.getField( i );
        if( field.getCaption().toString( application ).equals( fieldName ) )
          return field;
      }
    }
    return null;
  }











  private DocumentTemplate getTemplate() {
    Document document = getDocument();

    // Three spellings of DocumentType1 are compared with each template's localized caption: commas
    // turned into dots, that form with underscores also turned into spaces, and the unescaped
    // name. For example, "Sales_Order" is tried as "Sales_Order", "Sales Order" and its unescaped
    // form. The first matching template wins; no match gives null.
    String tmp = document.stringValue( "DocumentType1" ).
            replace( ',', '.' );
    String tmp2 = tmp.replace( '_', ' ' );
    String col = document.stringValue( "DocumentType1" );

    col = Query.unescapedName( col );

    String replyTemplateName = null;
    Collection all = Templates.getTemplates( application, application.getCurrentDatastoreName() );
    for( Iterator i = all.iterator(); i.hasNext(); ) {
      DocumentTemplate t2 = (DocumentTemplate)i.next();
      String name = t2.getType();
      String localizedName = application.getCaption( "Document", name );
      if( localizedName.equals( tmp ) ||
          localizedName.equals( tmp2 ) ||
          localizedName.equals( col ) ) {
        replyTemplateName = name;
        break;
      }
    }

    if( replyTemplateName != null )
      return application.getTemplate( replyTemplateName );
    else
      return null;
  }










  /**
   * Appends the escaped document type name: an empty query becomes "Name: ", text ending in a
   * space gets "Name: ", and any other text gets " Name.". With a name that escaping leaves as
   * Order, "" becomes "Order: " and "x=1" becomes "x=1 Order.".
   */
  private void copyDocument() {
    Document document = getDocument();
    String name = document.stringValue( "DocumentType1" );
    if( name != null && name.trim().length() > 0 ) {
      name = Query.escapedName( name );
      String q = document.getValue( "Query" ).stringValue();
      if( q == null )
        q = "";
      if( q.length() > 0 ) {
        char last = q.charAt( q.length() - 1 );
        if( last == ' ' )
          q = q + name + ": ";
        else
          q = q + " " + name + ".";
      }
      else
        q = q + name + ": ";
      setQuery( q );
    }
  }












  private void copyField() {
    Document document = getDocument();
    // The field caption is looked up in the Document category before escaping; a blank result does
    // nothing.
    String f = application.getCaption( "Document", document.stringValue( "FieldName" ) );
    if( f != null && f.trim().length() > 0 ) {
      f = Query.escapedName( f );
      String q = document.getValue( "Query" ).stringValue();
      if( q == null )
        q = "";
      // After a dot the field is joined directly, so "Order." plus Amount gives "Order.Amount";
      // otherwise a space separates them.
      if( q.length() > 0 ) {
        char last = q.charAt( q.length() - 1 );
        if( last == '.' )
          q = q + f;
        else
          q = q + " " + f;
      }
      else
        q = q + f;
      setQuery( q );
    }
  }







  private void copyValue() {
    Document document = getDocument();
    String q = document.getValue( "Query" ).stringValue();
    if( q == null )
      q = "";
    // Trailing spaces are trimmed so endsWith("=") sees the operator. With value 5, "Order.Amount"
    // becomes Order.Amount = "5", and "Order.Amount = " becomes the same. When a matching field is
    // known, the value is first formatted and localized.
    q = q.trim();
    String value = document.stringValue( "Value" );
    DocumentField field = getDocumentField();
    if( field != null ) {
      value = field.formatAndLocalize( application, new Value( value ) );
    }
    if( ! q.endsWith( "=" ) )
      q = q + " =";
    q = q + " \"" + value + "\"";
    setQuery( q );
  }







  /**
   * Parses non-script text with the true flag, presets the dropdowns, and rewrites the text in the
   * current locale. Empty text is left alone, and a parse error is shown without changing the
   * text.
   */
  private void normalize() {
    Document document = getDocument();
    if( ! QueryManager.isScript( document ) ) {

      String q = document.stringValue( "Query" );
      if( q != null && q.trim().length() > 0 ) {
        try {
          Query query = QueryManager.parse( q, application, true );
          presetDropdowns( query );
          setQuery( query.toIdql( application ) );
        } catch( ParseException ex ) {
          show( new BsmException( ex ) );
        }
      }
    }
  }







  /**
   * Only a query that is already persisted goes to the personal clipboard; otherwise the user is
   * asked to save first.
   */
  private void toClipboard() {
    if( currentQueryDocument != null &&
        currentQueryDocument.getChangeState().isPersistent() ) {
      ClipboardDocument pc = application.getPersonalClipboard();
      pc.addAndSave( currentQueryDocument );
      pc.save();
    }
    else {
      showMessage( Loc.error( "Please save the document first" ) );
    }
  }


  /**
   * Looks up the instance registered with the application as a component of this type.
   */
  public static QueryManagerView getInstance( Application a ) {
    return a.getComponentOfType( QueryManagerView.class );
  }

}
