/*
 * Receives one map per listed document, keyed by field name, then finish.
 */
package com.cyteto.v20.workflow.admin;

import java.util.Map;

public interface DebugListener {


  public void listRow( Map<String, String> row );


  public void finish();


  public abstract String[] getDebugFields();

}
