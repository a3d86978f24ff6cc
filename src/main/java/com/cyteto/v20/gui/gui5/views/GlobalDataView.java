/*
 * Keeps, in one backing document, fields about the signed-in user and general display settings:
 * display name, profile image, currency, working hours, column size mode and a date, plus typed
 * sample fields. The user menu and toolbar are also stored in the document as JSON strings. The
 * constructor fills the document once through addFields, which ends by building the menu and
 * toolbar. Entries added later with addMenuEntry reach the document only when updateUserMenu runs
 * again. Field writes pass through setFieldValue, which also saves SkipHome to user preferences,
 * and getOptions swaps currency links for print constants through a static cache.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.action.standards.ChangePasswordAction;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.cgi.impl.WindowTag;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.ColumnSizeMode;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientData;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getInstance fetches the view from the application by REF, and the class is also registered as an
 * ApplicationComponent.
 */
public class GlobalDataView extends Gui5StandardView implements ApplicationComponent {

  /**
   * Passed to the superclass constructor and used by getInstance to look this view up in the
   * application.
   */
  public final static Gui5Ref REF = new Gui5Ref (GlobalDataView.class);



  public GlobalDataView(Application application) {
    super(application, REF);

    // setUserProfileImage and newDocument take (ActionEvent, View), and their names match the
    // SetUserProfileImage and NewDocument events that addFields sets on fields.
    setActionListener(new ActionListenerHelper (this));

    setCloseOnLogout (false);

    addFields ();
  }



  /**
   * Declares each field with an initial value and the client-side properties that drive its
   * editor, such as Collection, Query, SubType or OnConfirm. It then writes the user menu and
   * toolbar into the same document.
   */
  private void addFields () {
    Document document = getDocument ();

    document.addValue ("HasChanges", new Value (false));

    document.addValue ("UserDisplayName", new Value (application.getUserDisplayName (false)));

    // The field starts at the current profile image URL, and its AfterUpload property names the
    // event that setUserProfileImage handles.
    document.addValue ("UserProfileImage", new Value (ProfileUtils.getMyProfileImageURL ()));
    document.setProperty ("UserProfileImage", "Caption", application.getUserDisplayName (false));
    document.setProperty ("UserProfileImage", "AfterUpload", "actionEvent:SetUserProfileImage");


    // The DocumentType chooser exists only when the ACL enables TopBar.CREATE. Its options come
    // from the NewDocumentsCreatable collection, and confirming it fires the NewDocument event
    // that newDocument handles.
    if (application.getAcl ().enabledOrNull (TopBar.CREATE, true)) {
      application.getComponentOfType (NewDocumentsCreatable.class);

      document.addValue ("DocumentType", Value.STRING);
      document.setProperty ("DocumentType", "Collection", "NewDocumentsCreatable");
      document.setProperty ("DocumentType", "CaptionsCategory", "Document");
      document.setProperty ("DocumentType", "OnConfirm", new Value ("actionEvent:NewDocument"));
    }


    document.addValue ("SecondCurrency", Value.STRING);
    // Unless the system property ShowSecondCurrency is set to a false value, the field gets the
    // user's alternative currency and may not be null; otherwise it keeps the STRING placeholder.
    if (Value.toBoolean (System.getProperty ("ShowSecondCurrency", "1"))) {
      // The MoneyExchange component supplies the initial alternative currency, and the options
      // come from the Currencies query.
      MoneyExchange moneyExchange = application.getComponentOfType (MoneyExchange.class);

      document.setValue ("SecondCurrency", moneyExchange.getAlternativeCurrency ());
      document.setProperty ("SecondCurrency", "Query", "Currencies");
      document.setProperty ("SecondCurrency", "Null", new Value (false));
    }


    // Stored as an integer that getColumnSizeMode maps through ColumnSizeMode.forValue;
    // setColumnSizeMode writes it back as ColumnSizeMode.intValue.
    document.addValue ("ColumnSizeMode", new Value (2));

    document.addValue ("HoursPerDay", new Value (application.getUserHoursPerDay ()));
    // A HoursPerMonth system property overrides the default of 160.0.
    document.addValue ("HoursPerMonth", application.getSystemProperty ("HoursPerMonth", new Value (160.0)));

    // Read from user preferences on first use and then cached in skipHome; later writes go through
    // setFieldValue, which saves them.
    document.addValue ("SkipHome", new Value (getSkipHome ()));

    // DateSource names the Date field below, which holds the local time at construction.
    document.setProperty ("DateSource", "Date");
    document.addValue ("Date", new Value (application.getLocalTime ().now ()));

    // Money and Duration are empty float fields that differ only in their SubType property.
    document.addValue ("Money", new Value(Value.FLOAT));
    document.setProperty ("Money", "SubType", new Value ("MONEY"));

    document.addValue ("Duration", new Value(Value.FLOAT));
    document.setProperty ("Duration", "SubType", new Value ("DURATION"));

    document.addValue ("Color", new Value (0xFFBF00));
    document.setProperty ("Color", "SubType", new Value ("COLOR"));

    document.addValue ("v", new Value(Value.STRING));

    // Menu and toolbar are built last, from the ACL and visual config as they are at construction.
    updateUserMenu ();
    updateToolbar();
  }


