/*
 * Holds one link found by getBrokenLinks that points neither into the archived batch nor to a
 * loadable document, along with the archive document and field that hold it.
 */
package com.cyteto.v20.archive.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class BrokenLink
{
  private Document archiveDocument;
  
  /**
   * A collection field can yield several entries with this same name.
   */
  private String fieldName;

  private DocumentLink link;

  public BrokenLink( Document archiveDocument, String fieldName, DocumentLink link )
  {
    this.archiveDocument = archiveDocument;
    this.fieldName = fieldName;
    this.link = link;
  }

  public Document getArchiveDocument()
  {
    return archiveDocument;
  }
  
  public String getFieldName()
  {
    return fieldName;
  }

  public DocumentLink getLink()
  {
    return link;
  }
}
