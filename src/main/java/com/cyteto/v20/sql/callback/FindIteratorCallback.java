/*
 * Feeds result rows to a FindIterator. Each row is wrapped in a FindResultRow with the datastore
 * name and document type.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.ResultRow;

public class FindIteratorCallback implements ResultCallback
{
  private FindIterator iterator;
  private String datastoreName;
  private String documentType;


  public FindIteratorCallback( FindIterator iterator, String datastoreName, String documentType )
  {
    this.iterator = iterator;
    this.datastoreName = datastoreName;
    this.documentType = documentType;
  }


  @Override
  public boolean processRow( ResultRow row, long counter )
  {
    IteratorControl control = iterator.iterate( new FindResultRow( row, datastoreName, documentType ) );
    // Returning false ends the row feed, so the iterator's stop request ends the whole scan.
    return !control.stop();
  }
}
