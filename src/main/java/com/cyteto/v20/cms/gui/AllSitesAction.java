/*
 * Provides a query action over documents of type "Site". It is registered under the CMS area's
 * build key, with an access key taken from the menu access manager for the name "AllSites" and the
 * "world" icon.
 */
package com.cyteto.v20.cms.gui;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.gui.AbstractQueryAction;
import com.cyteto.v20.gui.access.MenuAccessManager;

public class AllSitesAction extends AbstractQueryAction
  implements ApplicationComponent {

  private static final String ICON = "world";
  private static final String NAME = "AllSites";

  public AllSitesAction( MenuAccessManager menuAccessManager ) {
    super(
        CmsArea.CMS_AREA_KEY,
        menuAccessManager.getAccessKey( NAME ),
        ICON );
  }

  @Override
  protected Query getQuery() throws Exception {
    // The type string matches the first entry of CmsArea.SUPPORTED_TYPES.
    return Query.create( true, "Site" );
  }

  @Override
  protected String getQueryName() {
    return NAME;
  }

  public String getName() {
    return NAME;
  }

}
