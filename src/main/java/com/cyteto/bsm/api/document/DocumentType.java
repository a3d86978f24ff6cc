/*
 * Identifies a document type by the pair of datastore and type name, so it can serve as a map or
 * set key. Equality checks both parts through J.equal, and the hash comes from the dotted string
 * form, so objects equal by both parts always produce the same hash.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;

/**
 * Document type identified by datastore and type name
 */
public class DocumentType {


   private String datastore;
   private String type;


   public DocumentType( String datastore, String type ) {
      this.datastore = datastore;
      this.type = type;
   }


   /**
    * Copies datastore and document type out of the link; passing a null link throws
    * NullPointerException.
    */
   public DocumentType( DocumentLink documentLink ) {
      this( documentLink.getDatastore(), documentLink.getDocumentType() );
   }

   
	public String getDatastore() {
		return datastore;
	}


	public String getType() {
		return type;
	}


   @Override
   public String toString() {
      return datastore + "." + type;
   }


   @Override
   public int hashCode() {
      // Hashes the datastore.type text, so ("ds", "Order") hashes as "ds.Order". ("a.b", "c") and
      // ("a", "b.c") share a hash but still differ under equals. A null part turns into the text
      // null instead of throwing.
      return toString().hashCode();
   }


   @Override
   public boolean equals( Object other ) {

      if ( other instanceof DocumentType ) {
         DocumentType otherDocumentType = (DocumentType) other;
         return J.equal( datastore, otherDocumentType.datastore )
                 && J.equal( type, otherDocumentType.type );
      }
      return false;
   }

}
