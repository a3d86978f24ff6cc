/*
 * Turns each document from a datastore query into a row of debug fields and passes it to a
 * DebugListener. iterate numbers the documents and delegates to the static iterateImpl, which
 * takes the counter as a parameter.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.HashMap;
import java.util.Map;

public class DebugIterator implements QueryIterator {

  private String[] debugFields;
  private DebugListener debugListener;
  private int counter = 0;


  public DebugIterator( String[] debugFields, DebugListener debugListener ) {

    this.debugFields = debugFields;
    this.debugListener = debugListener;

  }


  public boolean iterate( Document document, boolean useAccessControl ) {

    // The counter is raised before use, so the first document is row 1; every document returns
    // true.
    counter++;
    iterateImpl( counter, document, debugListener, debugFields );
    return true;

  }


  public static void iterateImpl(
    int counter, Document document, DebugListener debugListener, String[] debugFields ) {

    Map<String, String> row = new HashMap<String, String>();

    // "Counter" and "Client" are computed values. "Date" is taken from the numeric Id, but only
    // for WorkflowEntry documents; for other types it falls through to a plain field lookup. An
    // absent field or a null value becomes an empty string.
    for ( String field : debugFields ) {
      String value = "";
      if ( field.equals( "Counter" ) ) {
        value = "" + counter;
      } else if ( field.equals( "Client" ) ) {
        value = document.getClientId();
      } else if ( field.equals( "Date" ) && document.getType().equals( "WorkflowEntry" ) ) {
        value = "" + new DateTime( ( Value.toLong( document.stringValue( "Id" ) ) ) );
      } else if ( document.has( field ) )
        value = document.stringValue( field );
      row.put( field, value == null ? "" : value );
    }

    debugListener.listRow( row );

  }

}
