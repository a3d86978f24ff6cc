/*
 * Represents the chain of list entries from the root down to a given entry. The chain is built by
 * following parent links and reversing the result. Two paths are equal when they hold equal
 * entries in the same order, and any ListEntryPath can be compared.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.gui.cgi.list.ListEntryPath;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Path in a tree like structure.
 */
public class SimplePath
    implements ListEntryPath {

  private List<ListEntry> path = new ArrayList<>();

  public SimplePath(ListEntry leave) {
    if (leave.getParent() == null) {
      // A root entry gets a one-element list that cannot be changed.
      path = Collections.singletonList(leave);
    } else {
      while (leave != null) {
        path.add(leave);
        leave = leave.getParent();
      }
      // Entries are collected from the leaf upwards, so reversing puts the root first. Example: C
      // under B under A is collected as C, B, A and stored as A, B, C.
      Collections.reverse(path);
    }
  }// **********************************************************

  @Override
  public int size() {
    return path.size();
  }// **********************************************************

  @Override
  public Iterator<ListEntry> iterator() {
    return path.iterator();
  }// **********************************************************

  @Override
  public String toString() {
    return CollectionUtils.toString(path, ",");
  }// **********************************************************

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ListEntryPath)) {
      return false;
    }
    final ListEntryPath other = (ListEntryPath) o;
    // Sizes are compared first, so the loop below checks every element of both paths.
    if (size() != other.size()) {
      return false;
    }

    final Iterator<ListEntry> i1 = iterator();
    final Iterator<ListEntry> i2 = other.iterator();
    while (i1.hasNext() && i2.hasNext()) {
      if (!i1.next().equals(i2.next())) {
        return false;
      }
    }

    return true;
  }// **********************************************************

  @Override
  public int hashCode() {
    // Uses the list's hash, so two SimplePath objects with equal entries in the same order hash
    // alike.
    return path.hashCode();
  }// **********************************************************

}
