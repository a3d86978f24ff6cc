/*
 * Keeps report selections in a HashMap keyed by selection name, so each name holds at most one
 * selection and storing a selection replaces any earlier one with the same name. Public operations
 * synchronize on the persister, nothing is written outside memory, and subclasses fill or mirror
 * the protected map. Insert and update behave the same here: both mark the selection saved and
 * store it.
 */
package com.cyteto.v20.report.selection.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of {@link ReportSelectionPersister} that does not 
 * really persist the selection objects but keeps them in memory of the
 * application. 
 *
 */
public class MemoryReportSelectionPersister implements 
        ReportSelectionPersister {

  /**
   * Protected so subclasses can clear and fill it directly; each key is the name a selection had
   * when it was stored.
   */
  protected Map<String, ReportSelection> selections;
  
  public MemoryReportSelectionPersister() {
    selections = new HashMap<String, ReportSelection>();
  }
  
  @Override
  public synchronized List<ReportSelection> findSelections( 
          Set<String> documentTypes ) {
    List<ReportSelection> result = new ArrayList<ReportSelection>();
    // Scans every stored selection; the result order follows the HashMap and is not fixed.
    Iterator<ReportSelection> i = selections.values().iterator();
    while ( i.hasNext() ) {
      ReportSelection selection = i.next();
      if ( selection.canHandle(documentTypes) ) {
        result.add(selection);
      }
    }
    return result;
  }

  @Override
  public synchronized void delete( ReportSelection reportSelection )
          throws DatastoreException, ApplicationException {
    selections.remove( reportSelection.getName() );
  }

  @Override
  public synchronized void insert( ReportSelection reportSelection )
          throws DuplicateKeyException, DatastoreException, 
                 ApplicationException, AccessException {
    reportSelection.markSaved();
    add( reportSelection );
  }

  @Override
  public synchronized void update( ReportSelection reportSelection )
          throws DuplicateKeyException, DatastoreException, 
                 ApplicationException, AccessException {
    reportSelection.markSaved();
    add( reportSelection );
  }
 
  @Override
  public synchronized ReportSelection find( String name ) 
          throws DataNotFoundException, AccessException {
    // An unknown name yields null from the map; no DataNotFoundException is raised here.
    return selections.get( name );
  }
  
  protected void add( ReportSelection reportSelection ) {
    selections.put( reportSelection.getName(), reportSelection );
  }

  @Override
  public void reload() {
    // Not implemented
  }

  /**
   * Not implemented in the memory version.
   */
  @Override
  public void editProperties(Application application, 
          ReportSelection reportSelection) throws ApplicationException, 
          DatastoreException, DataNotFoundException, AccessException {
    throw new ApplicationException("Document properties not available in memory persister");
  }

}
