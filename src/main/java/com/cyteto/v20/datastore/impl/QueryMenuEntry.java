/*
 * A menu entry under a parent in an application's menu that runs a query: either a DocumentFinder
 * wrapped in a QueryAction, or a named IDQL query wrapped in a NamedIdqlAction. Visibility,
 * enabled state and having an action are all fixed to true.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.NamedIdqlAction;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.intro.hypergrid.QueryAction;

/**
 * A menu entry to a query, placed to an {@link Application}
 * structure.
 *
 */
public class QueryMenuEntry extends SimpleMenuEntry {


  public QueryMenuEntry( MenuEntry parent, Application application, DocumentFinder query ) {
    super( parent, application, new QueryAction( query ) );
  }



  public QueryMenuEntry( MenuEntry parent, Application application, String idqlQueryName ) {
    super( parent, application, new NamedIdqlAction( idqlQueryName ) );
  }


  @Override
  public boolean getVisible() {
    return true;
  }



  @Override
  public boolean getEnabled() {
    return true;
  }



  @Override
  public boolean hasAction() {
    return true;
  }
}
