/*
 * Builds the toolbar and menu bar of a document form and renders them through the "toolbar"
 * Velocity template. A constructor gathers services and calls init, which creates the standard
 * ToolbarAction buttons from the document's Show... properties, reads VelocityTemplate_ and
 * Action_ properties into sorted maps, and builds a MenuBar with document, edit, view, optional
 * state and back-reference menus, and an actions menu. Each call to show runs update, which clears
 * the quick-button list and the four fixed menus and refills them from the document's current
 * access level and change state. It then adds condition-filtered user actions and Velocity
 * actions. The static groupIcons map is shared by every instance, and init must create
 * statesButton before createMenuBar reads it.
 */
package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.DocumentMenuKey;
import com.cyteto.v20.document.access.RunningBallotsKey;
import com.cyteto.v20.document.access.ShowDeleteKey;
import com.cyteto.v20.document.access.ShowEventLogKey;
import com.cyteto.v20.document.access.ShowFlyerKey;
import com.cyteto.v20.document.access.ShowForumKey;
import com.cyteto.v20.document.access.ShowHistoryKey;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.document.util.Referrers;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.Path;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.FormLayouterCredential;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.stateflow.State;
import com.cyteto.v20.stateflow.StateChange;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.velocity.VelocityContext;

/**
 * Acts as the object that templates see under the name "tag"; they read getButtons,
 * getExtraButtons, getMenuBar, getIsGeneric and getController from it, while init and update
 * decide what those return.
 */
public class ToolbarTag extends AbstractTag implements Constants
{

  /**
   * Template name handed to DirectRenderingIsolatedGuiEntity in show.
   */
  private static final String TEMPLATE_NAME = "toolbar";

  /**
   * Maps an action group name to its icon; installActions fills it from GroupIcon_<group>
   * properties and update reads it. It is static, so it is shared by all toolbars and document
   * types: a group name used by two document types keeps whichever icon was written last.
   * ConcurrentHashMap lets concurrent installs write safely.
   */
  private static Map<String, String> groupIcons = new ConcurrentHashMap<>();

    /* Properties --------------------------------------------------------- */

  /**
   * Tag id
   */
  public String id;

  /**
   * Current document
   */
  private Document document;

  /**
   * Buttons for the different functions
   */
  private ToolbarAction newButton, saveAndCloseButton, saveButton, copyButton,
     reloadButton,
     recalculateButton, deleteButton,
     navigatorButton, toClipboardButton, historyButton,
     propertiesButton, editLayoutButton, validateButton, eventLogButton,
     runningBallotsButton, externalUrlButton, additionalInformationButton,
     hasAdditionalInformationButton, statesButton, flyerButton,
    hasFlyerButton, mailButton, forumButton;

  /**
   * Buttons to perform user actions
   */
  private SortedMap<String, ToolbarAction> actions = new TreeMap<String, ToolbarAction>();
  /**
   * Velocity template actions keyed by their translated caption, so the TreeMap orders them by
   * caption and a second template with the same caption replaces the first; filled by
   * installVelocityTemplates and shown in the view menu by update.
   */
  private SortedMap<String, ToolbarAction> velocityActions = new TreeMap<String, ToolbarAction>();
  /**
   * Everything placed here is copied into the rendering entity by show; "runtime" is added on each
   * show, and "menubar" once createMenuBar has run.
   */
  private Map<String, Object> velocityProps = new HashMap<String, Object>();

  /**
   * Controller for button events
   */
  private ToolbarController controller;

  /**
   * HTML helper
   */
  private HtmlUtils htmlUtils;

  /**
   * Toolbar buttons for quick access located in the toolbar in the top
   * of screen.
   */
  private List<ToolbarAction> buttons;

  /**
   * Menubar
   */
  private MenuBar menubar;

  /**
   * Extra buttons to hide in the menu which are shown in the
   * upper toolbar as configured.
   */
  private SortedMap<String, ToolbarAction> extraButtons;


  /**
   * Visual config of application
   */
  private VisualConfig visualConfig;

  /**
   * Mapping between state id and state to change to
   */
  private Map<String, State> states = new HashMap<String, State>();

  /**
   * Security hooks
   */
  private AccessControlList acl;

  /**
   * Stateflow manager used to determine what state changes can be performed
   */
  private StateFlowManager stateFlowManager;

  /**
   * Passed by update to installButton as the js flag; when true, quick buttons also appear in
   * their drop menu.
   */
  private boolean dropDownEnabled;

  /**
   * Folder holder that getFolder resolves on first use and caches.
   */
  private SimpleObjectAdapter<Folder> folder;

  private Flyer flyer;

  /**
   * Consulted by update to decide whether the mail button is offered for the document type.
   */
  private DirectoryService directoryService;

  /* Constructors ------------------------------------------------------- */

  public ToolbarTag( Document document,
                     WebBasedApplication application,
                     String id,
                     View view,
                     ViewTag viewTag,
                     Flyer flyer,
                     boolean isGeneric,
                     SimpleObjectAdapter<Folder> folder)
  {
    // Looks up every collaborator from the application, then runs the same init as the explicit
    // constructor, with the application also serving as translator.
    super(application, view);
    // Each component comes from the application, so a component missing there reaches init as
    // whatever getComponentOfType returns.
    VisualConfig visualConfig = application.getComponentOfType(VisualConfig.class);
    ConditionManager conditionManager
       = application.getComponentOfType(ConditionManager.class);
    AccessControlList acl = application.getAcl();
    StateFlowManager stateFlowManager = StateFlowManager.getInstance();
    DocumentActionAccessManager documentActionAccessManager
       = application.getComponentOfType(DocumentActionAccessManager.class);
    CollectionManager collectionManager = application.getCollectionManager();
    boolean dropDownEnabled = application.getBrowserInfo().getDropDownEnabled();
    DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
    init( document,
          id,
          view,
          viewTag,
          flyer,
          isGeneric,
          visualConfig,
          conditionManager,
          acl,
          stateFlowManager,
          documentActionAccessManager,
          application,
          application.getClientId(),
          collectionManager,
          dropDownEnabled,
          folder,
          directoryService );
  }

