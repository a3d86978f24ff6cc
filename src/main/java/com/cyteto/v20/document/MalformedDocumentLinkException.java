package com.cyteto.v20.document;

/**
 * This exception is thrown when a string does not comply with document URIs
 */
public class MalformedDocumentLinkException extends DocumentException {


  /**
   * Appended to every message so the caller sees the expected link form.
   */
  public static final String SYNTAX =
    "Syntax: //<server>:<datastore>/<document_type>/<key1>:<key2>... ";


  public MalformedDocumentLinkException() {
    super( SYNTAX );
  }

  public MalformedDocumentLinkException( String message ) {
    // The given detail comes first, then the syntax on a new line.
    super( message + "\n" + SYNTAX );
  }


}
