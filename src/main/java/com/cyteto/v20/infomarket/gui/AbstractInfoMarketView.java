/*
 * Base class for InfoMarket views; it keeps the Factory and offers a goHome action that returns to
 * the main InfoMarket view.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.infomarket.base.Factory;

import java.awt.event.ActionEvent;

abstract public class AbstractInfoMarketView
    extends View
    implements InfoMarketViewIf
{


  protected Factory factory;


  public AbstractInfoMarketView( Application application,
                                 Factory factory,
                                 Gui5Ref ref ) {
    super( application, ref );
    this.factory = factory;
  }


  public void goHome( ActionEvent e, View caller )
      throws Exception {
    // The new view takes its application from the caller but reuses this view's factory, and this
    // view's application shows it.
    application.show( new InfoMarketView( caller.getApplication(),
        factory ) );
  }

}
