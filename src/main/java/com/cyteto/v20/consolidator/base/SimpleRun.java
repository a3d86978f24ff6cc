/*
 * Mutable holder for the datastore, document type and document order that a consolidator reads,
 * plus an optional set of field names to load; Manager turns each of those names into a numbered
 * SQL_FieldRequired_ query property.
 */
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.DocumentOrder;

import java.util.Set;

public class SimpleRun implements Run {

  private Datastore datastore;
  private String documentType;
  private DocumentOrder documentOrder;
  /**
   * Protected so CompoundRun can merge sets into it; null means no field list is requested.
   */
  protected Set<String> loadedFields;

  public SimpleRun( Datastore datastore, String documentType, DocumentOrder documentOrder ) {

    this.datastore = datastore;
    this.documentType = documentType;
    this.documentOrder = documentOrder;  
  
  } 


  public Datastore getDatastore() {

    return datastore;

  }

  public void setDatastore( Datastore datastore ) {

    this.datastore = datastore;

  }

  public String getDocumentType() {

    return documentType;

  }

  public void setDocumentType( String documentType ) {

    this.documentType = documentType;

  }

  public DocumentOrder getDocumentOrder() {

    return documentOrder;

  }

  public void setDocumentOrder( DocumentOrder documentOrder ) {

    this.documentOrder = documentOrder;

  }


  /**
   * Compares datastore, type and order with equals and ignores loaded fields; all three fields of
   * this run must be non-null.
   */
  public boolean equals( Run run ) {

    return datastore.equals( run.getDatastore() )
      && documentType.equals( run.getDocumentType() )
      && documentOrder.equals( run.getDocumentOrder() );

  }


  @Override
  public Set<String> getLoadedFields() {
    return loadedFields;
  }


  @Override
  public void setLoadedFields( Set<String> loadedFields ) {
    this.loadedFields = loadedFields;
  }

}
