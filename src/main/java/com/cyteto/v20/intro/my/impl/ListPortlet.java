/*
 * A portlet that shows a list supplied by its subclass, in a view laid out by a RapidView file.
 * Construction installs the layout, routes actions through a helper, then stores the list under
 * "List" with its display flags. The reload action refreshes the subclass's state first, then
 * fetches the list again and redisplays.
 */
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;

public abstract class ListPortlet
    extends ViewBasedPortlet {

  private static final String RAV_FILE = "AbstractDocumentListPlugin.rav";

  private ActionListenerHelper actionHelper;

  public ListPortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {
    super( application, portalView, portletConfig );

    try {
      // Loaded relative to ListPortlet.class, so every subclass uses this same layout file. An
      // IOException is only logged, and the portlet goes on without the layout.
      RapidView rapidView = new RapidView( application, ListPortlet.class, RAV_FILE );
      rapidView.install( this );
    } catch ( IOException ex ) {
      application.log( ex );
    }

    actionHelper = new ActionListenerHelper( this );
    setActionListener( actionHelper );

    // Runs before any use of the document field below.
    getDocument( true );
    // getListData is abstract and called from this constructor, so a subclass's own fields are not
    // yet initialized when it runs.
    document.addValue( "List", new Value( getListData() ), false );

    document.setProperty( "List", "ShowListTag", new Value( true ) );
    document.setProperty( "List", "ShowCaption", true );
    document.setProperty( "List", "ShowNew", false );
  }

  protected abstract ValueList getListData();

  @Override
  public abstract void reloadPortlet();

  public View createView() {
    return this;
  }

  /**
   * reloadPortlet runs first so that getListData returns the refreshed data.
   */
  public void reload( ActionEvent actionEvent, View view ) {
    reloadPortlet();
    document.setValue( "List", new Value( getListData() ) );
    redisplay();
  }

}
