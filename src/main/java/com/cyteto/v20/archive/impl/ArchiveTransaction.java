package com.cyteto.v20.archive.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.ArrayList;
import java.util.List;

/** Keeps track of purged documents during a transaction. When a batch with related documents is created, all links between them should be replaced with non-standard links, so that the related documents
 * can be recreated in case of a restoration when standard links are unique and can no longer be set properly for all recreated documents
 */
public class ArchiveTransaction
{
  private static final String KEY = ArchiveTransaction.class.getSimpleName();
  
  /**
   * Returns the single instance per transaction, creating it on first use and storing it in the
   * transaction under the class name.
   */
  public static ArchiveTransaction getInstance(Application application) {
    Transaction transaction = application.currentTransaction();
    ArchiveTransaction at = (ArchiveTransaction)transaction.get(KEY);
    if (at == null) {
      at = new ArchiveTransaction();
      transaction.put(KEY, at);
    }
    return at;
  }

  private List<Document> archived = new ArrayList<>();
  
  public void markArchived(Document doc) {
    archived.add(doc);
  }
  
  /**
   * Linear search by the standard link of each document. Returns null if no document archived in
   * this transaction matches.
   */
  public Document findDocument(DocumentLink link) {
    for (Document doc: archived) {
      if (J.equal(doc.createDocumentLink(), link)) {
        return doc;
      }
    }
    return null;
  }
}
