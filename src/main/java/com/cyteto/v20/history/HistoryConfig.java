/*
 * Reads the History module document from the config datastore on the first call to getInstance and
 * caches it in a static field. A failed read is rethrown as a RuntimeException and leaves the
 * cache empty, so the next call tries again.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

public class HistoryConfig  {
  
  
  private Document document;
  private static HistoryConfig instance;
  
  
  public HistoryConfig(Document document) {
    
    this.document = document;
    
  }
  
  
  public Document getDocument() {
    
    return document;
    
  }
  
  
  public static HistoryConfig getInstance() {
    
    if (instance == null) {
      
      try {
        
        Document document = ConfigDatastore.readConfigDocument("Module", "History");
        instance = new HistoryConfig(document);
        
      } catch (Exception ex) {
        
        throw new RuntimeException(ex);
        
      }
      
    }
    
    return instance;
    
  }
  
  
}
