package com.cyteto.v20.report.selection;

import com.cyteto.v20.document.CollectionDocument;

import java.util.Set;

/**
 * A document selection defines reports for every document type to be exported or
 * analyzed. It's some kind of a bundle.
 */
public interface ReportSelection {
    
    
    String getName();
    void setName( String name );
    
    
    void addSelectionEntry( ReportSelectionEntry entry );
    ReportSelectionEntry getSelectionEntry( int index );
    
    
    /**
     * Perform this ReportSelection for the given data.
     *
     * @param reportData Which data to select the documents from
     * @return The performed reports in the given OutputFormat
     */
    ReportResult perform( CollectionDocument reportData );
    
    
    /**
     * Can this ReportSelection handle (the document types of) the given data?
     */
    boolean canHandle( Set<String> types );

    /**
     * Which document types are covered by this ReportSelection.
     */
    Set<String> getDocumentTypes();
    
    
    /**
     * Number of entries; valid indices for getSelectionEntry run from zero to size minus one.
     */
    int size();
    
    
    /**
     * True until the selection has been stored; callers treat a new selection as not yet saved and
     * ask for a name first.
     */
    boolean isNew();
    void markSaved();
    
    
}
