/*
 * Sort codes for MessageQueue.query; any value other than SORT_DATE sorts by priority.
 */
package com.cyteto.v20.message;

public interface MessageConstants {

  public static final byte
    SORT_DATE = 0,
    SORT_PRIORITY = 1;
  
}
