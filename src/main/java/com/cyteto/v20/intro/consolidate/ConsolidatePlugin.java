/*
 * A named source of entries that also listens for actions. It loads entries within a date window,
 * can report its earliest overdue date and can create new entries when supported.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.List;

public interface ConsolidatePlugin extends ExtendedActionListener {

  public abstract String getName();

  public abstract List<ConsolidateEntry> loadEntries(
      Date from, Date until, boolean lookIntoFuture );

  public abstract Date findEarliestOverdue();

  public abstract boolean getSupportsNewEntry();

  void createNew( DateTime dt, String title );

  public abstract boolean getSupportsAutoClose();

}
