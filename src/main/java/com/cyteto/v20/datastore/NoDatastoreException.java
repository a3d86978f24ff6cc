package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when it has been tried to store a document
 * but the document's datastore is NULL.
 * 
 */
public class NoDatastoreException extends DatastoreException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  public NoDatastoreException() {

    super( new LocalizedString( "Error", "Document has no datastore" ) );

  }

  /**
   * Constructor.
   * 
   * @param message
   */
  public NoDatastoreException( LocalizedString message ) {

    super( message );

  }

  /**
   * Constructor.
   * 
   * @param document
   */
  public NoDatastoreException( Document document ) {

    // The document is not used; the message is the same as in the no-argument constructor.
    super( new LocalizedString( "Error", "Document has no datastore" ) );

  }

  /**
   * Constructor.
   * 
   * @param document
   * @param message
   */
  public NoDatastoreException( Document document, LocalizedString message ) {

    // The document is not kept in the exception.
    super( message );

  }

}
