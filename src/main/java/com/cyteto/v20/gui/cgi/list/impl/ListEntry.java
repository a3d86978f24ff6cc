/*
 * Abstract row of a list model. It holds a value, its original index, the owning model, its place
 * in a hierarchy (parent, child index, cached path), a selection flag and a root collection index.
 * Subclasses supply resolving, captions, cells, children, access flags and display details.
 * Column-based lookups go through the model's column config. Editing hooks default to doing
 * nothing.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ListCell;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListEntryPath;
import com.cyteto.v20.log.MemoryLog;

import java.awt.Color;
import java.util.Collection;

public abstract class ListEntry {

  protected ListModel model;
  protected int originalIndex;

  protected Value value;
  private ListEntry parent;
  private ListEntryPath path;
  private int childIndex;
  /**
   * -1 means no root collection has been assigned yet; it stays so until setRootCollectionIndex is
   * called.
   */
  private int rootCollectionIndex = -1;
  private boolean selected = false;
  
  /**
   * Creates a list entry for a regular value.
   */
  public ListEntry( ListModel listModel, Value value, int originalIndex ) {
    this.value = value;
    this.originalIndex = originalIndex;
    this.model = listModel;
  }
  
  /**
   * Copy constructor.
   */
  public ListEntry( ListEntry entry ) {
    // Only value, original index and model are copied; parent, path, child index, selection and
    // root collection index keep their defaults (null, null, 0, false, -1).
    value = entry.getValue();
    originalIndex = entry.getOriginalIndex();
    model = entry.getModel();
  }
  
  public int getOriginalIndex() {
    return originalIndex;
  }
  
  public void setOriginalIndex( int index ) {
    originalIndex = index;
  }
  
  
  public Value getValue() {
    return value;
  }
  
  
  public void setValue( Value value ) {
    this.value = value;
  }
  
  
  public ListEntry getParent() {
    return parent;
  }

  
  public void setParent( ListEntry parent ) {
    this.parent = parent;
    // The path depends on the parent, so the cached one is dropped and getPath builds a new one on
    // its next call.
    path = null;
  }
  
  
  public int getChildIndex() {
    return childIndex;
  }

  
  public void setChildIndex( int childIndex ) {
    this.childIndex = childIndex;
  }
  
  
  public ListEntryPath getPath() {
    // Built lazily from this entry and reused until setParent clears it.
    if ( path == null ) {
      path = new SimplePath( this );
    }
    return path;
  }

  
  public boolean getSelected() {
    return selected;
  }
  
  
  public void setSelected( boolean selected ) {
    this.selected = selected;
  }

  
  /**
   * Returns the index of the root collection this entry belongs to.
   */
  public int getRootCollectionIndex() {
    return rootCollectionIndex;
  }

  public void setRootCollectionIndex( int rootCollectionIndex ) {
    this.rootCollectionIndex = rootCollectionIndex;
  }
  
  public ListModel getModel() {
    return model;
  }
  
  public ListCell getCell( int index ) {
    // The index is a position in the model's column list; the subclass's getListCell builds the
    // cell for the column found there.
    ListColumn column = model.getColumnConfig().getColumns().get( index );
    return getListCell( column );
  }
  
  /**
   * Linear scan comparing each column's field with J.equal; the first match's position is
   * returned. For example, with columns for fields a, b, c, asking for "b" gives 1 and asking for
   * "x" gives -1.
   */
  public int getIndex( String field ) {
    int i = 0;
    for ( ListColumn column : model.getColumnConfig().getColumns() ) {
      if ( J.equal( column.getField(), field ) ) {
        return i;
      }
      i++;
    }
    return -1;
  }
  
  /**
   * These get-named methods return the matching abstract is-checks unchanged.
   */
  public boolean getAccessDenied() {
    return isAccessDenied();
  }

  public boolean getBrokenLink() {
    return isBrokenLink();
  }

  public boolean getReadOnly() {
    return isReadOnly();
  }

  public boolean getExistenceOnly() {
    return isExistenceOnly();
  }

  /**
   * The editing hooks below default to no input handling, no validation, null validity, never
   * dirty and an empty save; editable subclasses override them.
   */
  public void setUserInput( String field, String value ) {
    
  }
  
  public void validate( MemoryLog errors ) {
    
  }
  
  public DocumentValidity getValidity() {
    return null;
  }
  
  public boolean isDirty() {
    return false;
  }
  
  public void save() throws DatastoreException, ApplicationException {
    
  }
  
  public abstract boolean isResolved();
  
  public abstract void resolve( boolean forced );
  
  public abstract String getCaption( boolean plain );

  public abstract ListCell getListCell( ListColumn listColumn );

  public abstract String getType();
  
  public abstract boolean isDocument();
  
  public abstract Document getDocument();
  
  public abstract boolean isAccessDenied();
  
  public abstract boolean isBrokenLink();
  
  public abstract boolean isReadOnly();

  public abstract String getIcon();
  
  public abstract String createHtmlPreview();
  
  public abstract Collection<ListEntry> getChildren();
  
  public abstract boolean isExistenceOnly();

  /**
   * The value's string form, or "null" when no value is set; toString returns the same text.
   */
  public String debug() {
    return "" + getValue();
  }

  @Override
  public String toString() {
    return debug();
  }

  public abstract String getSumInfo();
  
  /**
   * Indentation of the row, showing its position in a hierarchy.
   */
  public abstract int getIndent();
  
  /**
   * Highlighting color.
   */
  public abstract Color getColor();

  public abstract void clearCache();
}
