/*
 * Query restricted to exactly one document type. The copy constructor rejects any other count,
 * getTypeCount always reports 1, and addType refuses a type once one is present.
 */
package com.cyteto.v20.datastore;

public class SingleQuery extends Query {

  private static final long serialVersionUID = 1L;

  public SingleQuery( Query query ) {
    super( query );
    if ( query.getDocumentTypes().size() != 1 ) {
      throw new RuntimeException(
          "SingleQuery must have exactly one document type" );
    }
    setDocumentType( query.getDocumentType() );
  }

  public SingleQuery( String documentType ) {
    setDocumentType( documentType );
  }

  @Override
  public int getTypeCount() {
    return 1;
  }

  @Override
  public void addType( String documentType ) {
    // Checks the inherited type list directly, so even re-adding the same type is rejected.
    if ( documentTypes.size() > 0 ) {
      throw new UnsupportedOperationException(
          "Multiple document types not alloed in SingleQuery" );
    }
    super.addType( documentType );
  }

}
