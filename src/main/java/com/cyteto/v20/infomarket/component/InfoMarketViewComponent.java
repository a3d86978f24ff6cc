/*
 * Shows the InfoMarket main view as a side effect of being constructed, so whenever the
 * application builds this component the view appears.
 */
package com.cyteto.v20.infomarket.component;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.gui.InfoMarketView;

public class InfoMarketViewComponent
    implements ApplicationComponent,
               InstantiatingComponent
{


  public InfoMarketViewComponent( Application application, Factory factory ) {
      // The view is built from the Factory passed in, so no other call is needed to display it.
      application.show( new InfoMarketView( application, factory ) );
  }


}
