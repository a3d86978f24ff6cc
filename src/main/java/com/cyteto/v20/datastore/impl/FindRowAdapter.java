/*
 * Presents a Document as a FindRow by forwarding each call to the wrapped document, so code
 * written against FindRow can read and fill documents. Writes go straight into the document by
 * field index. The link is built from the document afresh on each call.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * A {@link FindRow} that behaves identical as its wrapped {@link Document}.
 *
 */
public class FindRowAdapter implements FindRow {

  private Document document;



  public FindRowAdapter( Document document ) {
    this.document = document;
  }



  /**
   * @see com.cyteto.v20.datastore.FindRow#add(int, java.lang.String)
   */
  @Override
  public void add( int fieldIndex, String value ) {
    document.setValue (fieldIndex, value );
  }



  /**
   * @see com.cyteto.v20.datastore.FindRow#add(int, Value)
   */
  @Override
  public void add( int fieldIndex, Value value ) {
    document.setValue( fieldIndex, value );
  }



  /**
   * @see com.cyteto.v20.datastore.FindRow#getType(int, int)
   */
  @Override
  public byte getType( int fieldIndex, int formIndex ) {
    // The type comes from the document's field at fieldIndex alone.
    return document.getType( fieldIndex );
  }



  @Override
  public Value get( String field ) {
    return document.get( field );
  }



  @Override
  public Long getPrimaryKey() {
    return document.getPrimaryKey();
  }



  @Override
  public DocumentLink getOldLink() {
    return document.getOldLink();
  }



  @Override
  public String getClientId() {
    return document.getClientId();
  }



  @Override
  public DocumentLink getDocumentLink() {
    // A new link object is created on every call.
    return new DocumentLink( document );
  }

}
