/*
 * Reports the global DataViewService flag; the first call reads it from the config document.
 */
package com.cyteto.v20.datastore.views;

public class VirtualProcesses {

  public static boolean active() {
    return DataViewServiceImpl.isGloballyActive();
  }

}
