/*
 * Holds the shared state of one consolidated calendar entry: its owning plugin, start and end
 * time, action, priority, closed state and permission flags. The constructor stores every argument
 * through the public setters. A subclass that overrides a setter therefore runs that override
 * during construction, before its own fields are initialised. Subclasses supply the behaviour of
 * close, reopen and remove.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Date;

public abstract class AbstractConsolidateEntry implements ConsolidateEntry {


  private ConsolidatePlugin plugin;

  private Date time;

  private Date endTime;

  private Action action;

  private boolean hasTime;

  private EntryPriority priority;

  private boolean closed;

  private boolean mayClose;

  private boolean mayReopen;

  private boolean mayRemove;


  /**
   * Every argument is stored unchanged, with no null or range checks, so a null plugin, time or
   * action is kept as given.
   */
  public AbstractConsolidateEntry( ConsolidatePlugin plugin,
      Date time, Date endTime,
      boolean hasTime, Action action, EntryPriority priority,
      boolean closed, boolean mayClose, boolean mayReopen, boolean mayRemove,
      boolean mayVisit ) {
    setPlugin( plugin );
    setTime( time );
    setEndTime( endTime );
    setHasTime( hasTime );
    setAction( action );
    setPriority( priority );
    setClosed( closed );
    setMayClose( mayClose );
    setMayReopen( mayReopen );
    setMayRemove( mayRemove );
    setMayVisit( mayVisit );
  }


  @Override
  public ConsolidatePlugin getPlugin() {

    return plugin;
  }

  public void setPlugin( ConsolidatePlugin plugin ) {

    this.plugin = plugin;
  }


  @Override
  public Date getTime() {

    return time;
  }

  public void setTime( Date time ) {

    this.time = time;
  }


  @Override
  public Date getEndTime() {

    return endTime;
  }

  public void setEndTime( Date endTime ) {

    this.endTime = endTime;
  }


  @Override
  public Action getAction() {

    return action;
  }

  public void setAction( Action action ) {

    this.action = action;
  }


  @Override
  public boolean getHasTime() {

    return hasTime;
  }

  public void setHasTime( boolean hasTime ) {

    this.hasTime = hasTime;
  }


  @Override
  public EntryPriority getPriority() {

    return priority;
  }

  public void setPriority( EntryPriority priority ) {

    this.priority = priority;
  }


  @Override
  public boolean getClosed() {

    return closed;
  }

  public void setClosed( boolean closed ) {

    this.closed = closed;
  }


  @Override
  public boolean getMayClose() {

    return mayClose;
  }

  public void setMayClose( boolean mayClose ) {

    this.mayClose = mayClose;
  }


  @Override
  public boolean getMayReopen() {

    return mayReopen;
  }

  public void setMayReopen( boolean mayReopen ) {

    this.mayReopen = mayReopen;
  }


  /**
   * This class neither checks mayClose nor sets closed to true; the subclass's implementation must
   * do both.
   */
  @Override
  public abstract void close()
  throws ApplicationException, DatastoreException;


  /**
   * Like close, this does not consult mayReopen or clear the closed flag here.
   */
  @Override
  public abstract void reopen()
  throws ApplicationException, DatastoreException;


  @Override
  public boolean getMayRemove() {

    return mayRemove;
  }

  public void setMayRemove( boolean mayRemove ) {

    this.mayRemove = mayRemove;
  }


  /**
   * The mayRemove flag is only stored here; enforcing it is up to the subclass.
   */
  @Override
  public abstract void remove()
  throws ApplicationException, DatastoreException;


  /**
   * The id is the action's name, so two entries with same-named actions share an id; a null action
   * makes this throw NullPointerException.
   */
  @Override
  public String getId() {

    return action.getName();
  }


  /**
   * This initializer runs before the constructor body, and the constructor always calls
   * setMayVisit, so the stored value is always the constructor argument and never this default.
   */
  private boolean mayVisit = true;


  @Override
  public boolean getMayVisit() {

    return mayVisit;
  }

  public void setMayVisit( boolean mayVisit ) {

    this.mayVisit = mayVisit;
  }

}
