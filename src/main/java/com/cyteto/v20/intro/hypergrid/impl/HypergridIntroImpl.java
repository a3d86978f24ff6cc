/*
 * An intro tab whose content is a single hypergrid component, set up once in the constructor. The
 * given hypergrid config gets the template type "hypergrid" and is then handed to the component.
 * Any failure while adding or configuring is shown through the application rather than thrown,
 * which leaves the tab without its grid.
 */
package com.cyteto.v20.intro.hypergrid.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.HypergridComponent;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.base.AbstractIntroTab;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.intro.base.IntroView;

public class HypergridIntroImpl
    extends AbstractIntroTab
    implements ApplicationComponent {

  private IntroConfiguration config;
  private IntroAccessManager introAccessManager;

  
  public HypergridIntroImpl(
      Application application,
      IntroConfiguration config,
      HypergridConfig hypergridConfig,
      IntroAccessManager introAccessManager,
      IntroView introView ) {
    
    super( application, introView, new Gui5Ref( HypergridIntroImpl.class ) );
    this.config = config;
    this.introAccessManager = introAccessManager;

    try {
      
      // The cast assumes HYPERGRID yields a HypergridComponent; a ClassCastException is caught and
      // shown like any other failure.
      HypergridComponent c = (HypergridComponent)add( HYPERGRID, new Geometry( 1, 1, 0, 0 ), (String) null );

      // This changes the caller's config object before the component receives it.
      hypergridConfig.setTemplateType( "hypergrid" );
      c.setHypergrid( hypergridConfig );
      
    } catch ( Exception ex ) {
      application.show( ex );
    }
    
  }


  /**
   * The tab is its own view.
   */
  public View createView() {
    return this;
  }
  
  @Override
  public void reloadTab() {
    // do nothing
  }
  
}
