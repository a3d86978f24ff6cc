/*
 * Builds the ballot manager screen. It lists the current user's open ballots, then one labelled
 * grid per delegator active today who has open ballots. Each ballot becomes one row document made
 * from a shared "Temp.BallotLine" template. Voting controls and a comment field appear only when
 * at least one listed ballot's workflow config enables voting by the ballot manager. Each update
 * rebuilds everything: it recomputes the voting flags, reinstalls the layout, clears the document
 * and refills the grids. The delegatedBallots map is filled during update and read when a ballot
 * is opened, so the voting view gets the right delegator.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BallotManagerView
    implements
            InstantiatingComponent,
            ApplicationComponent,
            WorkflowStandards {


  /**
   * Tab that holds the own-ballots grid, every delegator label and every delegator grid; outside
   * GUI5 it also names the table whose toggle caption is set.
   */
  private static final String BALLOT_TABLE = "BallotTable";

  /**
   * Shared reference that every SingletonBallotManagerView adopts through setRef in its
   * constructor.
   */
  public static final Gui5Ref REF = new Gui5Ref( "BallotManager" );

  private static Logger logger = Logger.getLogger( "bsm.workflow" );

  private BallotManager manager;

  private View view;

  private Application application;

  private BallotManagerController controller;

  private RapidView rapidView;

  private WorkflowContainer workflowContainer;

  private ActionContext actionContext;

  /**
   * Maps a ballot id to the delegator under whose grid it was listed. It is cleared and refilled
   * on each update, so the user's own ballots have no entry and look up as null.
   */
  private Map<String, WorkflowUser >
      delegatedBallots =
      new HashMap<String, WorkflowUser>();


  /**
   * Row template for ballot lines; it is resolved in the constructor before update first calls
   * createLine.
   */
  private DocumentTemplate template;


  /**
   * Null until the first checkVoting, which lets setupRapidView tell a first build apart from an
   * unchanged setting.
   */
  private Boolean allowVoting = null;
  private Boolean commentRequired = null;


  /**
   * Builds and fills the view through the other constructor, then shows it at once.
   */
  public BallotManagerView(
      Application application,
      BallotManager manager,
      ActionContext actionContext,
      WorkflowContainer workflowContainer ) {

    this( application, manager, actionContext, null, workflowContainer );

    application.show( view );

  }


  /**
   * The steps run in order because each needs the one before: update needs the template to create
   * rows, and setup needs the controller to register it as the view's action listener.
   */
  public BallotManagerView( Application application,
      BallotManager manager,
      ActionContext actionContext,
      Ballot currentBallot,
      WorkflowContainer workflowContainer ) {

    this.application = application;
    this.manager = manager;
    this.workflowContainer = workflowContainer;
    this.actionContext = actionContext;

    template = createTemplate();

    controller =
        new BallotManagerController(
            manager,
            this,
            actionContext,
            workflowContainer );

    setup();

    update();

  }


  /**
   * The singleton view keeps a back reference to this object so that its own update call rebuilds
   * through this class.
   */
  private void setup() {

    view = new SingletonBallotManagerView( application, this );
    view.setActionListener( controller );

  }


  /**
   * Reloads the layout definition only on the first call or when the voting setting flips.
   * Example: the first call with voting off loads without BALLOT_MANAGER_VOTING. A later call
   * where some ballot now allows voting reloads with it. A further call that is still true keeps
   * the loaded rapid view.
   */
  private void setupRapidView() {

    Boolean old = allowVoting;

    checkVoting();

    // The reference comparison works because checkVoting assigns boxed true and false literals,
    // which are the canonical Boolean constants.
    if (
        old == null
            || old != allowVoting ) {

      Set< String > ravDefinitions = new HashSet< String >();

      if ( allowVoting ) {
        ravDefinitions.add( "BALLOT_MANAGER_VOTING" );
      }

      // An unreadable definition file is logged and then rethrown as an unchecked exception, so no
      // view is built without a layout.
      try {

        rapidView =
            new RapidView(
                application,
                this,
                "BallotManagerView.rav",
                ravDefinitions );

      } catch (
          IOException ex ) {

        application.log( ex );
        throw new RuntimeException(
            "Cannot load view definition file 'BallotManagerView.rav'" );
      }

    }


  }


  /**
   * Called from the constructor, from the singleton view and after the confirm dialog deletes an
   * ended ballot. Every step rebuilds the screen from nothing.
   */
  @SuppressWarnings("unchecked")
  public void update() {

    setupRapidView();
    view.clear();
    rapidView.install( view );

    boolean gui5 = application.gui5();

    // Toggle captions are set only outside GUI5; the voting table is looked up only when voting
    // was enabled, because only then is the voting definition loaded.
    if ( !gui5 ) {

      if ( allowVoting ) {

        ( (TableComponent) view.getFromTab( null, "VotingTable" ) ).setToggleCaption(
            application.getCaption( "Workflow", "MultiVote" ) );
      }

      ( (TableComponent) view.getFromTab( null, BALLOT_TABLE ) ).setToggleCaption(
          application.getCaption( "Workflow", "OpenBallots" ) );
    }

    VisualConfig visual =
        application.getComponentOfType( VisualConfig.class );

    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

    DelegationManager delegationManager =
        application.getComponentOfType( DelegationManager.class );


    int color = 0;
    // g tracks the current layout row and moves down with newLine after each added grid or label.
    Geometry g = new Geometry( 1, 1, 0, 0 );

    Document document = view.getDocument();

    // Clearing first stops repeated updates from keeping values added by earlier runs.
    document.clear();


    if (
        allowVoting ) {

      Value
          comment =
          new Value(
              new LocalizedString( "Workflow", "No comment" ).
                  toString( application ) );

      // If any listed workflow requires a comment, the field starts as an empty string value
      // instead of the localized default text.
      if ( commentRequired ) {
        comment = new Value( Value.STRING );
      }

      document.addValue(
          "Comment",
          comment );

      document.setProperty(
          "Comment", "Size",
          new Value( 1000 ) );

      document.setProperty(
          "Comment", "TextRows",
          new Value( 3 ) );

    }


    // Add own ballots to list:

    document.addValue(
        "OwnBallots",
        new Value( Value.COLLECTION ) );
    document.setProperty(
        "OwnBallots", FieldProperty.FullWidth, true );
    document.setProperty(
        "OwnBallots", FieldProperty.ForceReadOnlyList, true );

    setListProperties( document, "OwnBallots" );

    view.addField(
        g,
        "OwnBallots", BALLOT_TABLE );

    // Runs after addField so that the field component it configures can be looked up by name.
    generateColumnConfig( "OwnBallots" );

    g = g.newLine();

    ValueList list = document.collectionValue( "OwnBallots" );

    // Rows whose ballot cannot be turned into a line come back as null and are skipped. In GUI5
    // the index advances only for added rows, so ids a, b and c with b invalid give links at
    // positions 0 and 1.
    List< String > ownBallots = manager.getOpenBallots();

    if ( ownBallots.size() > 0 ) {

      int index = 0;

      for ( String id : ownBallots ) {

        Document
            ballotDocument =
            createLine( id, g, visual, color, directoryService );

        if ( ballotDocument != null ) {

          if ( gui5 ) {

            list.add( new NewDocumentLink( "OwnBallots", index++, getView().getRef(),
                ballotDocument ) );

          } else {

            list.add( new Value( new DocumentLink( ballotDocument ) ) );
          }

        }

      }


    }

    if ( gui5 ) {

      // The grid is pushed to GUI5 explicitly, going from an empty old list to the freshly built
      // one.
      GUI5.updateGrid(
          (Gui5Application) application,
          getView(),
          "OwnBallots",
          new ValueList(),
          list,
          false );

    }


    // Add delegated ballots to list:

    delegatedBallots.clear();

    // Delegators are looked up for the current user on today's local date; only those with at
    // least one open ballot get a label and a grid.
    for (
        User
            delegator :
        delegationManager.getDelegators(
            application.getUser(),
            new PureDate( application.getLocalTime().today() ) ) ) {

      List< String > ballots = manager.getOpenBallots( delegator );

      if ( ballots.size() > 0 ) {

        String
            delegatorName =
            directoryService.getProperty(
                delegator.getClientId(),
                delegator,
                "DisplayName" );

        LocalizedString
            caption =
            new LocalizedString(
                "Delegation",
                "Ballots on behalf of $0",
                delegatorName );

        LabelComponent
            label =
            view.addLabel(
                new Geometry(
                    5, 1, g.getX(), g.getY() ),
                caption.toString( application ),

                BALLOT_TABLE );

        label.setBold( true );

        g = g.newLine();

        // Each delegator's grid field is keyed by display name, for example "DelegatedBallots_"
        // followed by that name.
        String fieldName = "DelegatedBallots_" + delegatorName;

        document.addValue(
            fieldName,
            new Value( Value.COLLECTION ) );
        document.setProperty(
            fieldName, FieldProperty.FullWidth, true );
        document.setProperty(
            fieldName, FieldProperty.ForceReadOnlyList, true );

        setListProperties( document, fieldName );

        view.addField(
            g,
            fieldName, BALLOT_TABLE );

        generateColumnConfig( fieldName );

        // list now points to this delegator's collection, and the rows that follow are added
        // there.
        list = document.collectionValue( fieldName );

        g = g.newLine();

        int index = 0;
        for ( String id : ballots ) {

          Document
              ballotDocument =
              createLine(
                  id,
                  g,
                  visual,
                  color,
                  directoryService );

          if ( ballotDocument != null ) {

            if ( gui5 ) {

              list.add( new NewDocumentLink( fieldName, index++, getView().getRef(),
                  ballotDocument ) );

            } else {

              list.add( new Value( new DocumentLink( ballotDocument ) ) );
            }

            // Only ballots that produced a row are recorded, with the delegator wrapped as a
            // workflow user for the voting view.
            delegatedBallots.put( id, new BsmWorkflowUser( delegator ) );

          }
        }

        if ( gui5 ) {

          GUI5.updateGrid(
              (Gui5Application) application,
              getView(),
              fieldName,
              new ValueList(),
              list,
              false );

        }

      }

    }

    view.redisplay();

  }


  /**
   * Grid settings for the client: no paging, quick search on, slim rows, and opening a row fires
   * the OpenBallot action event.
   */
  private void generateColumnConfig( String fieldName ) {

    FieldComponent gridField = view.getFieldComponentImpl( fieldName );

    ListConfig listConfig = new ListConfig();

    listConfig.setShowPagingControls( false );
    listConfig.setShowQuicksearch( true );
    listConfig.setSlimDisplay( true );
    listConfig.setOpenAction( "actionEvent:OpenBallot" );

    gridField.setListConfig( listConfig );

  }


  /**
   * Marks the collection as a disabled list of Temp.BallotLine rows with no new or report buttons.
   * Its column config starts with the initiation date marked DESC, and rows open through the
   * OpenBallot action.
   */
  private void setListProperties( Document document, String field ) {

    document.setProperty( field, "ShowListTag", true );

    document.setProperty( field, "AllowedDocumentType", "Temp.BallotLine" );

    document.setProperty(
        field, "ColumnConfig",
        "InitiationDate DESC, Initiator, WorkflowDescription, Information, InitComment, BallotDescription, BallotMode, BallotRound" );

    document.setProperty( field, "OpenAction", "actionEvent:OpenBallot" );

    document.setProperty( field, "Enabled", false );

    document.setProperty( field, "ShowNew", false );
    document.setProperty( field, "ShowReport", false );

  }


  /**
   * Returns a filled row document for the ballot, or null when its workflow is no longer valid or
   * the ballot cannot be loaded. A failure to read workflow data still yields a row.
   */
  private Document createLine(
      String id,
      Geometry g,
      VisualConfig visual,
      int color,
      DirectoryService directoryService ) {

    Document document = null;

    try {

      Ballot ballot = manager.getBallot( id );

      if ( ! OsWorkflowUtils.checkIsStillValid( application, ballot ) ) {

        // ballot corresponding to non-existing workflow;
        // no line is created for it:

        logger.log( Level.INFO,
            "Cleaned up workflow for ballot: " + ballot.getId() + " " + ballot.getDescription() );

      } else {

        document = template.createNew( application, null );

      }

      if ( document != null ) {

        // BallotStatus supplies the workflow description, the mode and the round shown in the row.
        BallotStatus
            ballotStatus =
            new BallotStatus(
                application,
                directoryService,
                ballot,
                workflowContainer );

        document.setValue( "Id", ballot.getId() );
        document.setValue( "InitiationDate", new DateTime( ballot.getInitiationDate() ) );
        document.setValue( "Initiator", directoryService.getUserNameForBallot( ballot.getInitiator() ) );
        document.setValue( "WorkflowDescription", ballotStatus.getWorkflowDescription() );

        String initComment = null;
        String comments = null;
        String information = null;

        // Any failure here is logged, and a line still shows with empty comments and possibly
        // null information. A failure inside the loop leaves the information text partly appended.
        try {

          // The empty-string concatenation turns a null mapped value into the text "null". The
          // null checks further down therefore matter only when the read throws before the
          // assignment.
          initComment =
              "" + OsWorkflowUtils.mapStringToObject(
                  workflowContainer.getPropertySet( ballot.getWorkflowId() ).
                      getString( "init_comment" ) );

          comments =
              "" + OsWorkflowUtils.mapStringToObject(
                  workflowContainer.getPropertySet( ballot.getWorkflowId() ).
                      getString( "comments" ) );


          ContextData contextData =
              new ContextData( application, ballot );

          information =
              BallotsAndMail.createLongMessage( contextData, false );

          Map< DocumentField, Value >
              fields =
              BallotsAndMail.getAdditionalFields( contextData );

          // Each additional field appends a line such as "\nAmount: 100", using the field's
          // localized caption and its formatted value.
          for ( DocumentField field : fields.keySet() ) {

            information +=
                "\n" + field.getCaption().toString( application ) + ": " +
                field.formatAndLocalize(
                    application,
                    fields.get( field ) );

          }

        } catch ( Exception e ) {
          logger.error( "Cannot read workflow data for ballot, id: " + id, e );
        }

        document.setValue(
            "InitComment",
            initComment == null ? "" : initComment );

        document.setValue(
            "Comments",
            comments == null ? "" : comments );

        document.setValue(
            "Information",
            information );

        document.setValue(
            "BallotDescription",
            ballot.getDescription() );

        document.setValue(
            "BallotMode",
            ballotStatus.getMode() );

        document.setValue(
            "BallotRound",
            ballotStatus.getLevel() );

      }


    } catch (
        WorkflowException ex ) {

      logger.error( "Cannot load ballot, id: " + id, ex );
    }

    return document;
  }

  /**
   * Reuses the global Temp/BallotLine template if one is registered. Otherwise it builds one from
   * a prototype document and registers it, so later views share it. The field names must match
   * those set in createLine and those listed in the column config.
   */
  private DocumentTemplate createTemplate() {

    DocumentTemplate template = Templates.getGlobalTemplate( "Temp", "BallotLine" );

    if ( template == null ) {

      Document document = new Document( application );

      document.setProperty( "Icon", "ballot" );

      document.setType( "BallotLine" );

      document.addValue( "Id", new Value( Value.STRING ), true );
      document.addValue( "InitiationDate", new Value( Value.DATETIME ) );
      document.addValue( "Initiator", new Value( Value.STRING ) );
      document.addValue( "WorkflowDescription", new Value( Value.STRING ) );
      document.addValue( "Information", new Value( Value.STRING ) );
      document.addValue( "InitComment", new Value( Value.STRING ) );
      document.addValue( "Comments", new Value( Value.STRING ) );
      document.setProperty( "Comments", "Size", new Value( 4000 ) );

      document.addValue( "BallotDescription", new Value( Value.STRING ) );
      document.addValue( "BallotMode", new Value( Value.STRING ) );
      document.addValue( "BallotRound", new Value( Value.STRING ) );

      template = new DocumentBasedTemplate( document, "Temp", false );

      Templates.addGlobalTemplate( "Temp", template );
    }

    return template;

  }


  public View getView() {

    return view;

  }


  /**
   * Passes this view's own state, including the delegated ballots map filled by the last update.
   */
  public void showConfirmDialog( String ballotId ) {

    showConfirmDialog(
        ballotId,
        manager,
        workflowContainer,
        delegatedBallots,
        application,
        actionContext,
        this );

  }


  /**
   * Static so that callers without a ballot manager view can open the dialog; a null view only
   * skips the list refresh after a deletion.
   */
  public static void showConfirmDialog(
      String ballotId,
      BallotManager manager,
      WorkflowContainer workflowContainer,
      Map< String, WorkflowUser > delegatedBallots,
      Application application,
      ActionContext actionContext,
      BallotManagerView view ) {

    application.show(
        getConfirmDialog(
            ballotId,
            manager,
            workflowContainer,
            delegatedBallots,
            application,
            actionContext,
            view ) );

  }


  /**
   * Returns a voting view carrying the ballot's delegator, which is null for own ballots. If the
   * workflow no longer exists, it returns a message view, deletes the stale ballot and refreshes
   * the list. An exception is logged, and the result built so far is returned, which is null if
   * the failure came first.
   */
  public static View getConfirmDialog(
      String ballotId,
      BallotManager manager,
      WorkflowContainer workflowContainer,
      Map< String, WorkflowUser > delegatedBallots,
      Application application,
      ActionContext actionContext,
      BallotManagerView view ) {

    View result = null;

    try {

      Ballot ballot = manager.getBallot( ballotId );


      if ( workflowContainer.checkWorkflowStillExisting( ballot.getWorkflowId() ) ) {

        WorkflowClass
            workflowClass =
            workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );

        WorkflowUser delegator = delegatedBallots.get( ballotId );

        result =
            new VotingView(
                application,
                manager,
                actionContext,
                ballot,
                workflowContainer,
                view,
                workflowClass,
                delegator );

      } else {

        result =
            application.createMessageView(
                new LocalizedString(
                    "Workflow",
                    "Workflow has ended in the meantime" ) );

        manager.delete( ballot );

        if ( view != null ) {

          view.update();

        }

      }

    } catch (
        Exception ex ) {

      logger.error( "Cannot load workflow data", ex );

    }

    return result;

  }


  public Application getApplication() {

    return application;
  }


  /**
   * Null for any ballot that was not listed under a delegator in the last update.
   */
  public WorkflowUser getDelegator( String ballotId ) {

    return delegatedBallots.get( ballotId );

  }


  /**
   * Each flag becomes true if any open ballot, own or delegated today, belongs to a workflow whose
   * config enables it. The two are independent: one ballot may enable voting while another
   * requires comments. Ballots that fail to load are logged and skipped.
   */
  private void checkVoting() {

    allowVoting = false;
    commentRequired = false;

    List< String > ballots =
        manager.getOpenBallots();

    DelegationManager
        delegationManager =
        application.getComponentOfType( DelegationManager.class );

    for (
        User delegator :
        delegationManager.getDelegators(
            application.getUser(),
            new PureDate( application.getLocalTime().today() ) ) ) {

      ballots.addAll( manager.getOpenBallots( delegator ) );

    }


    for (
        String ballotId :
        ballots ) {

      try {

        Ballot ballot = manager.getBallot( ballotId );

        // A null ballot affects neither flag.
        if ( ballot != null ) {

          String
              workflowName =
              workflowContainer.getWorkflowName( ballot.getWorkflowId() );

          WorkflowConfig
              workflowConfig =
              workflowContainer.getWorkflowConfig(
                  application.getClientId(),
                  workflowName );


          if ( workflowConfig.getVoteByBallotManager() ) {
            allowVoting = true;
          }

          if ( workflowConfig.getCommentRequired() ) {
            commentRequired = true;
          }

        }

      } catch (
          Exception ex ) {

        application.log( ex );

      }

    }

  }


}
