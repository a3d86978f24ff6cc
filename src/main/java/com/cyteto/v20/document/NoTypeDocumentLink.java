package com.cyteto.v20.document;

/**
 * A DocumentLink for documents which do not have a type, and do not contain a type in the DocumentLink
 */
public class NoTypeDocumentLink extends DocumentLink {

  private static final long serialVersionUID = 1L;


  /**
   * Copies the given link; used by createCopy so that copies keep this class.
   */
  public NoTypeDocumentLink( DocumentLink link ) {
    super( link );
  }


  @Override
  public DocumentLink createCopy() {
    return new NoTypeDocumentLink( this );
  }



}
