/*
 * Runs one background thread that deletes history entries for documents queued through
 * deleteHistory. Callers add requests to the static queue and wake the thread. The thread moves
 * the whole queue into current. It then queries every Entry document in the History datastore
 * across all clients and calls iterate, which deletes the entries that match a request.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.ArrayList;
import java.util.List;

public class HistoryCleanup extends Thread implements QueryIterator {


  private static HistoryCleanup instance;

  private Datastore datastore;

  private static List<CleanupRequest> queue = new ArrayList<CleanupRequest>();
  private static List<CleanupRequest> current = new ArrayList<CleanupRequest>();
  private static boolean active = true;


  private HistoryCleanup(String threadId) {

    Application application = new ComponentApplication("0");
    datastore = application.getDatastore(History.class.getSimpleName());
    setName(threadId + "." + application);

  }


  /**
   * True only while the flag is set and the system property bsm.separate.history.cleanup.active is
   * "1", its default when unset.
   */
  public static boolean getActive() {

    return active &&
        System.getProperty("bsm.separate.history.cleanup.active", "1").equals("1");

  }


  public static void setActive(boolean active) {

    HistoryCleanup.active = active;

  }


  /**
   * Synchronized so the thread is created and started at most once; later calls return the same
   * instance.
   */
  public static synchronized HistoryCleanup getInstance() {

    if (instance == null) {
      instance = new HistoryCleanup(HistoryCleanup.class.getSimpleName());
      instance.start();
    }
    return instance;

  }


  @Override
  public void run() {

    Query query = Query.create(false, "Entry");
    query.setClientAccess(AllClients.ALL_CLIENTS);
    // Loads the Document field with each Entry, since iterate reads it on every row.
    SQLDatastore.earlyLoad(query, "Document");

    while (true) {

      try {

        synchronized (queue) {
          // There is one wait and no loop around it. If the wait ends with the queue still empty,
          // current stays empty and the loop goes round again.
          if (queue.isEmpty()) {
            try {
              queue.wait();
            } catch (InterruptedException ex) {
            }
          }
          current.addAll(queue);
          queue.clear();
        }

        if (!current.isEmpty()) {
          datastore.query(query, this);
          current.clear();
        }

      } catch (Throwable ex) {

        // Each Throwable is logged and then dropped, so the worker loop keeps running.
        BsmLogger.logger.fatal("Error in HistoryCleanup", ex);

      }

    }

  }


  public boolean iterate(Document document, boolean readonly) {

    DocumentLink documentLink = document.documentLinkValue("Document");

    for (CleanupRequest cleanupRequest : current) {

      // An entry with no Document link is deleted when any request is pending. Otherwise the
      // client id and the link must both match, so request (c1, L) deletes a c1 entry linked to L
      // and keeps a c2 entry linked to L. The break makes each entry be deleted at most once.
      if (documentLink == null || (
          document.getClientId().equals(cleanupRequest.getClientId())
              && documentLink.equals(cleanupRequest.getDocumentLink()))
          ) {

        try {
          datastore.delete(document, "Shredder");
        } catch (Exception ex) {
          BsmLogger.logger.fatal("Error while deleting history", ex);
        }
        break;

      }

    }

    return true;

  }


  public void deleteHistory(String clientId, DocumentLink documentLink) {

    if (documentLink != null) {
      documentLink = documentLink.unlink();
    }

    synchronized (queue) {
      queue.add(new CleanupRequest(clientId, documentLink));
      queue.notifyAll();
    }

  }


}