  /**
   * Same setup as the first constructor, but each service is supplied by the caller instead of
   * being looked up; the application is still passed to super.
   */
  public ToolbarTag( Document document,
                     WebBasedApplication application,
                     String id,
                     View view,
                     ViewTag viewTag,
                     Flyer flyer,
                     boolean isGeneric,
                     VisualConfig visualConfig,
                     ConditionManager conditionManager,
                     AccessControlList acl,
                     StateFlowManager stateFlowManager,
                     DocumentActionAccessManager documentActionAccessManager,
                     Translator translator,
                     String clientId,
                     CollectionManager collectionManager,
                     boolean dropDownEnabled,
                     SimpleObjectAdapter<Folder> folder,
                     DirectoryService directoryService)
  {
    // super must run first so that the application and view fields used throughout init are set.
    super(application, view);
    init( document,
          id,
          view,
          viewTag,
          flyer,
          isGeneric,
          visualConfig,
          conditionManager,
          acl,
          stateFlowManager,
          documentActionAccessManager,
          translator,
          clientId,
          collectionManager,
          dropDownEnabled,
          folder,
          directoryService );
  }

  /**
   * Order matters here: the collections and controller come first because every ToolbarAction
   * holds the controller, installVelocityTemplates writes into extraButtons, statesButton must
   * exist before createMenuBar, and menubar must exist before it is put into velocityProps.
   */
  private void init( Document document,
                     String id,
                     View view,
                     ViewTag viewTag,
                     Flyer flyer,
                     boolean isGeneric,
                     VisualConfig visualConfig,
                     ConditionManager conditionManager,
                     AccessControlList acl,
                     StateFlowManager stateFlowManager,
                     DocumentActionAccessManager documentActionAccessManager,
                     Translator translator,
                     String clientId,
                     CollectionManager collectionManager,
                     boolean dropDownEnabled,
                     SimpleObjectAdapter<Folder> folder,
                     DirectoryService directoryService )
  {
    // Fresh containers per instance; update later clears buttons but never recreates it.
    buttons = new ArrayList<>();
    extraButtons = new TreeMap<String, ToolbarAction>();
    htmlUtils = new HtmlUtils();
    this.document = document;
    // Overwrites the field initializer, so the constructor argument always decides.
    this.isGeneric = isGeneric;
    this.visualConfig = visualConfig;
    this.acl = acl;
    this.stateFlowManager = stateFlowManager;
    this.dropDownEnabled = dropDownEnabled;
    this.folder = folder;
    this.flyer = flyer;
    this.directoryService = directoryService;
    // Without a viewTag the controller stays null, every ToolbarAction created below receives a
    // null controller, and the template gets null for both "controller" and "dropTarget".
    if (viewTag != null)
      controller = new ToolbarController( application, this, viewTag );

    // Exposes the tag itself so templates can call its getters.
    velocityProps.put("tag", this);

    velocityProps.put("visualConfig",visualConfig);
    // The application doubles as the translator inside the template.
    velocityProps.put("translator",application);
    velocityProps.put("htmlUtils",htmlUtils);
    velocityProps.put("controller",controller);
    velocityProps.put("dropTarget",controller);
    // jsEnabled and browser are only set when an application is present, so templates must cope
    // with them being absent.
    if ( application != null)
    {
      velocityProps.put("jsEnabled", application.isJavascriptEnabled());
      velocityProps.put("browser", application.getBrowserInfo());
    }

    // If this is a generic form, then add buttons for save, save and close,
    // copy, delete, etc.
    //
    if (isGeneric)
    {
      // Whether a "new from template" button exists is decided by the document, and its visibility
      // is guarded per document type through ShowNewKey.
      if ( document.showNew() )
      {
        newButton = new ToolbarAction( "Create a new document from this template",
           "duplicate", "Duplicate",
           controller, new ShowNewKey(document.getType()), null );
      }

      // Pattern used by most Show... properties: a missing property means show, and only an
      // explicit false hides. For example, with no ShowSaveAndClose the button is created; with
      // ShowSaveAndClose false the field stays null, and installButton later skips the null
      // button.
      if (isGeneric
          && ( document.getProperty("ShowSaveAndClose") == null
            || document.getProperty("ShowSaveAndClose").booleanValue() ) )
      {
        this.saveAndCloseButton =
          new ToolbarAction( "Save and close the document",
                             "saveAndBack",
                             "SaveAndClose",
                             controller, StaticAccessKey.ALL_RIGHTS_KEY,null
          );
      }

      if ( isGeneric && (document.getProperty("ShowSave") == null
                         || document.getProperty("ShowSave").booleanValue() ) )
      {
        this.saveButton =
          new ToolbarAction( "Save the document",
                             "save",
                             "Save",
                             controller,  StaticAccessKey.ALL_RIGHTS_KEY,null );
      }

      if ( isGeneric && (document.getProperty("ShowCopy") == null
                         || document.getProperty("ShowCopy").booleanValue() ) )
      {
        this.copyButton =
          new ToolbarAction( "Copy the document",
                             "copy",
                             "Copy",
                             controller,  StaticAccessKey.ALL_RIGHTS_KEY,null );
        // Copy is flagged to run as an ajax request rather than a full page action.
        copyButton.setAjax( true );
      }

      if (isGeneric && document.showDelete())
      {
        this.deleteButton =
          new ToolbarAction("Delete the document",
                            "delete_document",
                            "Delete",
                            controller, new ShowDeleteKey(document.getType()), null
          );
      }

      // The navigator button is never created in the gui5 interface, whatever ShowNavigator says.
      if ( !application.gui5() && isGeneric
           && ( document.getProperty("ShowNavigator") == null
             || document.getProperty("ShowNavigator").booleanValue() ) )
      {
        this.navigatorButton = new ToolbarAction( "Show this document in the navigator",
          "tree", "Navigator",
          controller, StaticAccessKey.ALL_RIGHTS_KEY, null
        );
      }

      if ( isGeneric
         && ( document.getProperty("ShowToClipboard") == null
           || document.getProperty("ShowToClipboard").booleanValue() ) )
      {
        // In gui5 the same ToClipboard command is presented as copying to the dock, with its own
        // icon.
        String caption = application.gui5() ?
          "Copy this document to the dock"
          : "Copy this document to the clipboard";
        String icon = application.gui5() ?
          "to_dock"
          : "to_clipboard";
        this.toClipboardButton =
          new ToolbarAction( caption,
                             icon,
                             "ToClipboard",
                             controller, StaticAccessKey.ALL_RIGHTS_KEY, null
          );
      }

      if ( isGeneric
         && ( document.getProperty("ShowProperties") == null
           || document.getProperty("ShowProperties").booleanValue() ) )
      {
        this.propertiesButton =
          new ToolbarAction( "Access rights",
                             "lock",
                             "Properties",
                             controller, StaticAccessKey.ALL_RIGHTS_KEY, null );
      }

      // Gated by the ACL check on the form layouter credential instead of a document property.
      if ( isGeneric && acl.enabled( FormLayouterCredential.CREDENTIAL,
                                     false ) )
      {
        this.editLayoutButton =
          new ToolbarAction(
             new LocalizedString("System", "Edit form layout"),
             "reportdesigner",
             "EditLayout",
             controller, StaticAccessKey.ALL_RIGHTS_KEY, null, null
                           );
      }

      if ( !application.gui5() && isGeneric
           && ( document.getProperty("ShowValidate") == null
           || document.getProperty("ShowValidate").booleanValue() ) )
      {
        this.validateButton =
          new ToolbarAction( "Check Document",
                             "ok",
                             "Validate",
                             controller, StaticAccessKey.ALL_RIGHTS_KEY, null );
      }

      // Reverse default compared to the other switches: the event log button appears only when
      // ShowEventLog is present and true.
      if ( isGeneric && ( document.getProperty("ShowEventLog") != null
                          && document.getProperty("ShowEventLog").booleanValue() ) )
      {
        this.eventLogButton =
          new ToolbarAction( "Show event log",
                             "ballot",
                             "EventLog",
                             controller, new ShowEventLogKey(document.getType()), null );
      }

      // Same explicit opt-in rule for ShowWorkflowLog, which controls the running ballots button.
      if ( isGeneric && ( document.getProperty("ShowWorkflowLog") != null
        && document.getProperty("ShowWorkflowLog").booleanValue() ) )
      {
        this.runningBallotsButton =
          new ToolbarAction( "Running ballots",
             "workflow",
             "RunningBallots",
             controller, new RunningBallotsKey(document.getType()), null );
      }

      if ( isGeneric && !application.gui5() &&(document.getProperty("ShowExternalUrl") == null
           || document.getProperty("ShowExternalUrl").booleanValue() ) )
      {
        this.externalUrlButton = new ToolbarAction(
          "Show external url",
          "url",
          "ExternalUrl",
          controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
      }
    }

    // Runs after the controller and extraButtons exist, because it builds actions with the
    // controller and stores some of them in extraButtons.
    installVelocityTemplates( conditionManager );

    // These buttons sit outside the isGeneric block but still test isGeneric, so non-generic forms
    // get none of them.
    if ( isGeneric
         && ( document.getProperty("ShowReload") == null
           || document.getProperty("ShowReload").booleanValue() ) )
    {
      this.reloadButton =
        new ToolbarAction( "Reload Document",
                           "reload",
                           "Reload",
                           controller, StaticAccessKey.ALL_RIGHTS_KEY, null );
    }

    // Only documents with figures get a recalculate button; the tooltip changes when sub-figures
    // exist so the user knows the recalculation goes deep.
    if ( isGeneric && document.hasFigures() )
    {
      String tooltip =
        document.hasSubFigures() ? "Recalculate figures deep"
                                 : "Recalculate figures";
      this.recalculateButton =
        new ToolbarAction( tooltip,
                           "recalculate",
                           "RecalculateFigures",
                           controller, StaticAccessKey.ALL_RIGHTS_KEY, null );
    }

    // Needs both the ShowHistory switch (default on) and ACL visibility for the type's history
    // key.
    if (isGeneric
        && ( document.getProperty("ShowHistory") == null
          || document.getProperty("ShowHistory").booleanValue() )
        && acl.visibleOrNull( new ShowHistoryKey(document.getType()), true ) )
    {
      this.historyButton =
        new ToolbarAction( "Document History",
                           "history",
                           "History",
                           controller, new ShowHistoryKey(document.getType()), null);
    }

    // The property is read once and checked for null before booleanValue, so missing means show.
    Value additionalInformation = document.getProperty("AdditionalInformation");
    if ( isGeneric
       && ( additionalInformation == null
         || additionalInformation.booleanValue() ) )
    {
      // Two variants share the AdditionalInformation command; update picks the "hasdocuments" icon
      // when the document already has additional information.
      this.additionalInformationButton =
        new ToolbarAction( "Additional Information",
                           "documents",
                           "AdditionalInformation",
                           controller, StaticAccessKey.ALL_RIGHTS_KEY, null );

      this.hasAdditionalInformationButton =
        new ToolbarAction( "Additional Information",
                           "hasdocuments",
                           "AdditionalInformation",
                           controller,  StaticAccessKey.ALL_RIGHTS_KEY, null );
    }

    // Only documents under a state flow get the statesButton; createMenuBar builds the state menu
    // only when this field is non-null.
    if ( isGeneric && stateFlowManager.hasStateFlows( document ) )
    {
      this.statesButton =
        new ToolbarAction( new LocalizedString( "Menu", "Show all" ),
                           "workflow",
                           "ShowAllStateChanges",
                           controller, StaticAccessKey.ALL_RIGHTS_KEY, null, null );
    }

    // Builds the menus from the fields set above; update relies on the menus named document, edit,
    // view and actions existing.
    createMenuBar( visualConfig, viewTag, acl );
    velocityProps.put("menubar", menubar);

    // The flyer button needs a flyer service, a FlyerFolder property naming the folder, and ACL
    // visibility; getFolder later depends on FlyerFolder being present.
    if (isGeneric
      && flyer != null
      && document.getProperty("FlyerFolder") != null
      && acl.visibleOrNull(new ShowFlyerKey(document.getType()), true))
    {
      this.flyerButton = new ToolbarAction("DocFlyer", "folder", "Flyer",
        controller, new ShowFlyerKey(document.getType()), null);
      // The filled-folder variant is chosen by update when the folder already contains files.
      this.hasFlyerButton = new ToolbarAction("DocFlyer", "folder_filled", "Flyer",
        controller, new ShowFlyerKey(document.getType()), null);
    }

    Value mail = document.getProperty("Mailer");
    // The mail button exists only with a full mailer configuration, and then follows the usual
    // missing-means-show rule for the Mailer property.
    if ( isGeneric
         && BsmMailer.getInstance().getConfig().isFullMailer() )
    {
      if ( mail == null || mail.booleanValue() )
      {
        this.mailButton =
          new ToolbarAction( "Mail",
                             "mail",
                             "Mail",
                             controller, StaticAccessKey.ALL_RIGHTS_KEY, null );
      }
    }

    Value forum = document.getProperty("Forum");
    // The forum needs the Forum module, an explicit true Forum property, the gui5 interface and
    // ACL visibility of the type's ShowForumKey.
    if ( isGeneric && application.hasModule("Forum")
      && forum != null && forum.booleanValue() )
    {
      if ( application.gui5() )
      {
        ShowForumKey showForumKey = new ShowForumKey( document.getType() );
        if ( acl.visibleOrNull( showForumKey, true ) )
        {
          this.forumButton =
            new ToolbarAction( "Forum",
              "forum",
              "Forum",
              controller, showForumKey, null );
        }
      }
    }

    // Fills this instance's actions and extraButtons maps and records the registered action names
    // in the collection manager.
    installActions( translator,
                    clientId,
                    collectionManager,
                    document,
                    conditionManager,
                    controller,
                    actions,
                    extraButtons,
                    acl,
                    documentActionAccessManager );
  }

  /**
   * Installs the user defined actions of the document and stores the names of
   * the registered actions in the collection manager.
   *
   * @param actions This map will contain the user defined actions shown in the
   *                actions menu. This method will fill this map. Can be null.
   * @param extraButtons This map will contain further actions with the name prefix
   *                     "UserAction_". This is only used for the toolbar.
   */
  public static void installActions( Translator translator,
                                     String clientId,
                                     CollectionManager collectionManager,
                                     Document document,
                                     ConditionManager conditionManager,
                                     ToolbarController controller,
                                     SortedMap<String, ToolbarAction> actions,
                                     SortedMap<String, ToolbarAction> extraButtons,
                                     AccessControlList acl,
                                     DocumentActionAccessManager documentActionAccessManager )
  {
    // Reads every property named Action_<name>, checks access for each, and registers the short
    // names under ViewActions_<type>. When the actions map is non-null it also builds the menu
    // actions and toolbar-only extra buttons. With a null actions map, as installActionsCollection
    // passes, only registration happens, so conditionManager, controller and extraButtons are
    // never touched.
    String documentType = document.getType();

    // Names of the registered actions, stored in the collection manager.
    ValueList registeredActions = new ValueList();

    // The order of registeredActions follows the property map's key order, while menu order comes
    // from the sorted maps.
    for ( String propertyName : document.getProperties().keySet() )
    {
      if ( !propertyName.startsWith("Action_") )
        continue; // not an action

      // actionName is the part after the Action_ prefix and may still contain a sort key.
      String actionName = StringUtils.after( propertyName, "Action_" );

      String shortName = actionName;
      String sortKey = null;
      // An optional "__" splits sort key from short name. For "Action_010__Approve", keySep is 3,
      // sortKey is "010" and shortName is "Approve"; for "Action_Approve" the sort key is the
      // translated caption of "Approve". shortName keys the companion properties (Condition_,
      // Caption_, Icon_ ...), while the full actionName forms the command name.
      int keySep = actionName.indexOf("__");
      if ( keySep == -1 )
      {
        // No sort key given as 'sort key __ short name'. Sort by the
        // translated caption of the action.
        sortKey = translator.getCaption("Action" , shortName);
      }
      else
      {
        sortKey = actionName.substring( 0, keySep );
        shortName = actionName.substring( keySep + 2 );
      }

      // An action refused here is neither registered nor shown anywhere.
      if ( checkAccess( document, documentActionAccessManager, acl, documentType, shortName ) )
      {
        // ShowInList false only keeps the name out of the registered list; the action can still
        // appear in the menus below.
        Value showInList = document.getProperty("ShowInList_" + shortName);

        // Add action as registered, regardless of whether it will be displayed
        // in any menu or not.
        if ( showInList == null || showInList.booleanValue() )
        {
          registeredActions.add( new Value( shortName ) );
        }

        // A null map means the caller only wants registration, without GUI objects.
        if ( actions != null )
        {
          Value conditionName = document.getProperty("Condition_" + shortName);
          Condition condition = null;
          // Conditions are resolved per client from the named condition; a missing Condition_
          // property leaves the action always available.
          if ( conditionName != null )
            condition = conditionManager.get(clientId, conditionName.stringValue());

          LocalizedString caption = new LocalizedString("Action", shortName);
          Value captionProperty = document.getProperty("Caption_" + shortName);
          // A Caption_ property replaces the action name as the translation key for the caption.
          if ( J.notNull(captionProperty) )
            caption = new LocalizedString("Action", captionProperty.stringValue());

          Value showCaptionInBar = document.getProperty("ShowCaptionInBar_" + shortName);

          Value iconOnly = document.getProperty("IconOnly_" + shortName);
          // IconOnly_ makes the action a toolbar-only extra button under the command
          // UserAction_<actionName>; it does not enter the actions menu.
          if (iconOnly != null)
          {
            ToolbarAction action =
               new ToolbarAction( caption,
                                  iconOnly.stringValue(),
                                  "UserAction_" + actionName,
                                  controller,
                                  StaticAccessKey.ALL_RIGHTS_KEY, condition, null );
            if ( showCaptionInBar != null )
              action.setShowCaptionInBar( showCaptionInBar.booleanValue() );
            // Keyed by sort key, so two actions with the same sort key or the same translated
            // caption leave only the last one in iteration order.
            extraButtons.put(sortKey, action);
          }
          else
          {
            String icon = null;
            Value iconName = document.getProperty("Icon_" + shortName);
            if (iconName != null)
              icon = iconName.stringValue();

            // MenuIcon_ overrides Icon_ for the menu entry and also for the extra button built
            // below. For example, Icon_X "a" with MenuIcon_X "b" gives icon "b" in both places.
            String menuIcon = null;
            Value menuIconName = document.getProperty("MenuIcon_" + shortName);
            if ( menuIconName != null )
            {
              menuIcon = menuIconName.stringValue();
              icon = menuIcon;
            }

            // Records the icon for the action's group so that update can hand it to the actions
            // menu.
            String group = document.getPropertyString( "Group_" + shortName, null );
            if ( group != null )
            {
              String groupIcon = document.getPropertyString( "GroupIcon_" + group, null );
              if ( groupIcon != null )
                groupIcons.put( group, groupIcon );
            }

            ToolbarAction action =
              new ToolbarAction( caption,
                                 icon,
                                 actionName,
                                 controller,
                                 StaticAccessKey.ALL_RIGHTS_KEY,
                                 condition,
                                 group );
            if ( showCaptionInBar != null )
              action.setShowCaptionInBar( showCaptionInBar.booleanValue() );
            actions.put( sortKey, action );

            // Only Icon_, not MenuIcon_ alone, adds a second copy of the action as a toolbar extra
            // button.
            if (iconName != null)
            {
              action = new ToolbarAction( caption,
                                 icon,
                                 "UserAction_" + actionName,
                                 controller,
                                 StaticAccessKey.ALL_RIGHTS_KEY, condition, null );
              extraButtons.put(sortKey, action);
            }
          }
        }
      }
    }

    // Written even when no action qualified, which replaces any earlier list for this type with an
    // empty one.
    collectionManager.put( "ViewActions_" + document.getType(), registeredActions );
  }


  /**
   * Works like installActions for VelocityTemplate_<name> properties, but with no access check and
   * no "__" sort key. The sort key is always the caption translated by the application. IconOnly_
   * entries become extra buttons with the UserAction_ prefix, Icon_ entries also add an extra
   * button with the VelocityAction_ prefix, and all others go to velocityActions.
   */
  private void installVelocityTemplates( ConditionManager conditionManager )
  {
    for ( String propertyName : document.getProperties().keySet() )
    {
      if ( !propertyName.startsWith("VelocityTemplate_") )
        continue;

      String actionName = StringUtils.after( propertyName, "VelocityTemplate_" );

      LocalizedString caption =
         new LocalizedString("VelocityTemplate", actionName );
      // Sorting by translated caption means the menu order depends on the user's language.
      String sortKey = caption.toString(application);

      // Reads the same Condition_, IconOnly_, Icon_ and MenuIcon_ property names as user actions,
      // so a template and a user action with the same name share these settings.
      Value conditionName = document.getProperty("Condition_" + actionName);
      Condition condition = null;
      if ( conditionName != null )
        condition = conditionManager.get(application.getClientId(),
                                         conditionName.stringValue());

      Value iconOnly = document.getProperty("IconOnly_" + actionName);
      if (iconOnly != null)
      {
        ToolbarAction action =
           new ToolbarAction( caption,
                              iconOnly.stringValue(),
                              "UserAction_" + actionName,
                              controller, StaticAccessKey.ALL_RIGHTS_KEY, condition, null );
        extraButtons.put(sortKey, action);
      }
      else
      {
        String icon = null;
        Value iconName = document.getProperty("Icon_" + actionName);
        if (iconName != null)
          icon = iconName.stringValue();

        String menuIcon = null;
        Value menuIconName = document.getProperty("MenuIcon_"+actionName);
        if ( menuIconName != null )
        {
          menuIcon = menuIconName.stringValue();
          icon = menuIcon;
        }

        ToolbarAction action = new ToolbarAction(caption, icon, actionName, controller, StaticAccessKey.ALL_RIGHTS_KEY, condition, null);
        velocityActions.put(sortKey, action);

        if (iconName != null)
        {
          action = new ToolbarAction(caption, icon, "VelocityAction_" + actionName, controller, StaticAccessKey.ALL_RIGHTS_KEY, condition, null);
          extraButtons.put(sortKey, action);
        }
      }
    }
  }


  /**
   * Two stages. If the DocumentActionAccessManager disables the short name for the type, the
   * result is false. Otherwise an optional Credentials_<shortName> property is checked through the
   * ACL, and without that property the action is allowed.
   */
  private static boolean checkAccess( Document document,
                                      DocumentActionAccessManager accessManager,
                                      AccessControlList acl,
                                      String documentType,
                                      String shortName )
  {
    boolean enabled = accessManager.isEnabled( documentType, shortName );
    if ( enabled )
    {
      Value credential = document.getProperty( "Credentials_" + shortName );
      if ( credential != null )
        return acl.enabledOrNull( new Credential( credential.stringValue(), null ),
                                  true );
      else
        return true;
    }
    else
      return false;
  }

  /* Accessors ---------------------------------------------------------- */

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  /* Tag implementation ------------------------------------------------- */

  public void handle( Request request )
  {
  }

  /**
   * Refreshes the buttons and menus before each render so they reflect the document's current
   * access and change state, then renders the template directly with all collected properties.
   */
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException
  {
    // Runs the base class's show first; a GuiRuntimeException from it propagates, while failures
    // after it are caught below.
    super.show(guiRuntime, parentContext, extra, supportGui4 );
    try
    {
      update();
      velocityProps.put("runtime", guiRuntime);

      // The cast sits inside the try, so a non-servlet application ends up in the catch block like
      // any rendering failure.
      ServletApplication application = (ServletApplication)this.application;
      DirectRenderingIsolatedGuiEntity entity =
        new DirectRenderingIsolatedGuiEntity( application,
                                              TEMPLATE_NAME,
          ServletApplication.LATE_PERFORMER );
      entity.putAll( velocityProps );
      entity.renderDirect( guiRuntime, parentContext, supportGui4 );
    }
    catch( Exception ex)
    {
      // Errors are logged and shown to the user instead of being thrown, so a broken toolbar does
      // not abort the surrounding view.
      this.application.log( ex );
      this.application.show( ex );
    }
  }


  /**
   * Creates the menu bar.
   *
   * @param viewTag Can be null, but then, some menus do not work properly
   */
  private void createMenuBar(VisualConfig visualConfig, ViewTag viewTag, AccessControlList acl)
  {
    // The root model holds three fixed menus, document, edit and view, which update clears and
    // refills on every show; the state and back-reference menus built here are not cleared by
    // update.
    boolean dropDown = visualConfig.getStandardMenusDropDown();
    SimpleDropMenuModel menus =
       new SimpleDropMenuModel(null, null, null, null, StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 1, null);
    menus.addChild(new SimpleDropMenuModel("document", new LocalizedString("Menu", "Document"), null, null, "250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));
    menus.addChild(new SimpleDropMenuModel("edit", new LocalizedString("Menu", "Edit"), null, null, "250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));
    menus.addChild(new SimpleDropMenuModel("view", new LocalizedString("Menu", "View"), null, null, "250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));

    // Rebuilt together with the menu so that stateChange lookups by id match the entries offered.
    // A target state reachable through several changes gets several menu entries but only one map
    // entry.
    if ( statesButton != null )
    {
      states.clear();
      DropMenuModel stateFlowMenu =
        new SimpleDropMenuModel( "stateflow", new LocalizedString("Menu", "State"),
                                 null, null, "300px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, null );
      stateFlowMenu.addChild( statesButton );
      for ( StateChange stateChange : stateFlowManager.getPossibleStateChanges(document) )
      {
        for ( State state : stateChange.getTargetStates() )
        {
          stateFlowMenu.addChild(
            new ToolbarAction( state.getCaption(),
                               null,
                               "StateChange_" + state.getId(),
                               controller, StaticAccessKey.ALL_RIGHTS_KEY, null, null ) );
          states.put( state.getId(), state );
        }
      }
      menus.addChild(stateFlowMenu);
    }

    // The back-references menu is on unless the system property is set to something other than
    // "1". It also needs the ACL menu right, and either a viewTag or gui5.
    if (System.getProperty("bsm.gui.showBackReferencesInDocument", "1").equals("1")
        && acl.enabledOrNull(new DocumentMenuKey("reference"), true)
        && ( viewTag != null || application.gui5() ) )
    {
      SelectedAction selectedBackReferenceAction = null;
      if ( viewTag != null )
        selectedBackReferenceAction = viewTag.getSelectedBackReferenceAction();

      DropMenuModel referenceMenu =
        new SimpleDropMenuModel("reference", new LocalizedString("Menu", "Back references"), null, null, "300px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, selectedBackReferenceAction);
      menus.addChild(referenceMenu);
      // A new, unsaved document has no referrers yet, so its back-reference menu stays empty.
      if ( document.getChangeState() != ChangeState.New )
      {
        // Reference finders come from the view's document, and each entry needs ACL visibility of
        // its finder's key.
        List<Referrers.ReferenceFinder> referenceFinders = Referrers.getReferenceFinders(view.getDocument());
        for (Referrers.ReferenceFinder finder : referenceFinders)
        {
          if ( acl.visible( finder.getAcl(), true ) )
            referenceMenu.addChild(new ToolbarAction(finder.getCaption(), finder.getIcon(), "Referrer_" + finder.getName(), controller, finder.getAcl(), null, null));
        }
      }
    }

    // The actions menu is added last and stays empty here; update fills it with the user actions
    // that pass their conditions.
    SelectedAction selectedAction = null;
    if ( viewTag != null )
      selectedAction = viewTag.getSelectedAction();
    menus.addChild(new SimpleDropMenuModel("actions", new LocalizedString("Menu", "Actions"), null, null, "350px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, selectedAction));
    // All menus become part of one MenuBar together with the visual config and ACL.
    menubar = new MenuBar(application, menus, "perform", 0, visualConfig, acl);
  }


  /**
   * Collects candidate buttons in a map keyed by button type name, installs configured quick
   * buttons first in their configured order, then the rest, then appends user and Velocity
   * actions. A candidate whose button field is null is dropped silently by installButton.
   */
  public void update()
  {
    Map<String, ButtonContext> visibleButtons = new HashMap<String, ButtonContext>();

    // Clear all buttons
    SimpleDropMenuModel documentMenu = (SimpleDropMenuModel) menubar.getMenu("document");
    // The casts rely on createMenuBar having built these menus as SimpleDropMenuModel instances.
    SimpleDropMenuModel editMenu = (SimpleDropMenuModel) menubar.getMenu("edit");
    SimpleDropMenuModel viewMenu = (SimpleDropMenuModel) menubar.getMenu("view");
    SimpleDropMenuModel actionsMenu = (SimpleDropMenuModel) menubar.getMenu("actions");
    buttons.clear();
    documentMenu.clear();
    editMenu.clear();
    viewMenu.clear();
    actionsMenu.clear();

    // The code treats access as ordered levels compared with >=. For example, a persistent
    // document opened with WRITE but below FULL offers Save and Copy but neither Duplicate nor
    // Delete.
    byte access = document.getAccess();
    ChangeState changeState = document.getChangeState();

    // Collect the buttons to show
    if ( changeState.isPersistent() && access >= Access.FULL  )
      visibleButtons.put(ToolbarButton.Type.Duplicate.name(),
         new ButtonContext(ToolbarButton.Type.Duplicate, newButton, documentMenu));
    // SaveAndClose is only a candidate when it is configured as a quick toolbar button and the
    // user may write.
    if ( visualConfig.getToolbarQuickButtons().contains( new Value("SaveAndClose") )
       && access >= Access.WRITE )
      visibleButtons.put(ToolbarButton.Type.SaveAndClose.name(),
         new ButtonContext(ToolbarButton.Type.SaveAndClose, saveAndCloseButton, documentMenu));
    if (access >= Access.WRITE)
      visibleButtons.put(ToolbarButton.Type.Save.name(),
         new ButtonContext(ToolbarButton.Type.Save, saveButton, documentMenu));
    if ( changeState.isPersistent() )
      visibleButtons.put(ToolbarButton.Type.Copy.name(),
         new ButtonContext(ToolbarButton.Type.Copy, copyButton, documentMenu));
    if ( changeState.isPersistent() && access >= Access.FULL )
      visibleButtons.put(ToolbarButton.Type.Delete.name(),
         new ButtonContext(ToolbarButton.Type.Delete, deleteButton, documentMenu));
    // TODO: Only show navigator button if document is in navigator
    // TODO: Add check for rights to make document the new navigator selected node
    visibleButtons.put(ToolbarButton.Type.Navigator.name(),
       new ButtonContext(ToolbarButton.Type.Navigator, navigatorButton, viewMenu));
    if ( changeState.isPersistent() )
      visibleButtons.put(ToolbarButton.Type.ToClipboard.name(),
         new ButtonContext(ToolbarButton.Type.ToClipboard, toClipboardButton, documentMenu));

    // Additional information also needs a datastore, and which of the two variants is used depends
    // on whether the document already has some.
    if ( changeState.isPersistent()  && document.getDatastore() != null )
    {
      if ( document.hasAdditionalInformation() )
        visibleButtons.put(ToolbarButton.Type.AdditionalInformation.name(),
           new ButtonContext(ToolbarButton.Type.AdditionalInformation, hasAdditionalInformationButton, viewMenu));
      else
        visibleButtons.put(ToolbarButton.Type.AdditionalInformation.name(),
           new ButtonContext(ToolbarButton.Type.AdditionalInformation, additionalInformationButton, viewMenu));
    }

    // Properties needs exactly ALL_RIGHTS, not just a level at or above it.
    if ( access == Access.ALL_RIGHTS )
      visibleButtons.put(ToolbarButton.Type.Properties.name(),
         new ButtonContext(ToolbarButton.Type.Properties, propertiesButton, editMenu));

    // EditLayout is always a candidate; whether it shows depends on init having created the
    // button.
    visibleButtons.put(ToolbarButton.Type.EditLayout.name(),
       new ButtonContext(ToolbarButton.Type.EditLayout, editLayoutButton, editMenu));

    // History button
    HistoryManager historyManager = HistoryManager.getInstance();
    // HistoryManager may be null, and the manager must also accept this document.
    if ( changeState.isPersistent() && historyManager != null && historyManager.accept( document ) )
      visibleButtons.put(ToolbarButton.Type.History.name(),
         new ButtonContext(ToolbarButton.Type.History, historyButton, viewMenu));

    if (externalUrlButton != null)
      visibleButtons.put(ToolbarButton.Type.ExternalUrl.name(),
         new ButtonContext(ToolbarButton.Type.ExternalUrl, externalUrlButton, viewMenu));

    if (eventLogButton != null)
      visibleButtons.put(ToolbarButton.Type.EventLog.name(),
         new ButtonContext(ToolbarButton.Type.EventLog, eventLogButton, viewMenu));

    if (runningBallotsButton != null)
      visibleButtons.put(ToolbarButton.Type.WorkflowLog.name(),
         new ButtonContext(ToolbarButton.Type.WorkflowLog, runningBallotsButton, viewMenu));

    visibleButtons.put(ToolbarButton.Type.Validate.name(),
       new ButtonContext(ToolbarButton.Type.Validate, validateButton, editMenu));
    if ( changeState.isPersistent() )
    {
      visibleButtons.put(ToolbarButton.Type.Reload.name(),
         new ButtonContext(ToolbarButton.Type.Reload, reloadButton, documentMenu));
      visibleButtons.put(ToolbarButton.Type.Reload.name(),
         new ButtonContext(ToolbarButton.Type.Reload, reloadButton, editMenu));
    }
    if ( changeState.isPersistent() )
      visibleButtons.put(ToolbarButton.Type.RecalculateFigures.name(),
      new ButtonContext(ToolbarButton.Type.RecalculateFigures, recalculateButton, editMenu));

    if ( statesButton != null && changeState.isPersistent() )
      visibleButtons.put(ToolbarButton.Type.StateChanges.name(),
         new ButtonContext(ToolbarButton.Type.StateChanges, statesButton, editMenu));

    if (flyerButton != null && changeState.isPersistent())
    {
      // Resolved lazily and cached, so the folder lookup happens at most once per successful
      // resolution.
      Folder folder = getFolder();
      if (folder != null && folder.hasFiles(true))
        visibleButtons.put(ToolbarButton.Type.Flyer.name(), new ButtonContext(
           ToolbarButton.Type.Flyer, hasFlyerButton, editMenu));
      else
        visibleButtons.put(ToolbarButton.Type.Flyer.name(), new ButtonContext(
           ToolbarButton.Type.Flyer, flyerButton, editMenu));
    }

    if (forumButton != null && changeState.isPersistent())
      visibleButtons.put(ToolbarButton.Type.Forum.name(),
        new ButtonContext(ToolbarButton.Type.Forum, forumButton, viewMenu));

    // Show the mailer button only if there are people to receive
    if (changeState.isPersistent() &&
      (directoryService.mayReceiveInternalMail(document.getType())
      || directoryService.mayReceiveExternalMail(document.getType())))
      visibleButtons.put(ToolbarButton.Type.Mail.name(), new ButtonContext(
        ToolbarButton.Type.Mail, mailButton, editMenu));

    // Add quick buttons to the tool bar
    for (Value value : visualConfig.getToolbarQuickButtons())
    {
      // Keys are enum names, so configured quick buttons must use names such as "Save". Removing
      // the entry keeps the second loop from installing it again.
      if (visibleButtons.containsKey(value.stringValue()))
      {
        ButtonContext context = visibleButtons.get(value.stringValue());
        installButton( context.button, dropDownEnabled, context.id, context.menu );
        visibleButtons.remove(value.stringValue());
      }
    }

    // Any remaining buttons go solely to the dropmenus
    for (ButtonContext context : visibleButtons.values())
      installButton( context.button, dropDownEnabled, context.id, context.menu );

    // Add all user defined actions. This is shown depending on the ShowActions
    // intermediate property.
    if ( ( document.getProperty("ShowActions") == null
           || document.getProperty("ShowActions").booleanValue() )
         && actions.size() > 0
         && access >= Access.READ
         && changeState.isPersistent() )
    {
      // Runs only when ShowActions is not false, the user can read, and the document is
      // persistent. Actions come in sort-key order, and conditions are evaluated on every update
      // with messages suppressed.
      for ( ToolbarAction action : actions.values() )
      {
        // Show the button if no condition is set
        boolean actionAvailable = true;

        Condition condition = action.getCondition();
        if ( condition != null )
        {
          // Only a True result shows the action; any other result hides it.
          ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
          if (result != ConditionResult.Type.True)
            actionAvailable = false;
        }

        if (actionAvailable)
        {
          String icon = action.getIcon();
          // User actions without an icon fall back to the "perform" icon in the menu.
          if ( icon == null )
            icon = "perform";

          String groupName = action.getGroup();
          if ( groupName != null )
          {
            String groupIcon = groupIcons.get( groupName );
            // Group icons come from the shared static map and may be null when no GroupIcon_
            // property was seen for the group.
            actionsMenu.setGroupIcon( groupName, groupIcon );
          }

          // A new action is built with the USERACTION prefix on the full action name, including
          // any sort key, so the stored action keeps its own command name.
          actionsMenu.addChild(
            new ToolbarAction( action.getCaption(),
                               icon,
                               "USERACTION" + action.getName(),
                               controller,
                               action.getAccessControlKey(),
                               action.getCondition(),
                               action.getGroup() ) );
        }
      }
    }

    // Add all velocity actions
    if ( velocityActions.size() > 0 && access >= Access.READ )
    {
      // Velocity actions do not depend on ShowActions or on the document being persistent; they
      // only need read access and a True or absent condition.
      for ( ToolbarAction action : velocityActions.values() )
      {
        // Show the button if no condition is set
        boolean actionAvailable = true;

        Condition condition = action.getCondition();
        if ( condition != null )
        {
          ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
          if (result != ConditionResult.Type.True)
            actionAvailable = false;
        }


        if (actionAvailable)
        {
          String icon = action.getIcon();
          if ( icon == null )
            icon = "printer";

          // They go to the view menu with the default icon "printer" and the command prefix
          // VELOCITYACTION.
          viewMenu.addChild(
            new ToolbarAction( action.getCaption(),
                               icon,
                               "VELOCITYACTION" + action.getName(),
                               controller,
                               action.getAccessControlKey(),
                               action.getCondition(),
                               action.getGroup() ) );
        }
      }
    }
  }

  /**
   * Puts one button into the quick toolbar, its drop menu, or both. For example, a quick button
   * with js false goes only to the toolbar; with js true it goes to both; a non-quick button goes
   * only to the menu, and only if the ACL allows that menu.
   */
  private void installButton( ToolbarAction button,
                              boolean js,
                              ToolbarButton.Type buttonId,
                              SimpleDropMenuModel dropMenu )
  {
    if (button != null)
    {
      // Quick status comes from the visual config for the button's type, not from the order of the
      // quick-button loop in update.
      boolean showQuick = ( visualConfig.isQuickButton(buttonId) );
      boolean allowMenu =
         acl.enabledOrNull( new DocumentMenuKey( dropMenu.getName() ), true );
      // Identity comparison stops the same ToolbarAction object from being added to the quick list
      // twice; a repeat is treated as non-quick and can still reach the menu.
      for ( ToolbarAction existing : buttons )
      {
        if ( button == existing )
        {
          showQuick = false;
          break;
        }
      }

      if (showQuick)
        buttons.add(button);
      if ( allowMenu && ( js || !showQuick ) )
        dropMenu.addChild(button);
    }
  }


  /**
   * Holds a candidate until update decides where it goes; the button may be null when init did not
   * create it.
   */
  private class ButtonContext
  {

    ToolbarButton.Type id;
    ToolbarAction button;
    SimpleDropMenuModel menu;

    public ButtonContext(ToolbarButton.Type id, ToolbarAction button, SimpleDropMenuModel menu)
    {
      this.id = id;
      this.button = button;
      this.menu = menu;
    }
  }

  public Controller getController()
  {
    // May be null when the tag was built without a viewTag.
    return controller;
  }


  public boolean isVisible( ToolbarAction button )
  {
    // Checks the button's access key through the ACL with false as the second argument, unlike the
    // true used for the menu checks.
    return acl.enabledOrNull( button.getAccessControlKey(), false );
  }


  /**
   * Referrer entry point of button.
   */
  protected void referrer( String propertyName )
  {
    // The reference lookup itself is done by Migration, using this tag's document and menubar.
    Migration.referrer( propertyName, application, document, menubar );
  }

  /**
   * Registers the actions collection of the document without a GUI.
   */
  public static void installActionsCollection( Document document )
  {
    // Runs the registration part of installActions without any GUI: the application acts as
    // translator and supplies the client id, collection manager and ACL, and the null maps skip
    // all button creation.
    Application application = document.getApplication();
    DocumentActionAccessManager documentActionAccessManager  =
       application.getComponentOfType(DocumentActionAccessManager.class);

    installActions( application,
                    application.getClientId(),
                    application.getCollectionManager(),
                    document,
                    null,
                    null,
                    null,
                    null,
                    application.getAcl(),
                    documentActionAccessManager );
  }

  /**
   * Entry point of stateChange button
   */
  public void stateChange( String stateId )
  {
  }


  /**
   * Entry point of the show all state changes button
   */
  public void showAllStateChanges()
  {
    // Delegates to Migration with the view and the state flow manager kept from init.
    Migration.showAllStateChanges( view, stateFlowManager );
  }


  /**
   * Gets all buttons which are currently to show.
   *
   * @return Filtered buttons
   */
  public Collection<ToolbarAction> getButtons()
  {
    // Builds a new list on every call, evaluating each condition at that moment; buttons without a
    // condition always pass, others only on a True result.
    List<ToolbarAction> visibleButtons = new ArrayList<ToolbarAction>();
    for (ToolbarAction button : buttons)
    {
      Condition condition = button.getCondition();
      if ( condition != null )
      {
        ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
        if (result == ConditionResult.Type.True)
          visibleButtons.add(button);
      }
      else
      {
        visibleButtons.add(button);
      }
    }

    return visibleButtons;
  }


  /**
   * Gets all extra buttons which are hidden in the menu but can be applied for
   * the upper toolbar as an option.
   *
   * @return Filtered extra buttons.
   */
  public Collection<ToolbarAction> getExtraButtons()
  {
    // Same condition filter over the extra buttons, returned in sort-key order.
    List<ToolbarAction> visibleButtons = new ArrayList<ToolbarAction>();
    for ( ToolbarAction button : extraButtons.values() )
    {
      Condition condition = button.getCondition();
      if ( condition != null )
      {
        ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
        if (result == ConditionResult.Type.True)
          visibleButtons.add(button);
      }
      else
      {
        visibleButtons.add(button);
      }
    }

    return visibleButtons;
  }


  /**
   * Its initializer runs before the constructor body, so the value assigned in init always wins.
   */
  private boolean isGeneric = true;

  /**
   * Used by normal Velocity templates
   */
  public boolean getIsGeneric()
  {
    // Named getIsGeneric so that templates can read it as the isGeneric property.
    return isGeneric;
  }


  /**
   * Resolves the flyer folder from the FlyerFolder property on first use. A failed lookup is only
   * logged and leaves the holder unresolved, so the next call tries again; the result can be null.
   * update calls it only when flyerButton exists, which already required FlyerFolder.
   */
  public Folder getFolder()
  {
    if (!folder.isResolved() && flyer != null )
    {
      try
      {
        Document document = view.getDocument();
        Path folderPath =
          new Path(document.getProperty("FlyerFolder").stringValue());
        folder.set( flyer.getFolder(folderPath, document, false) );
      }
      catch ( Exception ex )
      {
        application.log( ex );
      }
    }

    return folder.get();
  }

  /**
   * Get the menubar
   *
   * @return menubar
   */
  public MenuBar getMenuBar()
  {
    // Built once in init; update clears and refills its fixed menus on every show.
    return menubar;
  }
}
