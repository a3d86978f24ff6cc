/*
 * Builds the view with the fixed Home reference over a new document that holds one empty
 * collection field, Events.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class HomeView extends AbstractDocumentView {
  
  
  public final static Gui5Ref REF = new Gui5Ref( "Home");
  
  
  public HomeView( Application application) {
    this( createDocument( application));
  }
  
  
  public HomeView( Document document) {
    super( document, false, false);
    setRef( REF);
  }

  
  private static Document createDocument( Application application) {
    Document document = new Document( application);
    document.addValue( "Events", new Value( Value.COLLECTION));
    return document;
  }

  
  @Override
  protected AbstractDocumentView createNewInstanceForReopen() {
    // Reopening reuses the same document rather than building a new one, so its values carry over.
    return new HomeView( getDocument());
  }
  
  
}
