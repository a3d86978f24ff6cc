package com.cyteto.v20.timedaction;

import com.cyteto.v20.datastore.DataNotFoundException;

import java.util.Date;

/**
 * Plugins which perform stuff which must be performed regularly can use
 * this interface to describe what must be done
 */
public interface TimedAction extends PlannedAction {

    /** returns the date of next occurrence */
    Date getNextOccurrence();

    /** returns the date of first occurrence */
    Date getFirstOccurrence();

    /** returns the number of days after which this action should be deleted from the action list */
    int getDiscardAfter();

    /** updates the last and nextOccurrence properties and saves and commits this action */
    void setupNextOccurrence(boolean setLast, boolean setNext, boolean save) throws DataNotFoundException;

}
