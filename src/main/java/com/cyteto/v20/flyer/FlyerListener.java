package com.cyteto.v20.flyer;

/**
 * Callback for components that keep state derived from the Flyer files.
 */
public interface FlyerListener {

  
  /**
   * Something was deleted or changed. Listeners might need to update caches.
   */
  public void filesChanged();
  
}
