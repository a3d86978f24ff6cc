package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;

/**
 * An adaptor between {@link QueryIterator} and {@link FindIterator},
 * to allow consumers implementing the latter to call methods requiring
 * the former.
 *
 */
public class FindIteratorAdapter implements QueryIterator {

  private FindIterator findIterator;



  public FindIteratorAdapter( FindIterator iterator ) {
    this.findIterator = iterator;
  }



  /**
   * @see com.cyteto.v20.datastore.QueryIterator#iterate(com.cyteto.v20.document.Document, boolean)
   */
  @Override
  public boolean iterate( Document document, boolean performAccessChecks ) {

    // Wraps each document as a row; the performAccessChecks flag is not passed on.
    IteratorControl result = findIterator.iterate( new FindRowAdapter( document ) );
    // QueryIterator expects true to continue, so the STOP signal is inverted.
    return !result.stop();
  }

}
