/*
 * Builds the standard menu tree once, in the constructor, into the root of the given
 * ApplicationBuilding, and only when the application has a GUI. Each BuildKey is a parent key plus
 * a name, so the constants form the same hierarchy as the nodes. The main menu and a separate
 * areas folder hang from the root, submenus hang from the main menu, and entries hang from their
 * submenus. Many entries depend on features, modules or the user's administrative access, all read
 * during build. Any Throwable during building is logged, and nodes added before the failure stay
 * in the tree.
 */
package com.cyteto.v20.build.standard;

import com.cyteto.v20.action.standards.StandardActions;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.AdministrationCommandAction;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.archive.gui.ArchivesAction;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.ClipboardMenuNode;
import com.cyteto.v20.build.impl.LegacyMenuEntryBuildNode;
import com.cyteto.v20.build.impl.RootBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.impl.SimpleBuildNode;
import com.cyteto.v20.build.impl.WindowsMenuNode;
import com.cyteto.v20.cms.gui.CmsArea;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.datastore.gui.StandardQueryManagerNode;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.FlyerAction;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.infomarket.gui.InfoMarketAction;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.MailerAction;
import com.cyteto.v20.scripting.ScriptInterpreterAction;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerAction;

public class StandardApplicationBuilder implements ApplicationComponent {


  /**
   * Parent, directly or through a submenu, of every key below except AREAS_KEY and the keys
   * beneath it, which hang from the root.
   */
  public final static BuildKey MAIN_MENU_KEY = new SimpleBuildKey( RootBuildNode.ROOT_BUILD_KEY, "mainmenu" );

