/*
 * Holds one find result row as an array sized to the find's field list, filled in sequence. Each
 * add stores at the next column position, so adds must come in the same order as the fields, and
 * more adds than fields overflow the array. Lookup by name goes through FindFields to get the
 * column, and the document link is assembled from the key fields' values.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

import java.util.List;

public class FindRowImpl implements FindRow {

  private Value[] values;
  private FindFields fields;
  /**
   * Next slot to fill; never reset, so each instance holds exactly one row.
   */
  private int columnIndex = 0;
  private String datastoreName;
  private String documentType;
  private List<DocumentField> keyFields;


  public FindRowImpl( FindFields fields, String datastoreName, String documentType, List<DocumentField> keyFields ) {
    this.values = new Value[fields.size()];
    this.fields = fields;
    this.datastoreName = datastoreName;
    this.documentType = documentType;
    this.keyFields =keyFields;
  }




  @Override
  public void add( int fieldIndex, String value ) {
    values [columnIndex] = new Value( value );
    columnIndex++;
  }




  @Override
  public void add( int fieldIndex, Value value ) {
    values [columnIndex] = value;
    columnIndex++;
  }




  @Override
  public byte getType( int fieldIndex, int columnIndex ) {
    // The parameter shadows the field of the same name; the type is taken from the fields at that
    // column.
    return fields.getType( columnIndex );
  }




  @Override
  public Value get( String field ) {
    // Depends on find returning a valid column for the name.
    return values [fields.find( field )];
  }




  @Override
  public Long getPrimaryKey() {
    // This row tracks no primary key, old link or client id, so these three getters return null.
    return null;
  }




  @Override
  public DocumentLink getOldLink() {
    return null;
  }




  @Override
  public String getClientId() {
    return null;
  }




  @Override
  public DocumentLink getDocumentLink() {

    // Keys follow the order of keyFields, and each is read by name, so every key field must be one
    // of the find's fields.
    Value[] keys = new Value[keyFields.size()];
    int i = 0;
    for( DocumentField field : keyFields ) {
      keys[i++] = get( field.getName() );
    }

    return new DocumentLink( datastoreName, documentType, keys );
  }

}
