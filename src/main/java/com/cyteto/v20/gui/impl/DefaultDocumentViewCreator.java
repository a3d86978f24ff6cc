/*
 * Builds a document view from a stored DocumentLink, loading the document through the application
 * each time a view is needed. It keeps that link in step with the current document of the view it
 * produced.
 */
package com.cyteto.v20.gui.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCreator;

/**
 * This ViewCreator creates a new view using Application#createDocumentView() for a specific DocumentLink.
 */
public class DefaultDocumentViewCreator implements ViewCreator {
  
  private Application application;
  
  private DocumentLink link;
  
  public DefaultDocumentViewCreator ( Application application, DocumentLink link ) {
    this.application = application;
    // Stores the unlink() form of the link, as update also does, so equals compares links in the
    // same form.
    this.link = link.unlink();
  }

  @Override
  public View createView () {
    try {
      Document document = application.getDocument( link );
      return application.createDocumentView( document );
    } catch ( Exception ex ) {
      application.show( ex );
      return application.getCurrentView();
    }
  }

  @Override
  public void update ( View view ) {
    if ( view != null && view.getDocument() != null ) {
      link = new DocumentLink( view.getDocument() ).unlink();
    }
  }

  @Override
  public boolean equals ( Object o ) {
    if ( o instanceof DefaultDocumentViewCreator ) {
      return J.equal( link, ( (DefaultDocumentViewCreator) o ).link );
    } else {
      return false;
    }
  }

}
