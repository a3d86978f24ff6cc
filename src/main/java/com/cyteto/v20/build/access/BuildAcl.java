/*
 * Defines the access control keys for the application's menus and areas, each a SimpleKey made
 * from a parent key, a name and a description in the "ACL" group. Most keys hang directly off
 * GuiAcl.MENU. The CMS keys form a chain: AREAS is the parent of CMS_AREA, which is the parent of
 * CMS_QUERIES and CMS_CREATE_NEW.
 */
package com.cyteto.v20.build.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

public interface BuildAcl {

  /**
   * Fields of an interface are implicitly public, static and final, so each key is created once
   * when the interface is initialized.
   */
  AccessControlKey MAIN_MENU = new SimpleKey( GuiAcl.MENU, "mainmenu",
      new LocalizedString( "ACL", "Base for main application menu" ) );

  AccessControlKey FILE_MENU = new SimpleKey( GuiAcl.MENU, "filemenu",
      new LocalizedString( "ACL", "Base for file menu" ) );

  AccessControlKey VIEW_MENU = new SimpleKey( GuiAcl.MENU, "viewmenu",
      new LocalizedString( "ACL", "Base for view menu" ) );

  AccessControlKey AREAS_MENU = new SimpleKey( GuiAcl.MENU, "areasmenu",
      new LocalizedString( "ACL", "Base for areas menu" ) );

  AccessControlKey TOOLS_MENU = new SimpleKey( GuiAcl.MENU, "toolsmenu",
      new LocalizedString( "ACL", "Tools menu" ) );

  AccessControlKey TEAM_MENU = new SimpleKey( GuiAcl.MENU, "teammenu",
      new LocalizedString( "ACL", "Team menu" ) );

  AccessControlKey GUI_MENU = new SimpleKey( GuiAcl.MENU, "guimenu",
      new LocalizedString( "ACL", "Gui menu" ) );

  AccessControlKey AREAS = new SimpleKey( GuiAcl.MENU, "areas",
      new LocalizedString( "ACL", "Base for application areas" ) );

  /**
   * Unlike CMS_AREA, this key and CONTROLLING_AREA take GuiAcl.MENU as their parent, not AREAS.
   */
  AccessControlKey ADMIN_AREA = new SimpleKey( GuiAcl.MENU, "adminarea",
      new LocalizedString( "ACL", "Administration area" ) );

  AccessControlKey CONTROLLING_AREA = new SimpleKey( GuiAcl.MENU, "controllingarea",
      new LocalizedString( "ACL", "Controlling area" ) );

  /**
   * Initializers run in textual order, so a parent such as AREAS must be declared before the keys
   * that refer to it.
   */
  AccessControlKey CMS_AREA = new SimpleKey( AREAS, "cmsarea",
      new LocalizedString( "ACL", "CMS area" ) );

  AccessControlKey CMS_QUERIES = new SimpleKey( CMS_AREA, "cmsqueries",
      new LocalizedString( "ACL", "CMS query" ) );

  AccessControlKey CMS_CREATE_NEW = new SimpleKey( CMS_AREA, "cmscreatenew",
      new LocalizedString( "ACL", "CMS create new" ) );

}