  /**
   * Runs after an upload. If exactly one file is attached to UserProfileImage, it is copied into
   * the user's profile folder as profile.png. With zero or several files, or no folder, nothing is
   * stored. Copy failures are only logged.
   */
  public void setUserProfileImage (ActionEvent event, View view) {

    FileManager fileManager = Server.getServer ().getFileManager ();
    File[] fileObjects = fileManager.getFileObjects (getDocument(), "UserProfileImage");

    if (fileObjects.length == 1) {
      File newProfileImage = fileObjects [0];

      Folder folder = ProfileUtils.getUserProfileFolder (application, application.getUserId ());

      if (folder != null) {
        // try-with-resources closes the stream before the uploaded files are deleted below.
        try (FileInputStream in = new FileInputStream (newProfileImage)) {
          folder.addFile (
            "profile.png",
            in,
             application.getUser (),
            null
          );
        }
        catch(BsmException ex) {
          application.log (ex);
        }
        catch(IOException ex) {
          application.log (ex);
        }
      }
    }

    // Both steps run whatever happened above: the field goes back to the profile image URL and the
    // uploaded files attached to the field are removed.
    getDocument ().setValue ("UserProfileImage", new Value (ProfileUtils.getMyProfileImageURL ()));
    fileManager.deleteFiles (getDocument (), "UserProfileImage");
  }



  /**
   * Hands the view that raised the event to Migration; ApplicationException and AccessException
   * reach the caller.
   */
  public void newDocument (ActionEvent event, View view)
    throws ApplicationException, AccessException {

    Migration.createDocument (view);
  }



  /**
   * Process-wide cache from currency link to print constant, filled on demand through a
   * synchronized map and never cleared; later changes to a currency document are not seen.
   */
  private static Map<Value, String> currencies = Collections.synchronizedMap (new HashMap<Value, String> ());


  /**
   * Looks the link up in the cache. On a miss it loads the currency document and caches its
   * PrintConstant, so only the first call per equal link loads a document. If stringValue returns
   * null, that null is stored but reads as a miss, so the document is loaded again on each call.
   */
  public static String getPrintConstant (Application application, Value currencyLink)
    throws DataNotFoundException {

    String currency = currencies.get (currencyLink);

    if (currency == null) {
      // If loading throws DataNotFoundException, it propagates and nothing is cached.
      Document currencyDocument = application.load (currencyLink.documentLinkValue ());
      currency = currencyDocument.stringValue ("PrintConstant");
      currencies.put (currencyLink, currency);
    }

    return currency;
  }



  /**
   * For SecondCurrency, the superclass's currency links are replaced by their print constants. A
   * link whose document is missing is logged and skipped, so the returned list can be shorter than
   * the options. Other fields pass through unchanged.
   */
  @Override
  public ValueList getOptions (String fieldName) {
    ValueList options = super.getOptions (fieldName);
    if (fieldName.equals ("SecondCurrency")) {
      ValueList optionsAsText = new ValueList ();

      for (Value option : options) {
        try {
          optionsAsText.add (getPrintConstant (application, option));
        }
        catch(DataNotFoundException ex) {
          application.log (ex, "could not find curreny '" + option + "'");
        }
      }

      return optionsAsText;
    }
    else
      return options;
  }




  public ColumnSizeMode getColumnSizeMode () {
    return ColumnSizeMode.forValue (getFieldValue ("ColumnSizeMode").intValue ());
  }



  public void setColumnSizeMode (ColumnSizeMode value) {
    setFieldValue ("ColumnSizeMode", new Value (value.intValue ()));
  }




