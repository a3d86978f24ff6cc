/*
 * Builds an HTML table of debug rows in memory. The constructor opens a bordered table and writes
 * a header row of field names, listRow adds one row per call in field order, and finish ends the
 * table element. Call finish before using getHtml.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.util.html.Html;

import java.util.Map;

public class DebugListenerHtml implements DebugListener {

  private String[] debugFields;

  Html html = new Html();


  public DebugListenerHtml( String... debugFields ) {

    this.debugFields = debugFields;

    html.s( "table", "border=1" );

    html.s( "tr" );
    for ( String field : debugFields ) {
      html
      .tag( "th" )
      .add( field )
      .end();
    }
    html.e( "tr" );

  }


  public void listRow( Map<String, String> row ) {

    html.s( "tr" );

    for ( String field : debugFields ) {
      String value = row.get( field );
      html
      .tag( "td" )
      .add( value == null ? "" : value )
      .end();
    }

    html.e( "tr" );

  }


  public void finish() {

    html.e( "table" );

  }


  public Html getHtml() {

    return html;

  }
  
  
  public String[] getDebugFields() {
	  
	  return debugFields;
    
  }

}
