/*
 * Builds and renders the main HTML page by filling a Velocity context and merging it with a
 * template. The constructor gathers its collaborators (the history of open views, menu pane, top
 * bar, optional mail banner, view navigation) and then fills the request-independent entries once
 * through prepareGlobalContext. On each render, show adds per-request entries through
 * prepareContext and picks the printable or default template. When the current view names an Ext
 * plugin, show also resolves that plugin's backend and adds the plugin entries. After the merge it
 * closes the output and fires an AfterShow view event. getContext exposes the same per-request
 * context without rendering.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.bsm.webgui.tile.ViewNavigation;
import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.topbar.Ribbons;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.gui.velocity.CustomizedVisuality;
import com.cyteto.v20.gui.velocity.engine.RenderingUtils;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.intro.access.IntroActionKey;
import com.cyteto.v20.intro.base.IntroView;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.SMSDisplay;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * This paints a default 2.0-style desktop consisting of a "Windows menu" on
 * top, a MenuPane, a CenterPane with views ("WindowTag"s), the Banner and
 * possibly a mailer Topbar (right side).
 *
 */
public class Desktop extends InteractiveGuiEntity
    implements Constants {


  /**
   * Template names assigned to templateType in show; the printable one is used only when print
   * preview is on and the current view has no Ext plugin.
   */
  private static final String TEMPLATE_DEFAULT = "desktop";
  private static final String TEMPLATE_PRINT = "generic-printable";


  /**
   * The same history manager that getContentWindow reads through the application; its current
   * entry decides focus, content tile and current document.
   */
  private OpenViews openViews;

  private MenuPaneTag menuPaneTag;

  /**
   * A free string passed to the template. For debugging purposes.
   */
  protected String debug;


  /**
   * Stylesheet passed into the generated head section through the template.
   */
  protected String styleSheet;


  /**
   * shows "1 new mail" etc. at the right side of the ribbon
   */
  private SMSDisplay mailerBanner;


  /**
   * Used when building the context at construction time, and handed to the CenterPane when that
   * pane is first created.
   */
  private VisualConfig visualConfig;


  private DesktopController controller;


  /**
   * Set through usePrintPreview; for Ext plugin views show keeps the default template and signals
   * printing through useExtPluginPrintView instead.
   */
  private boolean usePrintPreview;


  private TopBar navigationBar = null;


  /**
   * View modes: the constructor picks WINDOW when the menu pane is visible and SINGLE_WINDOW
   * otherwise; CONTENT_ONLY is never chosen by the constructor.
   */
  public static final byte VIEWMODE_WINDOW = 0;
  public static final byte VIEWMODE_SINGLE_WINDOW = 1;
  public static final byte VIEWMODE_CONTENT_ONLY = 2;


  private byte currentViewMode = VIEWMODE_WINDOW;


  private ViewNavigation viewNavigation;


  /**
   * Created lazily by getCenterPane, so it stays null until first requested.
   */
  private CenterPane centerPane;


  private SystemConfig systemConfig;


  /**
   * Static, so one instance is shared by every desktop and exposed to templates as htmlUtils.
   */
  private static HtmlUtils htmlUtils = new HtmlUtils();


  /**
   * Construct.
   */
  public Desktop( ServletApplication application, VisualConfig visualConfig,
      UserPreferences userPref, AccessControlList acl )
      throws GuiRuntimeException {

    super( application, null, ServletApplication.LATE_PERFORMER );

    this.visualConfig = visualConfig;

    controller = application.getComponentOfType( DesktopController.class );

    openViews = application.getGuiHistoryManager();
    systemConfig = DefaultSystemConfig.getInstance();

    Inbox inbox = MailFolderCache.getInstance().getInbox( application );

    menuPaneTag = application.getComponentOfType( MenuPaneTag.class );

    // The banner is on by default; the mailer's "ShowBanner" setting overrides this only when the
    // key is present.
    boolean showBanner = true;

    Document config = BsmMailer.getInstance().getConfig().getDocument();
    if( config.hasValue( "ShowBanner" ) ) {
      showBanner = config.booleanValue( "ShowBanner" );
    }

    // When the banner is off, mailerBanner stays null, so getMailerBanner returns null and
    // prepareGlobalContext skips setting its visibility.
    if( showBanner ) {
      mailerBanner = new SMSDisplay( application, false, inbox );
    }

    navigationBar = new TopBar( application, menuPaneTag, acl );

    if( menuPaneTag.getVisible() ) {
      setViewmode( VIEWMODE_WINDOW );
    } else {
      setViewmode( VIEWMODE_SINGLE_WINDOW );
    }

    viewNavigation = new ViewNavigation( application );

    // Must run last, because it reads systemConfig, visualConfig and mailerBanner, which are
    // assigned above.
    prepareGlobalContext();
  }


  public void usePrintPreview( boolean use ) {
    this.usePrintPreview = use;
  }


  public void setViewmode( byte viewMode ) {
    currentViewMode = viewMode;
  }


  public byte getViewmode() {
    return currentViewMode;
  }


  @Override
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext,
      String extra, boolean supportGui4 ) throws GuiRuntimeException {

    ServletApplication application = (ServletApplication)this.application;

    templateType = usePrintPreview ? TEMPLATE_PRINT : TEMPLATE_DEFAULT;
    if( usePrintPreview && !supportGui4 ) {
      templateType = TEMPLATE_PRINT;
    }

    HttpServletResponse res = guiRuntime.getServletResponse();
    // Refreshes the per-request entries in the shared contextData before the rest of the
    // page-specific values are added.
    prepareContext( supportGui4, res, guiRuntime );

    put( "nextTransactionId", "" + application.getNextTransactionId() );

    put( "usePrintPreview", usePrintPreview );

    MultiSelectPane multiSelectPane =
        MultiSelectPane.getInstance( application );
    // contextData is kept across renders, so the entry is removed when the pane is hidden;
    // otherwise a pane from an earlier render would still reach the template.
    if( multiSelectPane.isVisible() ) {
      put( "multiSelectPane", multiSelectPane );
    } else {
      contextData.remove( "multiSelectPane" );
    }

    menuPaneTag.rewriteURLs( application );

    // The current entry of the view history; it is null when no view is open, and then URL
    // rewriting and title update are skipped.
    WindowTag contentTile = getContentWindow();
    if( contentTile != null ) {
      contentTile.rewriteURLs( application );
      contentTile.updateTitle();
      contentTile.getViewTag().registerMessageBubbles();
    }

    guiRuntime.getServletResponse().setHeader( "Cache-Control", "no-store" );
    guiRuntime.getServletResponse().setContentType( "text/html" );

    View currentView = application.getCurrentView();

    String extPluginName = currentView.getExtPlugin();
    String extPluginId = currentView.getExtPluginId();

    put( "isIntro", ( currentView instanceof IntroView ) );
    put( "useExtPluginPrintView", false );

    // now check if we have a client based view
    String jsonid = null;
    ExtPlugin backend = null;

    // The jsonid comes from the request parameter "jsonid" first, then from the view's stored
    // plugin id. If both are null, the backend supplies one, which is stored on the view so later
    // renders reuse it. For example, if getJsonId() returns 42, "42" is saved and sent back on the
    // next render.
    if( J.notEmpty( extPluginName ) ) {

      HttpServletRequest req =
          guiRuntime.getBSMRequestFacade().getServletRequest();
      jsonid = req.getParameter( "jsonid" );
      if( jsonid == null && extPluginId != null ) {
        jsonid = extPluginId;
      }

      try {

        backend = ExtPlugins.getBackend( extPluginName, application, jsonid,
            null );

        if( jsonid == null ) {
          jsonid = NumberUtils.formatInt( backend.getJsonId() );
          currentView.setExtPluginId( jsonid );
        }

      } catch( Exception ex ) {

        extPluginName = null;
        currentView.close();
        application.log( ex );
        application.show( ex );

      }
    }

    if( J.notEmpty( extPluginName ) ) {

      // Plugin views always use the default template; a print request is passed to the template as
      // useExtPluginPrintView instead.
      templateType = TEMPLATE_DEFAULT;
      put( "usePrintPreview", false );

      if( usePrintPreview ) {
        put( "useExtPluginPrintView", true );
      }

      put( "application", application );
      // The context map is put into itself under "context", so the template can reach every entry
      // through one name.
      put( "context", contextData );
      put( "backend", backend );
      put( "jsonid", jsonid );

      String applicationUrl = application.getApplicationURL();
      put( "applicationUrl", applicationUrl );
      String applicationBaseUrl =
          StringUtils.beforeLast( applicationUrl, "/start" );
      put( "applicationBaseUrl", applicationBaseUrl );

      put( "ajaxRequest", application.rewrite( applicationBaseUrl + "/ajax" ) );
      put( "rewrittenURL", guiRuntime.getEncodedURI() );

      long ajaxTimeout = Value.toLong( System.getProperty( "bsm.ajax.timeout", "600" ) );
      put( "ajaxTimeout", NumberUtils.formatInt( ajaxTimeout ) );

      put( "templates", TemplateManager.getInstance( application ) );
      put( "resources", "resources/" ); // TODO make this depend on resource
                                        // rewrite

      put( "extplugin", extPluginName );

      // The plugin folder defaults to the plugin name unless the backend reports its own folder.
      String folder = extPluginName;
      if( backend != null && backend.getFolder() != null ) {
        folder = backend.getFolder();
      }
      put( "pluginFolder", folder );

    } else {

      // Removes the plugin entries left by an earlier plugin render, so a plain view is not drawn
      // with a stale backend.
      contextData.remove( "extplugin" );
      contextData.remove( "backend" );

    }

    merge( guiRuntime, parentContext, supportGui4 );

    // Closes the output right after the merge, so nothing may be written to the response after
    // this point.
    guiRuntime.getOut().close();

    // Reads the current view again, since the plugin failure path above may have closed it; errors
    // from listeners are shown rather than thrown out of show.
    try {
      application.fireViewEvent( ViewEvent.AfterShow,
          application.getCurrentView() );
    } catch( Exception ex ) {
      application.show( ex );
    }

  }


  /**
   * Runs once from the constructor, so these values are captured at construction and not refreshed
   * per request; show overwrites some of them again for Ext plugin views.
   */
  private void prepareGlobalContext() {


    put( "application", application );
    put( "browserInfo", application.getBrowserInfo() );

    String applicationUrl = application.getApplicationURL();
    put( "applicationUrl", applicationUrl );
    String applicationBaseUrl =
        StringUtils.beforeLast( applicationUrl, "/start" );
    put( "applicationBaseUrl", applicationBaseUrl );

    put( "ajaxRequest", application.rewrite( applicationBaseUrl + "/ajax" ) );

    // Timeout comes from the system property bsm.ajax.timeout, defaulting to "600" when unset.
    long ajaxTimeout = Value.toLong( System.getProperty( "bsm.ajax.timeout", "600" ) );
    put( "ajaxTimeout", NumberUtils.formatInt( ajaxTimeout ) );

    put( "bsmBuildNumber", BsmVersion.getBuildNumber() );

    put( "imageAlias", "images/" );
    put( "images", "images/" ); // TODO inconsistent

    put( "tinymcelanguage",
        "" + application.getSystemProperty( "TinyMCELanguage" ).stringValue() );
    put( "tinymce", "/"
        + application.getSystemProperty( "TinyMCEAlias" ).stringValue() );
    put( "resources", "resources/" ); // TODO make this depend on resource
                                      // rewrite
    put( "linkColor",
        Value.toHex( application.getSystemProperty( "Links" ).colorValue() ) );

    put( "visual", new CustomizedVisuality( visualConfig ) );
    put( "visualConfig", visualConfig );

    TemplateManager templateManager =
        application.getComponentOfType( TemplateManager.class );


    put( "templateManager", templateManager );
    put( "templates", templateManager );

    // JavaScript support and browser info are captured once, at construction.
    put( "jsEnabled", new Boolean( application.isJavascriptEnabled() ) );
    put( "browser", application.getBrowserInfo() );
    put( "util", new RenderingUtils( application ) );
    put( "clientManager", ClientManager.getInstance() );

    // Each permission flag below is evaluated once against the application's ACL, using true as
    // the default passed to acl.get, and the template receives the result of enabledOrNull.
    AccessControlList acl = application.getAcl();

    put( "allowMailer", acl.enabledOrNull( acl.get( ToolAcl.MAIL, true ) ) );
    put( "allowNewMail", acl.enabledOrNull( acl.get( ToolAcl.SMS, true ) ) );
    put( "allowBallots",
        acl.enabledOrNull( acl.get( ToolAcl.BALLOT_MANAGER, true ) ) );
    put( "allowWorkflowsOnly",
        acl.enabledOrNull( acl.get( ToolAcl.WORKFLOWS_ONLY, true ) ) );
    put( "allowBallotsOnly",
        acl.enabledOrNull( acl.get( ToolAcl.BALLOTS_ONLY, true ) ) );

    // Menu panes
    put( "miniCalendar", acl.enabledOrNull(
        acl.get( new MenuEntryKey( "MiniCalendar" ), true ) ) );
    put( "allowMenu",
        acl.enabledOrNull( acl.get( new MenuEntryKey( "menu" ), true ) ) );

    // Portal
    put( "allowPortletMenu",
        acl.enabledOrNull( acl.get( new IntroActionKey( "PortletMenu" ),
            true ) ) );
    put( "allowColumnMenu",
        acl.enabledOrNull( acl.get( new IntroActionKey( "ColumnMenu" ),
            true ) ) );
    put( "allowSetDefaultIntroTab",
        acl.enabledOrNull( acl.get( new IntroActionKey( "SetDefault" ),
            true ) ) );
    // These three entries pass the key and the default straight to enabledOrNull instead of going
    // through acl.get first.
    put( "allowPortalTools",
        acl.enabledOrNull( new IntroActionKey( "PortalTools" ), true ) );
    put( "allowPortletTools",
        acl.enabledOrNull( new IntroActionKey( "PortletTools" ), true ) );
    put( "allowPortletEdit",
        acl.enabledOrNull( new IntroActionKey( "PortletEdit" ), true ) );

    put( "htmlUtils", htmlUtils );

    put( "ribbons", Ribbons.getInstance( application ) );

    put( "desktop", this );

    // Banner visibility follows the login state at the moment the desktop is built.
    if( mailerBanner != null ) {
      mailerBanner.getPane().setVisible( application.isLoggedIn() );
    }

    boolean fullmailer = false;

    fullmailer = BsmMailer.getInstance().getConfig().isFullMailer();

    put( "fullmailer", fullmailer );
    // The help search is shown only when no Dokuwiki URL is configured.
    put( "showHelpSearch", J.isEmpty( systemConfig.getDokuwikiURL() ) );

    // The IE document mode comes from the system property bsm.gui.ie.documentMode, defaulting to
    // "IE=9".
    put( "ieDocumentMode",
        System.getProperty( "bsm.gui.ie.documentMode", "IE=9" ) );
  }


  /**
   * Sets the entries that change with each request: response-encoded URLs, the runtime, focus,
   * menu, content tile and multipart form type.
   */
  private void prepareContext( boolean supportGui4, HttpServletResponse res,
      GuiRuntime guiRuntime ) {

    ServletApplication application = (ServletApplication)this.application;

    put( "supportGui4", supportGui4 );
    put( "applicationTitle", application.getFullApplicationTitle() );
    put( "postUrl",
        ServletApplication.rewrite( res, application.getServletURL() ) );
    put( "rewrittenURL", guiRuntime.getEncodedURI() );
    put( "runtime", guiRuntime );

    WindowTag currentWindow = openViews.getCurrent();

    View currentView = null;
    String focusTag = null;
    if( currentWindow != null ) {
      currentView = currentWindow.getView();
      // The first render after a focus tag is set uses that tag and marks it expired; later
      // renders fall back to the view's last focus, so focus is not forced again on every request.
      if( !currentView.getFocusExpired() ) {
        focusTag = currentView.getFocusTag();
        currentView.setFocusExpired( true );
      } else {
        focusTag = currentView.getLastFocus();
      }
    }

    put( "focusTag", focusTag );

    // Menu
    put( "mainMenu", application.getDesktop().getNavigationBar().getMainMenu() );

    put( "contentTile", getContentWindow() );
    put( "center", getCenterPane() );

    Document currentDocument = null;
    if( currentView != null ) {
      currentDocument = currentView.getDocument();
    }

    // multipart documents need the form's enctype in the template
    if( currentDocument != null && currentDocument.getProperty( "Multipart" ) != null
        && currentDocument.getProperty( "Multipart" ).booleanValue() ) {
      put( "showEncType", "1" );
    } else {
      contextData.remove( "showEncType" );
    }
  }


  public void debug( String debug ) {
    this.debug = debug;
  }


  public MenuPaneTag getMenuPane() {
    return menuPaneTag;
  }


  public DesktopController getController() {
    return controller;
  }


  /**
   * Returns null when the banner was disabled through "ShowBanner" at construction.
   */
  public GuiEntity getMailerBanner() {
    if( mailerBanner == null ) {
      return null;
    } else {
      return this.mailerBanner.getPane();
    }
  }


  public WindowTag getContentWindow() {
    ServletApplication application = (ServletApplication)this.application;
    return application.getGuiHistoryManager().getCurrent();
  }


  /**
   * Passes this desktop to the pane, and caches the pane so every later call returns the same
   * instance.
   */
  public CenterPane getCenterPane() {

    if( centerPane == null ) {
      centerPane = new CenterPane( application, visualConfig, this );
    }

    return centerPane;
  }


  /**
   * Returns the previous/next view navigator
   */
  public GuiEntity getViewNavigation() {
    return viewNavigation;
  }


  public MenuPaneTag getMenupane() {
    return menuPaneTag;
  }


  public TopBar getNavigationBar() {
    return navigationBar;
  }


  public GuiEntity getMultiSelectView() {

    ServletApplication application = (ServletApplication)this.application;
    return application.getMultiSelectPane();
  }


  /**
   * Refreshes only the per-request entries and returns the live contextData map itself, so later
   * put or remove calls on this desktop show up in it.
   */
  public Map<String, Object> getContext( boolean supportGui4,
      HttpServletResponse res, GuiRuntime guiRuntime ) {
    prepareContext( supportGui4, res, guiRuntime );
    return this.contextData;
  }


}
