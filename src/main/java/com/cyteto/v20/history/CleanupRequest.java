/*
 * Holds one history cleanup request, a client id and a document link, both fixed at construction.
 * toString joins them with one space, so client "c1" gives "c1 " followed by the link's own text.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.document.DocumentLink;

public class CleanupRequest {
  
  
  private String clientId;
  private DocumentLink documentLink;
  
  
  public CleanupRequest(String clientId, DocumentLink documentLink) {
    
    this.clientId = clientId;
    this.documentLink = documentLink;
    
  }
  
  
  public String getClientId() {
    
    return clientId;
    
  }
  
  
  public DocumentLink getDocumentLink() {
    
    return documentLink;
    
  }
  
  
  @Override
  public String toString() {
    
    return clientId + " " + documentLink;
    
  }
  
  
}
