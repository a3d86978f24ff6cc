/*
 * Holds the outcome of one search, either the collection document of found entries or a Problem,
 * plus an in-memory text filter over those entries. filter recomputes the filtered list only when
 * the filter text changes, and always works from the full entry list. getFilteredEntries falls
 * back to all entries while no filter is active. The caption category and displayed fields change
 * how entries match, so set them before calling filter.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.util.StringUtils;

import java.util.List;

public class SearchResult {


    /**
     * Null on a result built from a Problem, so getEntries and filter need a result built from a
     * collection document.
     */
    private CollectionDocument collectionDocument;

    private Problem problem;

    /**
     * Last filter text applied; filter compares against it to skip recomputation.
     */
    private String filter;

    /**
     * Null while no filter is active.
     */
    private ValueList filtered;



    public SearchResult( CollectionDocument collectionDocument ) {
        this.collectionDocument = collectionDocument;
    }



    public SearchResult( Problem problem ) {
        this.problem = problem;
    }



    public ValueList getEntries() {
        return collectionDocument.getCollection();
    }



    public CollectionDocument getCollectionDocument() {
        return collectionDocument;
    }



    public Problem getProblem() {
        return problem;
    }



    public void setProblem( Problem problem ) {
        this.problem = problem;
    }



    public String getFilter() {
        return filter;
    }



    public ValueList getFilteredEntries() {
        return filtered != null ? filtered : getEntries();
    }



    private boolean trim = true;


    /**
     * When set, plain values are matched by their caption in this category rather than by their
     * raw string.
     */
    private String captionsCategory;

    /**
     * Handed to the free-text check on linked documents, where it limits which fields are
     * searched.
     */
    private List<String> displayedFields;


    public boolean getTrim() {
        return trim;
    }



    public void setTrim( boolean trim ) {
        this.trim = trim;
    }



    public String getCaptionsCategory() {
        return captionsCategory;
    }



    public void setCaptionsCategory( String captionsCategory ) {
        this.captionsCategory = captionsCategory;
    }



    public List<String> getDisplayedFields() {
        return displayedFields;
    }



    public void setDisplayedFields( List<String> displayedFields ) {
        this.displayedFields = displayedFields;
    }



    public void filter(
            String filter,
            boolean searchDisplayedFieldsOnly,
            Application application ) {

        // The same text as before recomputes nothing, so changes to captionsCategory or
        // displayedFields take effect only with a new filter text.
        if( !J.equal( this.filter, filter ) ) {
            this.filter = filter;

            // Filter
            if( J.isEmpty( filter ) ) {
                // An empty filter clears the filtered list, and getFilteredEntries returns all
                // entries again.
                filtered = null;
            } else {
                // Each filter searches the full list, so widening a filter, for example from abc
                // to ab, finds the entries that the earlier filter left out.
                filtered = new ValueList( getEntries() );
                Query query = new Query();
                query.addFreetext( filter );
                filtered = filter(
                        filtered,
                        filter,
                        searchDisplayedFieldsOnly,
                        application );
            }
        }


    }



    private ValueList filter(
            ValueList collection,
            String filter,
            boolean searchDisplayedFieldsOnly,
            Application application ) {

        // Matching values are copied in their original order; null values never match.
        ValueList result = new ValueList();
        for( Value value : collection ) {

            if( !value.isNull() ) {
                // Type 8: document link
                if( value.getType() == Value.DOCUMENT_LINK ) {
                    DocumentLink link = value.documentLinkValue();
                    // An unloaded link is fetched through the application. Fetch failures are
                    // swallowed, so a document that cannot be loaded is left out of the result.
                    Document document = link.checkDocument();
                    if( document == null ) {
                        try {
                            document = application.getDocument( link );
                        } catch( Exception ignore ) {
                        }
                    }
                    if( document != null ) {
                        if( DocumentUtils.containsFreetext(
                                document,
                                filter,
                                false,
                                true,
                                searchDisplayedFieldsOnly,
                                displayedFields ) ) {
                            result.add( value );
                        }
                    }
                } else {
                    // Other values are matched with StringUtils.contains, on either the plain
                    // string or the caption that replaces it.
                    String stringValue = value.stringValue();
                    if( captionsCategory != null ) {
                        stringValue = application.getCaption( captionsCategory, stringValue );
                    }
                    if( StringUtils.contains( stringValue, filter, true ) ) {
                        result.add( value );
                    }
                }
            }
        }

        return result;
    }


}
