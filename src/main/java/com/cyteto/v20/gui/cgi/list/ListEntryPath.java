package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.gui.cgi.list.impl.ListEntry;

import java.util.Iterator;

/**
 * Path from the root of a tree to a list entry.
 *
 */
public interface ListEntryPath {

    /**
     * Number of entries from the root down to and including the entry.
     */
    int size();

    /**
     * Iterates the entries in path order, starting at the root.
     */
    Iterator<ListEntry> iterator();

}
