package com.cyteto.v20.datastore.java;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public class EmptyStorage extends JavaStorage {
  
  
  public EmptyStorage( Application application ) {
    setApplication( application );    
  }
  
  
  /**
   * Used by the java constructor classes to fill documents 
   * 
   * @param doc
   * @param index
   */
  protected void fillDocument( Document doc, int index ) {
    // The stored link carries its own document, which is copied into the fresh document requested
    // by getDocument.
    Document document = getLink( index ).getDocument();
    doc.cloneFrom( document, true, false );
  }  

}
