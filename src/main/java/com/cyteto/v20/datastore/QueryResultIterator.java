package com.cyteto.v20.datastore;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * Base implementation for a query result iterator. Apart from handling
 * access control, it counts the processed documents.
 * <p>
 * The actual document iteration is implemented in
 * {@link #iterateImpl(Document)}. The actually accessed documents may be
 * obtained by {@link #getIndex()}. So might be aborted after processing e.g.
 * 20 documents by returning false on the 20th document.
 */
public abstract class QueryResultIterator implements QueryIterator {

  /**
   * The access manager is null when access control is off, and then every document is passed on.
   */
  protected Application application = null;

  protected AccessManager accessManager = null;

  private int index = 0;

  private int indexAll = 0;

  public QueryResultIterator(
      Application application,
      boolean accessControl ) {

    this.application = application;
    if ( accessControl ) {
      accessManager = application.getAccessManager();
    }
  }

  public QueryResultIterator(
      Application application,
      Query query ) {

    this.application = application;
    if ( query.getAccessControl() ) {
      accessManager = application.getAccessManager();
    }
  }

  /**
   * indexAll counts every document. index counts only documents that pass the access check. A
   * denied document returns true, so the iteration goes on without calling iterateImpl.
   */
  @Override
  public final boolean iterate( Document document, boolean useAccessControl ) {
    indexAll++;
    if ( useAccessControl
        && document.getApplication() != null
        && document.getApplication().accessControl()
        && accessManager != null ) {
      if ( !accessManager.hasAtLeast( document, Access.EXISTENCE ) ) {
        return true;
      }
    }
    index++;
    return iterateImpl( document );
  }

  public abstract boolean iterateImpl( Document document );

  public int getIndex() {
    return getIndex( false );
  }

  public int getIndex( boolean includeDenied ) {
    if ( includeDenied ) {
      return indexAll;
    }
    return index;
  }

}
