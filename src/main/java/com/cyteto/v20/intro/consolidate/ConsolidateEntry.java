/*
 * Defines the read-only view of one dated entry produced by a plugin: its time span, action,
 * priority and closed state. Paired may-flags tell callers whether close, reopen, remove or a
 * visit is permitted.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Date;

public interface ConsolidateEntry {

  public abstract ConsolidatePlugin getPlugin();

  public abstract Date getTime();

  public abstract Date getEndTime();

  public abstract Action getAction();

  public abstract boolean getHasTime();

  public abstract EntryPriority getPriority();

  public abstract boolean getClosed();

  public abstract boolean getMayClose();

  public abstract boolean getMayReopen();

  public abstract void close()
  throws ApplicationException, DatastoreException;

  public abstract void reopen()
  throws ApplicationException, DatastoreException;

  public abstract boolean getMayRemove();

  public abstract void remove()
  throws ApplicationException, DatastoreException;

  /**
   * The implementation above returns the action's name here.
   */
  public abstract String getId();

  public abstract boolean getMayVisit();

}
