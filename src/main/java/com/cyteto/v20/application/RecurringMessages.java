/*
 * Tracks message ids in a set so callers can ask whether a message was seen before.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.HashSet;
import java.util.Set;

public class RecurringMessages implements ApplicationComponent
{
  
  private Set<String> wasSeens;
  
  public RecurringMessages()
  {
    wasSeens = new HashSet<String>();
  }

  /**
   * Returns the state before this call: the first call with markSeen true gives false, and the
   * next gives true.
   */
  public boolean wasSeenInSession( String messageId , boolean markSeen )
  {
    boolean wasSeen = wasSeens.contains( messageId );
    if( markSeen )
    {
      wasSeens.add( messageId );
    }
    return wasSeen;
  }

}
