/*
 * Declares how named report selections are stored and found: by the document types they cover or
 * by name, plus insert, update, delete and a dialog for editing a selection's properties. It
 * extends Reloadable and ApplicationComponent, so implementations also take on those contracts.
 */
package com.cyteto.v20.report.selection;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;

import java.util.List;
import java.util.Set;

/**
 * Methods for persisting a set of report selection criteria (a report selection).
 */
public interface ReportSelectionPersister extends Reloadable, ApplicationComponent {
    

    /**
     * Returns the stored selections for the given document types; ReportSelectionView lists their
     * names and leaves out its default entry when any returned selection reports isNew().
     */
    List<ReportSelection> findSelections( Set<String> documentTypes );


    void delete( ReportSelection selection )
    throws DatastoreException, ApplicationException;
    
    
    /**
     * Used for the first save under a new name; ReportSelectionView answers a
     * DuplicateKeyException by opening the Save-as dialog again.
     */
    void insert( ReportSelection selection )
    throws DuplicateKeyException, DatastoreException, ApplicationException,
    AccessException;
    
    
    /**
     * Used for a selection that already has a name and is not new, so its stored record is
     * overwritten.
     */
    void update( ReportSelection selection )
    throws DuplicateKeyException, DatastoreException, ApplicationException,
    AccessException;
    
    
    /**
     * Looks up one selection by the name shown in the view's selection list; an unknown name
     * raises DataNotFoundException.
     */
    ReportSelection find( String name )
    throws DataNotFoundException, AccessException;
    
    
    /**
     * Show dialog for editing properties of a selection.
     */
    void editProperties( Application application, ReportSelection selection )
    throws ApplicationException, DatastoreException, DataNotFoundException,
    AccessException;


}
