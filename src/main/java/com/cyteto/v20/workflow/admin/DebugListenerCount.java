/*
 * Counts the rows it is given and ignores their content; it asks for no fields and returns an
 * empty array for getDebugFields.
 */
package com.cyteto.v20.workflow.admin;

import java.util.Map;

public class DebugListenerCount implements DebugListener {

  private static final String[] NO_FIELDS = new String[ 0 ];

  private int rows;


  public void listRow( Map<String, String> row ) {

    rows++;

  }


  public int getCount() {

    return rows;

  }


  public void finish() {

  }
  
  
  public String[] getDebugFields() {
	  
	  return NO_FIELDS;
    
  }

}
