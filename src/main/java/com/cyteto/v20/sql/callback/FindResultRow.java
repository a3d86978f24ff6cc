/*
 * A read-only FindRow view over a ResultRow. Field values, primary key, old link and client id are
 * passed through, and a document link is built from the datastore name, document type and primary
 * key.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.sql.ResultRow;

public class FindResultRow implements FindRow
{
  private ResultRow row;
  private String datastoreName;
  private String documentType;


  public FindResultRow( ResultRow row, String datastoreName, String documentType )
  {
    this.row = row;
    this.datastoreName = datastoreName;
    this.documentType = documentType;
  }



  @Override
  public void add( int fieldIndex, String value )
  {
    // Not implemented - readonly
  }



  @Override
  public void add( int fieldIndex, Value value )
  {
    // Not implemented - readonly
  }



  @Override
  public byte getType( int fieldIndex, int columnIndex )
  {
    // Every field is reported as string type, whatever indexes are passed.
    return Value.STRING;
  }



  @Override
  public Value get( String fieldName )
  {
    return row.getValue( fieldName );
  }



  @Override
  public Long getPrimaryKey()
  {
    return row.getPrimaryKey();
  }



  @Override
  public DocumentLink getOldLink()
  {
    return row.getOldLink();
  }



  @Override
  public String getClientId()
  {
    return row.getClientId();
  }



  @Override
  public DocumentLink getDocumentLink()
  {
    // Unboxes the primary key, so a row with a null key throws a NullPointerException here.
    return new DocumentLink( datastoreName, documentType, row.getPrimaryKey().longValue() );
  }

}