  /**
   * The true flag is passed through to getView. Any exception, including a ClassCastException from
   * the cast, is rethrown wrapped in a RuntimeException.
   */
  public static GlobalDataView getInstance (Gui5Application application) {
    try {
      return (GlobalDataView) application.getView (REF, true);
    }
    catch(Exception ex) {
      throw new RuntimeException (ex);
    }
  }






  /**
   * Serializes the current menu list to a JSON string in the UserMenu field; call it after
   * addMenuEntry so new entries reach the document.
   */
  public void updateUserMenu () {
    getDocument ().set ("UserMenu", new Value (Pojos.createJson (getUserMenu ()).toString ()));
  }






  /**
   * Builds a fresh list each time: entries from addMenuEntry in insertion order, then a
   * ChangePassword entry when the ACL enables ToolEntryKey ChangePassword.
   */
  protected List<Action> getUserMenu () {
    AccessControlList acl = application.getAcl ();
    List<Action> list = new ArrayList<Action> ();

    for (Action entry : menuEntries)
      list.add (entry);

    if (acl.enabledOrNull (new ToolEntryKey ("ChangePassword"), true))
      list.add (createViewAction ("ChangePassword", "ChangePassword", "Menu", "fff_key"));

    return list;
  }







  /**
   * Entries are only appended, duplicates included; none are removed in this class.
   */
  private final List<Action> menuEntries = new ArrayList<Action> ();



  /**
   * Parses the action string and resolves the caption for this application. A null icon is looked
   * up from Refs for the action, and an empty icon string leaves the entry without one. Parse or
   * JSON errors are logged and the entry is dropped. caption is dereferenced, so it must not be
   * null.
   */
  public void addMenuEntry (String actionString, LocalizedString caption, String icon)
  {
    try {
      Action entry = new Action (ActionString.parse (actionString));
      entry.setCaption (caption.toString (application));

      if (icon == null)
        icon = Refs.getIconForAction (entry.getActionString (), application);

      if (!"".equals (icon))
        entry.setIcon (GUI5.iconUrl (icon, false));

      addMenuEntry (entry);
    }
    catch(UnsupportedValueTypeException ex) {
      application.log (ex);
    }
    catch(JSONException ex) {
      application.log (ex);
    }
  }




  public void addMenuEntry (Action entry) {
    menuEntries.add (entry);
  }



  /**
   * Builds an action addressed to this view's ref at creation time, with the caption taken from
   * application.getCaption. Icon handling matches addMenuEntry: null looks up a default, and an
   * empty string means no icon.
   */
  public Action createViewAction (String action, String caption, String category, String iconName) {
    Action entry = new Action (ActionString.action (getRef (), null, action));

    entry.setCaption (application.getCaption (J.onEmpty (category, "Document"), caption));

    if (iconName == null)
      iconName = Refs.getIconForAction (entry.getActionString (), application);

    if (!"".equals (iconName))
      entry.setIcon (com.cyteto.v20.gui.gui5.GUI5.iconUrl (iconName, false));

    return entry;
  }




  /**
   * Ignores its arguments and rebuilds the toolbar, which also registers it again in the current
   * transaction.
   */
  @Override
  public void createActions (Gui5Application application, Gui5Ref ref, Reply reply) {
    updateToolbar();
  }



  /**
   * Registers the toolbar under this view's ref in the current transaction's values, which
   * requires the application to be a Gui5Application. It then stores the JSON "v" array as a
   * string in _toolbar. A JSON result that is not an object is ignored. A JSONException while
   * reading "v" is logged and leaves _toolbar unchanged.
   */
  public void updateToolbar() {
    Toolbar toolbar = getToolbar();

    if (toolbar != null) {
      ((Gui5Application) application).getCurrentTransaction().getValues().addValue(getRef(), toolbar);

      JSONEntity json = Pojos.createJson (toolbar);
      if (json instanceof JSONObject)
        try {
          getDocument().set("_toolbar", new Value(((JSONObject)json).getJSONArray("v").toString()));
        }
        catch (JSONException ex) {
          application.log(ex);
        }
    }
  }






  /**
   * Used by getToolbar for its access control key and by performAction to run the password change.
   */
  private AbstractAction changePassword = new ChangePasswordAction ();


