package com.cyteto.v20.application;

/**
 * Objects implementing this interface can be managed by ReloadManager and
 * reloaded on demand using reloadAll(). Identifiable and Comparable are
 * implemented for this usage.
 * 
 */
public interface ReloadHook extends Identifiable , Comparable<ReloadHook>
{
  
  /**
   * Called by ReloadManager.reloadAll in sort-key order.
   */
  public void reload();

}
