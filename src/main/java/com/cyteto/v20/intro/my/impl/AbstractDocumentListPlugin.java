/*
 * Base for portlet factories, keeping the application given at construction for subclasses to use.
 */
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.intro.my.PortletFactory;

public abstract class AbstractDocumentListPlugin
    implements PortletFactory {

  protected Application application;

  public AbstractDocumentListPlugin( Application application ) {
    this.application = application;
  }

}