  public final static BuildKey FILE_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "filemenu" );
  public final static BuildKey CHANGE_PASSWORD_KEY = new SimpleBuildKey( FILE_MENU_KEY, "changepassword" );
  public final static BuildKey LOG_OFF_KEY = new SimpleBuildKey( FILE_MENU_KEY, "logoff" );

  /**
   * Key of the areas entry inside the main menu, distinct from AREAS_KEY, which is the areas
   * folder attached to the root.
   */
  public final static BuildKey AREAS_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "areasmenu" );

  public final static BuildKey TOOLS_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "toolsmenu" );

  public final static BuildKey TEAM_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "teammenu" );

  public final static BuildKey GUI_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "guimenu" );

  public final static BuildKey INFO_MARKET_KEY = new SimpleBuildKey( TEAM_MENU_KEY, "infomarket" );
  public final static BuildKey MAILER_KEY = new SimpleBuildKey( TEAM_MENU_KEY, "mailer" );
  public final static BuildKey FLYER_KEY = new SimpleBuildKey( TEAM_MENU_KEY, "flyer" );
  public final static BuildKey BALLOT_MANAGER_KEY = new SimpleBuildKey( TEAM_MENU_KEY, "ballotmanager" );

  public final static BuildKey ARCHIVES_KEY = new SimpleBuildKey( TOOLS_MENU_KEY, "archives" );
  public final static BuildKey SCRIPT_INTERPRETER_KEY = new SimpleBuildKey( TOOLS_MENU_KEY, "scriptinterpreter" );
  public final static BuildKey ADMINISTRATION_COMMAND_KEY =
      new SimpleBuildKey( TOOLS_MENU_KEY, "administrationcommand" );

  public final static BuildKey AREAS_KEY = new SimpleBuildKey( RootBuildNode.ROOT_BUILD_KEY, "areas" );

  /**
   * Its name is the same string that build uses to find the legacy administration menu entry.
   */
  public final static BuildKey ADMIN_AREA_KEY = new SimpleBuildKey( AREAS_KEY, "Administration" );
  public final static BuildKey RELOAD_SERVER_KEY = new SimpleBuildKey( ADMIN_AREA_KEY, "reloadserver" );

  public final static BuildKey CONTROLLING_AREA_KEY = new SimpleBuildKey( AREAS_KEY, "controllingarea" );
  public final static BuildKey DRILL_VIEW_KEY = new SimpleBuildKey( CONTROLLING_AREA_KEY, "drilldownview" );

  public final static BuildKey VIEW_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "viewmenu" );
  public final static BuildKey TOGGLE_SIDEBAR_KEY = new SimpleBuildKey( VIEW_MENU_KEY, "togglesidebar" );
  public final static BuildKey SHOW_INTRO_KEY = new SimpleBuildKey( VIEW_MENU_KEY, "showintro" );
  public final static BuildKey PRINT_VIEW_KEY = new SimpleBuildKey( VIEW_MENU_KEY, "printview" );



  /**
   * All building happens here; no further call is needed after construction.
   */
  public StandardApplicationBuilder( Application application, ApplicationBuilding applicationBuilding ) {
    build( application, applicationBuilding );
  }



  public void reload() {
  }



  private void build( Application application, ApplicationBuilding applicationBuilding ) {

    // Catching Throwable lets construction finish even when any building step throws; the error
    // goes to the fatal log instead.
    try {

      // Without a GUI, nothing is added to the root at all.
      if ( application.hasGui() ) {

        boolean activateAreas = false;
        if ( System.getProperty( "ActivateAreas" ) != null && Value.toBoolean( System.getProperty( "ActivateAreas" ) ) ) {
          activateAreas = true;
        }

        RootBuildNode root = applicationBuilding.getRoot();

        // Main menu
        SimpleBuildNode mainMenu = new SimpleBuildNode(
            MAIN_MENU_KEY,
            null,
            new LocalizedString( "Build", "Main menu" ),
            BuildAcl.MAIN_MENU );
        // In call order, the main menu receives the file, view, areas, team, tools (only when
        // non-empty), gui, clipboard and windows submenus.
        root.add( mainMenu );

        // File menu
        SimpleBuildNode fileMenu = new SimpleBuildNode( FILE_MENU_KEY, null, new LocalizedString( "Menu", "File" ),
            BuildAcl.FILE_MENU );
        mainMenu.add( fileMenu );

        // Change password
        ActionBuildNode changePasswordNode = new ActionBuildNode( CHANGE_PASSWORD_KEY, StandardActions.CHANGE_PASSWORD_ACTION );
        // Change password and log off are added regardless of features or user.
        fileMenu.add( changePasswordNode );

        // Logoff
        ActionBuildNode logoffNode = new ActionBuildNode( LOG_OFF_KEY, StandardActions.LOG_OFF_ACTION );
        fileMenu.add( logoffNode );

        // View menu
        SimpleBuildNode viewMenu = new SimpleBuildNode( VIEW_MENU_KEY, null, new LocalizedString( "Menu", "View" ),
            BuildAcl.VIEW_MENU );
        mainMenu.add( viewMenu );

        // Toggle sidebar
        if ( application.gui4() ) {
          ActionBuildNode toggleSidbarNode = new ActionBuildNode( TOGGLE_SIDEBAR_KEY, StandardActions.TOGGLE_SIDEBAR_ACTION );
          viewMenu.add( toggleSidbarNode );
        }

        // Show intro
        ActionBuildNode showIntroNode = new ActionBuildNode( SHOW_INTRO_KEY, StandardActions.SHOW_INTRO_ACTION );
        viewMenu.add( showIntroNode );

        // Areas
        // Areas menu folder
        SimpleBuildNode areas = new SimpleBuildNode( AREAS_KEY, null, new LocalizedString( "Menu", "Areas" ),
            BuildAcl.AREAS );
        // The areas folder sits beside the main menu on the root; areasMenu below is the main-menu
        // item for areas.
        root.add( areas );

        // Areas item
        SimpleBuildNode areasMenu = new SimpleBuildNode( AREAS_MENU_KEY, "hirise", new LocalizedString( "Menu", "Areas" ),
            BuildAcl.AREAS_MENU );
        mainMenu.add( areasMenu );

        // Controlling area
        ControllingArea controllingArea = application.getComponentOfType( ControllingArea.class );
        // The controlling area goes only into the root folder, not into the main-menu areas item.
        areas.add( controllingArea.getBuildNode() );

        // CMS area
        if ( application.hasFeature( "Cms" ) ) {
          CmsArea cmsArea = application.getComponentOfType( CmsArea.class );
          // The folder gets the CMS area's build node, while the main-menu item gets the CmsArea
          // object itself.
          areas.add( cmsArea.getBuildNode() );
          areasMenu.add( cmsArea );
        }

        // Administration area
        MenuEntry legacyAdminMenu = (MenuEntry)( application.getMenu().getRoot().find( "Administration" ) );
        if ( legacyAdminMenu != null ) {
          LegacyMenuEntryBuildNode adminArea = new LegacyMenuEntryBuildNode( ADMIN_AREA_KEY, legacyAdminMenu );
          areas.add( adminArea );
          // Inserted at index 0 of the areas item, ahead of the CMS entry that was added before
          // it.
          areasMenu.add( adminArea, 0 );
        }

        // TeamMenu is an application component that is filled here and attached to the main menu
        // only after all its entries are added.
        TeamMenu teamMenu = application.getComponentOfType( TeamMenu.class );

        // InfoMarket
        if ( application.hasModule( "InfoMarket" ) ) {
          InfoMarketAction action = application.getComponentOfType( InfoMarketAction.class );
          // InfoMarket and Flyer actions are wrapped in ActionBuildNode with keys from this class,
          // whereas the mailer and ballot manager actions are added as they are.
          teamMenu.add( new ActionBuildNode( INFO_MARKET_KEY, action ) );
        }

        // Mailer
        if ( application.hasModule( "Mailer" ) ) {
          MailerAction action = application.getComponentOfType( MailerAction.class );
          teamMenu.add( action );
        }

        // Flyer
        if ( application.hasModule( "Flyer" ) ) {
          FlyerAction action = application.getComponentOfType( FlyerAction.class );
          teamMenu.add( new ActionBuildNode( FLYER_KEY, action ) );
        }

        // Ballot manager
        BallotManagerAction action = application.getComponentOfType( BallotManagerAction.class );
        // The ballot manager entry is added without any module check.
        teamMenu.add( action );

        // Add team menu
        mainMenu.add( teamMenu );

        // Tools
        SimpleBuildNode toolsMenu = new SimpleBuildNode( TOOLS_MENU_KEY, "tool", new LocalizedString( "Menu",
            "Tools" ), BuildAcl.TOOLS_MENU );

        // Query manager
        if ( application.hasFeature( "QueryManager" ) ) {
          StandardQueryManagerNode queryManagerMenuNode =
              application.getComponentOfType( StandardQueryManagerNode.class );
          toolsMenu.add( queryManagerMenuNode );
        }

        // Archives
        ArchivesAction archivesAction = application.getComponentOfType( ArchivesAction.class );
        // Archives is added with no feature check, unlike the query manager above.
        toolsMenu.add( new ActionBuildNode( ARCHIVES_KEY, archivesAction ) );

        // Administrative tools
        if ( application.getUser().getAdministrativeAccess() ) {

          // Administrative tools
          AdministrationCommandAction administrationCommandAction =
              application.getComponentOfType( AdministrationCommandAction.class );
          toolsMenu.add( new ActionBuildNode( ADMINISTRATION_COMMAND_KEY,
              administrationCommandAction ) );

          // Script interpreter
          ScriptInterpreterAction scriptInterpreterAction =
              application.getComponentOfType( ScriptInterpreterAction.class );
          toolsMenu.add( new ActionBuildNode( SCRIPT_INTERPRETER_KEY, scriptInterpreterAction ) );
        }

        // Add the folder, if it has any children
        if ( toolsMenu.getChildren().size() > 0 ) {
          mainMenu.add( toolsMenu );
        }

        // Gui menu
        SimpleBuildNode guiMenu = new SimpleBuildNode(
            GUI_MENU_KEY,
            "gui",
            new LocalizedString( "Menu", "Gui" ),
            BuildAcl.GUI_MENU );
        mainMenu.add( guiMenu );

        // Clipboard menu
        ClipboardMenuNode clipboardMenu = new ClipboardMenuNode( application );
        mainMenu.add( clipboardMenu );

        // Windows menu
        WindowsMenuNode windowsMenu = new WindowsMenuNode( application );
        mainMenu.add( windowsMenu );

      }

    } catch ( Throwable ex ) {
      // Only logged; the exception is not rethrown, so callers see a normally constructed builder.
      BsmLogger.logger.fatal( "Error setting up projectile building", ex );
    }

  }


}
