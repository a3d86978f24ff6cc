/*
 * Menu entry that opens InfoMarket. It is built on the "StartInfoMarket" action with the
 * InfoMarket caption and icon, and it is visible only when the InfoMarket module is present. A
 * click goes to a Gui5 reference in Gui5 applications and otherwise instantiates
 * InfoMarketViewComponent.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.component.InfoMarketViewComponent;

public class InfoMarketMenuEntry
    extends SimpleMenuEntry
    implements ApplicationComponent
{


  public InfoMarketMenuEntry( 
      Application application,
      InfoMarketClient market,
      InfoMarketController controller ) {

    // The action lookup also fixes the 16-pixel icon file and places the entry under menu access
    // control.
    super( null, 
        application,
        MenuUtils.findAction( application,
                              "StartInfoMarket", 
                              InfoMarketAction.CAPTION, 
                              "dummy", 
                              null, 
                              null, 
                              null, 
                              null, 
                              "infomarket_i1_16.gif",
                              null, 
                              GuiAcl.MENU ) );
    // The name checked here has the same value as InfoMarketModule.MODULE_NAME.
    setVisible( application.hasModule( "InfoMarket" ) );

  }


  public void click() {
    if ( application.gui5() ) {

      // Any failure to show the reference is rethrown as an unchecked RuntimeException, so click
      // declares no checked exceptions.
      try {
        ( (Gui5Application) application ).showRef( new Gui5Ref( "app", "infomarket" ) );
      } catch ( Exception ex ) {
        throw new RuntimeException( ex );
      }

    } else {
      // Getting the component is enough, because its constructor shows the InfoMarket view.
      application.getComponentOfType( InfoMarketViewComponent.class );
    }

  }

}
