/*
 * Acts as a factory for query portlets: the constructor keeps the application, user preferences
 * and query manager, and createPortlet passes them, along with the portal view, portlet config and
 * new-portlet flag it receives, into each new QueryPortlet.
 */
package com.cyteto.v20.datastore.intro;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.userpref.UserPreferences;

/**
 * Allows to portal the QueryManager in the intro plugin mode
 */
public class QueryManagerIntroPlugin implements PortletFactory, ApplicationComponent {


  /**
   * Static, so one descriptor is shared by every factory instance and handed out by
   * getPortletClass.
   */
  private static PortletClass portletClass = new PortletClass( "Query",
      "find",
      QueryManagerIntroPlugin.class );

  private Application application;
  private UserPreferences userPref;
  private IdqlQueryManager idqlQueryManager;


  public QueryManagerIntroPlugin( Application application,
      UserPreferences userPref,
      IdqlQueryManager idqlQueryManager ) {
    this.application = application;
    this.userPref = userPref;
    this.idqlQueryManager = idqlQueryManager;
  }


  /**
   * {@inheritDoc}
   */
  public Portlet createPortlet( PortalView portalView,
      PortletConfig portletConfig,
      boolean newPortlet ) {
    // Builds a fresh portlet on each call with nothing cached, so two calls give two independent
    // portlets sharing the same three collaborators.
    return new QueryPortlet( application,
        userPref,
        idqlQueryManager,
        portalView,
        portletConfig,
        newPortlet );
  }


  /**
   * Return the portlet class the factory creates
   */
  public static PortletClass getPortletClass() {
    return portletClass;
  }

}
