/*
 * Deletes every document that a stored query returns, as one action. perform passes the query to
 * the application and deletes each result in turn; a document whose deletion throws is logged and
 * skipped.
 */
package com.cyteto.v20.flow.actions;

import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import java.util.Iterator;

public class DeleteDocumentsAction extends AbstractAction {

  /**
   * Set in the constructor and used again on every call to perform.
   */
  private Query query;


  public DeleteDocumentsAction( Query query ) {
    super( "deleteDocuments", null, null, StaticAccessKey.ALL_RIGHTS_KEY );
    this.query = query;
  }


  public void perform( Application application ) {

    // The collection is iterated once, deleting each document as it is reached.
    CollectionDocument deletables = application.perform( query );

    Iterator<Document> i = deletables.iterator();
    while ( i.hasNext() ) {
      Document document = i.next();
      try {
        document.delete( true, true, "Shredder" );
      }
      catch ( Exception ex ) {
        application.log( ex );
        // Do not abort the shredding because of one failing document
      }
    }

  }


}
