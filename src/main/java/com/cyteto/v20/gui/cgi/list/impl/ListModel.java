package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Document list logic.
 * <p/>
 * Manages a list of entries.
 */
public interface ListModel extends Iterable<ListEntry> {

  public ListEntry get( int index );

  public ColumnConfig getColumnConfig();

  public ListConfig getConfig();

  public boolean entriesExist();
  
  /**
   * Returns the entries in the current scroll range.
   */
  public Collection<ListEntry> getScrolledEntries();

  /**
   * True, if the list style has been increased.
   */
  public boolean isIncreased();

  /**
   * The paste and add methods report their outcome through a CollectionReturnCode instead of
   * throwing.
   */
  public CollectionReturnCode paste( List<Value> values );

  public CollectionReturnCode paste( Iterator<Value> values );

  public CollectionReturnCode pasteFromClipboard( Application application );

  public void remove( List<ListEntry> entry );
  
  public void remove( ListEntry entry );

  public void setConfig( ListConfig config );

  public int size();

  /**
   * Counts entries that exist in the model but are not shown.
   */
  public int getInvisibleCount();

  /**
   * Performs a sorting based on the specified column config.
   */
  public void sort( ColumnConfig columnConfig );

  /**
   * Writes user selection and input from the view to the model.
   */
  public void sync();

  public Scroller getScroller();

  public void setSelected( int index, boolean selected );

  /**
   * Both this method and isShowNewAllowed come with and without an Application argument;
   * implementations should give the same answer for the same user.
   */
  public boolean getReportMakerAvailable( Application application );

  /**
   * Title to display above the list.
   */
  public String getTitle();

  /**
   * Returns true, if the logged in user can add documents.
   */
  public boolean isShowNewAllowed( Application application );

  public boolean anyPastable( Application application );

  /**
   * True, if all entries in the list occur at least once on the current
   * page (without scrolling).
   */
  public boolean allOnDisplay();

  /**
   * True, if the entry can be expanded.
   */
  public boolean getExpandable( ListEntry listEntry );

  /**
   * True, if the entry is in expanded state.
   */
  public boolean getExpanded( ListEntry listEntry );

  /**
   * Indentation of the entry within the expanded hierarchy.
   */
  public int getIndent( ListEntry listEntry );

  /**
   * Collapses the entry.
   */
  public void collapse( ListEntry listEntry );

  /**
   * Expands all entries.
   */
  public void expandAll();

  /**
   * Collapses all entries.
   */
  public void collapseAll();

  public boolean getEnabled();

  public boolean hasSumRow();

  public ListCell getSum( ListColumn column );

  public DocumentField getField();

  public void clear();

  public Application getApplication();

  public void removeFilter();

  public boolean hasFilter();

  public Document getDocument();

  public String getStateId();

  public MultiSelectPane getMultiSelect();

  public Set<String> getDocumentTypes();

  
  /**
   * Returns the last quicksearch text.
   */
  public String getLastQuicksearch();

  public void clearQuicksearch();

  public String debug();

  public void fixDocumentLinks();

  public void clearCache();

  public CollectionReturnCode add( Value keywordValue );

  /**
   * Returns a localized message describing the deletion result.
   */
  public LocalizedString delete( List<ListEntry> entries ) throws ApplicationException;

  public CollectionReturnCode pasteFromClipboard();

  public Document resolveDocument( DocumentLink reference ) throws DataNotFoundException, AccessException;

  /**
   * Syncs the list with changes in the specified document.
   */
  public void sync( Document changedDocument );

  /**
   * Values the user can choose from to add to the list.
   */
  public ValueList getSelectables();

  public boolean getReportMakerAvailable();

  public boolean isShowNewAllowed();

  public void expand( ListEntry listEntry );

  public DropMenuModel getMenu();

  /**
   * The last search text stays available through getLastQuicksearch until clearQuicksearch is
   * called.
   */
  public void quickSearch( String searchText, boolean defaultPage );

  /**
   * Provides a short text that can be displayed as a list footer.
   */
  public String getSummary( ListColumn listColumn );

  /**
   * Hook called before the containing document is saved.
   */
  public void beforeSave();

  /**
   * Removes changes made by the server without the user noticing.
   */
  public void resetUnrealChanges();

  public ListStyle getListStyle();
  
  public boolean getSelected( int index );

  public String describe();
  
}
