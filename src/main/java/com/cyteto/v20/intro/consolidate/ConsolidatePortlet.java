/*
 * A portal portlet that shows the consolidated date view. It fetches the view from the
 * application's components, so there is one shared instance rather than one per portlet.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.BasePortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;

public class ConsolidatePortlet extends BasePortlet {


  public ConsolidatePortlet(
      WebBasedApplication application, PortalView portalView,
      PortletConfig portletConfig ) {

    super( application, portalView, portletConfig );
  }



  @Override
  public View getView() {

    // A null result, when no such component is registered, is returned to the caller as is.
    return (ConsolidateView) application.getComponentOfType(
        ConsolidateView.class );
  }


  @Override
  public void reloadPortlet() {

    // The view may be absent, hence the null check before reloading its calendar.
    ConsolidateView consolidateView = (ConsolidateView) getView();
    if ( consolidateView != null ) {
      consolidateView.reloadCalendar();
    }
  }


  @Override
  public String getTitle() {

    return application.getCaption( "System", "Your dates" );
  }


  @Override
  public String getExtraConfig() {

    // Null signals that this portlet has no extra configuration.
    return null;
  }

}
