/*
 * Listens for HTTP session creation and destruction and logs, at debug level, the attribute names
 * the session holds at each event.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.util.CollectionUtils;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionManager
implements HttpSessionListener {


  static private Logger logger = Logger.getLogger( "bsm" );
  /**
   * Constructor for SessionManager.
   */
  public SessionManager() {
    super();
  }
  
  /**
   * Created.
   */
  public void sessionCreated(HttpSessionEvent sessionEvent) {
    logger.debug( "create session > " + CollectionUtils.toString(
        sessionEvent.getSession().getAttributeNames(), ", " ) );
  }
  
  /**
   * Destroyed.
   */
  public void sessionDestroyed(HttpSessionEvent sessionEvent) {
    // At destruction, the attribute names show what the session still held when it ended.
    logger.debug( "destroy session > " + CollectionUtils.toString(
        sessionEvent.getSession().getAttributeNames(), ", " ) );
  }
  
}
