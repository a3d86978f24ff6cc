/*
 * Team submenu whose highlight tracks the MenuMessage count. getCaption and getHighlight both call
 * update, which turns the highlight on for a positive count and off at zero, and only does so when
 * the count differs from the last one seen.
 */
package com.cyteto.v20.build.standard;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.build.impl.SimpleBuildNode;
import com.cyteto.v20.build.menu.MenuMessage;
import com.cyteto.v20.locale.LocalizedString;

public class TeamMenu extends SimpleBuildNode
    implements ApplicationComponent {


  private MenuMessage menuMessage;
  /**
   * Starts at -1 so the first update applies whatever the current count is.
   */
  private int lastMessageCount = -1;



  public TeamMenu( MenuMessage menuMessage ) {
    super(
        StandardApplicationBuilder.TEAM_MENU_KEY,
        "team",
        new LocalizedString( "Menu", "Team" ),
        BuildAcl.TEAM_MENU );
    this.menuMessage = menuMessage;
  }



  @Override
  public LocalizedString getCaption() {
    update();
    // update does not change the caption itself; calling it here only refreshes the highlight.
    return super.caption;
  }



  @Override
  public boolean getHighlight() {
    update();
    return super.getHighlight();
  }



  private void update() {
    int messageCount = menuMessage.getMessageCount();
    if ( messageCount != lastMessageCount ) {
      if ( messageCount == 0 ) {
        setHighlight( false );
      } else {
        setHighlight( true );
      }
      lastMessageCount = messageCount;
    }
  }


}
