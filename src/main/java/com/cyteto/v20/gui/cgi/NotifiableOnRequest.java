package com.cyteto.v20.gui.cgi;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface, to be notified when a new request arrives.
 */
public interface NotifiableOnRequest {
  
  /**
   * Called for each incoming request before it is processed.
   */
  void requestArrived( HttpServletRequest request );
  
  
}
