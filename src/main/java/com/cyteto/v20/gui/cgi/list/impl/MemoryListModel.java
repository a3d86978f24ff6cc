/*
 * Abstract base for list models whose entries live in a list supplied by the subclass. Iteration,
 * indexed access, size, the empty check and removal all go to getData(), which is called again on
 * every operation. Sorting, filtering, quicksearch, expansion, sums, adding, deleting, syncing and
 * cache clearing are either empty or return fixed values. As a result, the entries show as a flat,
 * always-expanded list without indentation, in the order of the subclass list.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An abstract list model keeping its entries in memory.
 */
public abstract class MemoryListModel extends AbstractListModelWithSelection {

  public MemoryListModel(Application application,
                         ListConfig config,
                         FieldProperties fieldProperties,
                         ColumnConfig columnConfig,
                         boolean dropDown,
                         ValueFormat valueFormat,
                         String stateId,
                         MultiSelectPane multiSelect,
                         NewDocumentCreator newDocumentCreator,
                         ListStyle listStyle) {
    // There is no backing document or collection field, so null and index -1 are passed to the
    // superclass.
    super(application, config, fieldProperties, columnConfig, null, -1, dropDown, valueFormat,
          stateId, multiSelect, newDocumentCreator, listStyle);
  }// **********************************************************

  @Override
  public Iterator<ListEntry> iterator() {
    return getData().iterator();
  }// **********************************************************

  /**
   * @return the entries of this list
   */
  protected abstract List<ListEntry> getData();

  @Override
  public ListEntry get(int index) {
    // With no sorting or filtering, a row index is simply a position in the subclass list.
    return getData().get(index);
  }// **********************************************************

  @Override
  public boolean entriesExist() {
    return !getData().isEmpty();
  }// **********************************************************

  @Override
  public void remove(List<ListEntry> entries) {
    // Entries are matched with equals; entries not in the list are ignored.
    getData().removeAll(entries);
  }// **********************************************************

  @Override
  public void remove(ListEntry entry) {
    getData().remove(entry);
  }// **********************************************************

  @Override
  public int size() {
    return getData().size();
  }// **********************************************************

  @Override
  public int getInvisibleCount() {
    // Nothing is ever hidden, because no filter exists.
    return 0;
  }// **********************************************************

  @Override
  public void clear() {}// **********************************************************

  @Override
  public void sort(ColumnConfig columnConfig) {}// **********************************************************

  @Override
  public boolean hasFilter() {
    return false;
  }// **********************************************************

  @Override
  public void removeFilter() {}// **********************************************************

  @Override
  public void clearQuicksearch() {}// **********************************************************

  @Override
  public boolean anyPastable(Application application) {
    return false;
  }// **********************************************************

  @Override
  public boolean getExpanded(ListEntry entry) {
    // Together with getExpandable() returning false, this keeps every row shown with no expand
    // controls.
    return true;
  }// **********************************************************

  @Override
  public void expand(ListEntry entry) {}// **********************************************************

  @Override
  public boolean getExpandable(ListEntry entry) {
    return false;
  }// **********************************************************

  @Override
  public void collapse(ListEntry entry) {}// **********************************************************

  @Override
  public void expandAll() {}// **********************************************************

  @Override
  public void collapseAll() {}// **********************************************************

  @Override
  public Set<String> getDocumentTypes() {
    // no types
    return null;
  }// **********************************************************

  @Override
  public int getIndent(ListEntry entry) {
    // no indention
    return 0;
  }// **********************************************************

  @Override
  public void fixDocumentLinks() {

  }// **********************************************************

  @Override
  public void quickSearch(String quickSearch, boolean persistent) {

  }// **********************************************************

  @Override
  public void beforeSave() {

  }// **********************************************************

  @Override
  public void resetUnrealChanges() {

  }// **********************************************************

  @Override
  public ListCell getSum(ListColumn column) {
    return null;
  }// **********************************************************

  @Override
  public CollectionReturnCode add(Value value) {
    // Adds nothing and returns null instead of a return code; the same holds for delete() below.
    return null;
  }// **********************************************************

  @Override
  public LocalizedString delete(List<ListEntry> entries) throws ApplicationException {
    return null;
  }// **********************************************************

  @Override
  public void sync(Document document) {

  }// **********************************************************

  @Override
  public void clearCache() {

  }// **********************************************************

}
