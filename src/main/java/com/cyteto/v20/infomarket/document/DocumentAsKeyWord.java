/*
 * Lets a stored document act as a Visitable keyword, identified by the string form of its document
 * link.
 */
package com.cyteto.v20.infomarket.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.infomarket.Visitable;

public class DocumentAsKeyWord
  implements Visitable
{


  private Document document;
  private String keyWord;
  
  public DocumentAsKeyWord( Document document ) {
    this.document = document;
    // The keyword is computed once here, so getKeyWord and getId return the same fixed string even
    // if the link changes later.
    keyWord = document.createDocumentLink().toString();
  }
  
  
  public String getKeyWord() {
    return keyWord;
  }


  public String getId() {
    return keyWord;
  }


  public boolean equals( Visitable v ) {
    if ( v instanceof DocumentAsKeyWord ) {
      return document.createDocumentLink().equals(
          ((DocumentAsKeyWord) v ).document.createDocumentLink() );
    }
    return false;
  }
  
  
  /**
   * Only Visitable arguments can be equal. hashCode is overridden alongside this.
   */
  public boolean equals( Object o ) {
    return o instanceof Visitable && equals( (Visitable) o );
  }


  /**
   * Uses a freshly created link, the same value that equals compares, so objects that are equal
   * also share a hash code.
   */
  public int hashCode() {
    return document.createDocumentLink().hashCode();
  }


  public String toString() {
    return document.getDisplayName(true);
  }


  /**
   * Reports false only when the lookup throws DataNotFoundException. An AccessException counts as
   * existing, and a lookup that returns normally gives true.
   */
  public boolean exists() {
    try {

      // if DataNotFoundException is thrown, document does not exist ...
      document.getApplication().getDocument( document.createDocumentLink() );
    } catch ( DataNotFoundException ex ) {
      return false;
    } catch ( AccessException ex ) {
      // access denied, assume document does exist
    }
    return true;
  }

}
