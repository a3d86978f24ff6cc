/*
 * Wraps a Document so a template can read a field as a string through get, which delegates to
 * stringValue, or reach the document itself.
 */
package com.cyteto.v20.templating.velocity;

import com.cyteto.v20.document.Document;

/**
 * Adapter for exposing a document to velocity.
 * 
 */
public class VelocityDocumentAdapter {
  
  
  private Document document;
  
  
  public VelocityDocumentAdapter( Document document ) {
    this.document = document;
  }
  
  
  public String get( String field ) {
    return document.stringValue( field );
  }
  
  
  public Document getDocument() {
    return document;
  }


}
