/*
 * Runtime error for a query judged too complex, keeping the query and putting its text into the
 * localized message.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.Loc;

public class QueryTooComplexException extends BsmRuntimeException {

  private static final long serialVersionUID = -1472133617690270614L;

  private Query query;

  public QueryTooComplexException( Query query ) {
    super( Loc.error( "Query is too complex: $0", query.toString() ) );
    this.query = query;
  }

  public Query getQuery() {
    return query;
  }

}