  /**
   * Builds two menus. The user menu is captioned with the display name, or with "name (client
   * description)" when clients are shown and the client has a description; it is icon-only when
   * names are hidden, and it holds ChangePassword if the ACL allows. The help menu is icon-only
   * and holds HelpCurrent.
   */
  private Toolbar getToolbar () {
    AccessControlList acl = application.getAcl();

    Toolbar toolbar = new Toolbar ();

    Menu menu = toolbar.addMenu ();
    VisualConfig visualConfig = VisualConfig.getInstance (application);
    if (visualConfig.getShowUserName ()) {
      String userDisplayName = application.getUserDisplayName (true);

      if (visualConfig.getShowClient ()) {
        ClientData cd = application.getClient();

        if (cd != null) {
          Client client = cd.getClient();

          if (client != null && J.notEmpty(client.getDescription()))
            userDisplayName += " (" + client.getDescription() + ")";
        }
      }

      menu.setIcon (GUI5.iconUrl ("person_white", true));
      menu.setCaption (userDisplayName);
    }
    else {
      menu.setIcon (GUI5.iconUrl ("person_white", true));
      menu.setIconOnly (true);
    }


    if (acl.enabledOrNull(changePassword.getAccessControlKey(), true)) {
      menu.addAction(createViewAction ("ChangePassword", "ChangePassword", "Menu", "fff_key"));
    }


    menu = toolbar.addMenu ();
    menu.setIcon (GUI5.iconUrl ("help_white", true));
    menu.setIconOnly (true);

    menu.addAction
      (createViewAction ("HelpCurrent", "Help", "System", "fff_help"));

    return toolbar;
  }



  /**
   * Handles ChangePassword, ShowAbout and HelpCurrent itself and forwards any other action name to
   * the superclass.
   */
  @Override
  public void performAction (
    Gui5Application application,
    String action,
    Gui5Ref ref,
    String fieldName,
    Map<String, Value> params,
    Reply reply) {

    if ("ChangePassword".equals (action))
      changePassword.perform (application);

    else if ("ShowAbout".equals (action))
      application.show (new Message ("About"));

    else if ("HelpCurrent".equals (action)) {
      showHelpForCurrent (application, reply);
    }
    else
      super.performAction (application, action, ref, fieldName, params, reply);
  }



  /**
   * Uses the current view's Documentation property, or index.html when it is null. With a Dokuwiki
   * URL configured, the URL becomes base/doku.php?id=, then the mapped language plus a colon
   * (nothing when unmapped), then handbuch:kapitel_2: and the help map's entry for the document.
   * Otherwise it is a path under the DocAlias system property; for example, DocAlias docs gives
   * /docs/index.html.
   */
  private void showHelpForCurrent (Gui5Application application, Reply reply) {
    String url = null;
    Value docu = application.getCurrentView().getProperty ("Documentation");
    String document = (!J.isNull (docu) ?
        docu.stringValue() : "index.html");

    SystemConfig systemConfig = DefaultSystemConfig.getInstance ();
    String dokuwikiURL = systemConfig.getDokuwikiURL ();
    if (J.notEmpty (dokuwikiURL)) {
      String language = WindowTag.getLanguageMap ().get (application.getLanguage ());
      language = (language == null ? "" : language + ":");
      url = dokuwikiURL +
          "/doku.php?id=" + language + "handbuch:kapitel_2:" +
          J.onNull (WindowTag.getHelpMap ().get (document), document);
    }
    else {
      url = "/" + application.getSystemProperty ("DocAlias").stringValue () + "/" + document;
    }

    if (url != null) {
      // the client opens entries of the form "name|url"
      reply.getHrefs ().add (document + "|" + url);
    }
  }





  /**
   * Null until first read, then caches the SkipHome preference for this view.
   */
  private Boolean skipHome;

  /**
   * A missing preference counts as false.
   */
  private boolean getSkipHome () {
    if (skipHome == null) {
      Value skip = UserPreferences.getInstance(application).get ("SkipHome");
      skipHome = (skip != null ? skip.booleanValue () : false);
    }

    return skipHome;
  }

  /**
   * Updates the cache and the stored preference together so later getSkipHome calls match what was
   * saved.
   */
  private void setSkipHome (boolean value) {
    this.skipHome = value;
    UserPreferences.getInstance(application).set ("SkipHome", new Value (value));
  }


  /**
   * The superclass stores the value first. For SkipHome the value is then saved to preferences and
   * must not be null, since booleanValue is called on it.
   */
  @Override
  public void setFieldValue (String fieldName, Value value) {
    super.setFieldValue (fieldName, value);

    if (fieldName.equals ("SkipHome"))
      setSkipHome (value.booleanValue ());
  }

}
