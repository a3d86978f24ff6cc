package com.cyteto.v20.gui.browse;

import java.util.Iterator;

/**
 * Navigation history over Browseable objects; the base is the first entry and the current one the
 * most recent.
 */
public interface BrowseContext {

    /**
     * Returns the first object in the history.
     *
     * @return the browseable applied first to this context
     */
    Browseable getBase();

    /**
     * History of all browseables applied to this context,
     * including the first one.
     *
     * @return History of all browseables applied to 
     * this context, including the first one
     */
    Iterator getHistory();

    /**
     * Returns the current browse object.
     *
     * @return the current browse object
     */
    Browseable getCurrent();

    /**
     * Makes the given object current and records it in the history.
     */
    void browse(Browseable browseable);

    /**
     * Browses up <code>n</code> steps.
     *
     * @param n number of browse steps to go up
     */
    void up(int n);
    
    /**
     * Counts the base too, so a fresh context reports 1.
     */
    int getHistorySize();

}
