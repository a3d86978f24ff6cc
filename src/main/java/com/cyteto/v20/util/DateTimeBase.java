package com.cyteto.v20.util;

import java.util.Date;

/**

 This is the base interface from which other interfaces of objects extend which
 need to know about the current time.
 */
public interface DateTimeBase
extends Comparable<DateTimeBase> {
  
  /**
   Get the current time of this object.
   */
  public Date getTimeImpl();
}
