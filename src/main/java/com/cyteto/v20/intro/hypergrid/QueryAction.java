/*
 * An action that runs one stored document finder against a named datastore and shows the result in
 * the application. The finder is either parsed from IDQL text or passed in. Its datastore is set
 * before the caption is built from its name.
 */
package com.cyteto.v20.intro.hypergrid;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.query.ParseException;

public class QueryAction extends Action {

  private static final String ICON = "find";
  
  private DocumentFinder query;
  

  
  public QueryAction( Application application, String datastore, String idql, boolean localize ) throws ParseException {
    super( null, null, null, true, true, null, null, null, null, ICON, null, Access.ALL_RIGHTS );
    // A ParseException propagates from here, so no action exists for text that fails to parse.
    query = parseIdql( application, idql, localize );
    query.setDatastore( datastore );
    
    makeCaption();
  }

  
  public QueryAction( String datastore, DocumentFinder query ) {
    super( null, null, null, true, true, null, null, null, null, ICON, null, Access.ALL_RIGHTS );
    this.query = query;
    // This changes the finder that was passed in, so anyone else holding it sees the new
    // datastore.
    query.setDatastore( datastore );
    
    makeCaption();
  }

  
  private void makeCaption() {
    setCaption( Loc.query( query.getName() ) );
  }
  
  public QueryAction( DocumentFinder query ) {
    // Uses the datastore named "Default".
    this( "Default", query );
  }

  
  public void perform( Application application ) throws Exception {
    perform( application, null );
  }
  

  /**
   * The context argument is ignored; every call runs the same finder.
   */
  public void perform( Application application, Object context ) throws Exception {
    application.show( QueryManager.perform( application, query ) );
  }

  
  protected static Query parseIdql( Application application, String idql, boolean localize ) throws ParseException {
    return QueryManager.parse( idql, application, localize );
  }
  
}
