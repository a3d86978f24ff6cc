/*
 * Holds a named, ordered list of report selection entries, the set of document types they cover,
 * and a flag telling whether the selection has been saved. addSelectionEntry updates the list and
 * the set together, so the set names each covered type once even when several entries share it.
 * canHandle compares a requested type set against that set.
 */
package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model class for elements that are created in the "Create Report Selection"
 * dialog.
 *
 */
public class SimpleReportSelection implements ReportSelection {

  /** Name of this selection */
  private String name;

  /** List of {@link ReportSelectionEntry} objects */
  private List<ReportSelectionEntry> list;

  /**
   * Set of strings containing the document types that are handled by this
   * selection
   */
  private Set<String> documentTypes;

  public SimpleReportSelection( String name ) {
    list = new ArrayList<ReportSelectionEntry>();
    documentTypes = new HashSet<String>();
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName( String name ) {
    this.name = name;
  }

  @Override
  public void addSelectionEntry( ReportSelectionEntry entry ) {
    list.add( entry );
    documentTypes.add( entry.getDocumentType() );
  }

  @Override
  public ReportSelectionEntry getSelectionEntry( int index ) {
    // Valid indexes run from 0 to size() - 1 in insertion order; outside that range ArrayList
    // throws IndexOutOfBoundsException.
    return list.get( index );
  }

  @Override
  public ReportResult perform( CollectionDocument reportData ) {
    return null;
  }

  @Override
  public boolean canHandle( Set<String> documentTypes ) {
    return CollectionUtils.isEqualCollection( documentTypes, getDocumentTypes() );
  }

  @Override
  public Set<String> getDocumentTypes() {
    return documentTypes;
  }

  @Override
  public int size() {
    return list.size();
  }

  /**
   * Stays false until markSaved is called; the persisters call it after storing or loading a
   * selection, so isNew reports selections not yet written.
   */
  private boolean saved = false;

  @Override
  public boolean isNew() {
    return !saved;
  }

  @Override
  public void markSaved() {
    saved = true;
  }

  @Override
  public String toString() {
    return name + ": " + list;
  }

}
