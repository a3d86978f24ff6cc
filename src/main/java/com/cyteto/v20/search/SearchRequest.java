/*
 * Mutable holder of the search parameters that SearchEngine reads: query name, pattern, match
 * mode, areas, document type, datastore and the availability flag. It also builds the localizable
 * description stored with the results.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;

public class SearchRequest {


    /**
     * Left null, it is not All, so createQuery treats it like One and lets any pattern match.
     */
    protected MatchMode matchMode;

    /**
     * Raw text; SearchEngine.parsePatterns splits it into words and quoted phrases.
     */
    protected String pattern;

    protected SearchableCategory[] categories;

    /**
     * Consulted only when no document type is set.
     */
    protected String[] areas;

    /**
     * When set, it overrides every other field in createDocumentFinder.
     */
    protected String queryName;

    // If set, search in what is available only (not in templates that are defined but are not created in the database)
    private boolean availableDocumentTypesOnly = false;

    /**
     * Null means the application's current datastore; getDocumentTypes' all-templates fallback
     * always uses the current one.
     */
    private String datastore;

    private String documentType;


    public SearchRequest() {
    }


    public String getPattern() {
        return pattern;
    }


    public String getQueryName() {
        return queryName;
    }


    public MatchMode getMatchMode() {
        return matchMode;
    }


    public SearchableCategory[] getCategories() {
        return categories;
    }


    public String[] getAreas() {
        return areas;
    }


    /**
     * Calling with no arguments stores an empty array, which hasCategory treats like no areas.
     */
    public void setAreas( String... areas ) {
        this.areas = areas;
    }


    public void setMatchMode( MatchMode matchMode ) {
        this.matchMode = matchMode;
    }


    public void setPattern( String pattern ) {
        this.pattern = pattern;
    }


    public void setQueryName( String queryName ) {
        this.queryName = queryName;
    }


    public void setCategories( SearchableCategory... categories ) {
        this.categories = categories;
    }


    public boolean getAvailableDocumentTypesOnly() {
        return availableDocumentTypesOnly;
    }


    public void setAvailableDocumentTypesOnly( boolean availableDocumentTypesOnly ) {
        this.availableDocumentTypesOnly = availableDocumentTypesOnly;
    }


    public String getDatastore() {
        return datastore;
    }


    public void setDatastore( String datastore ) {
        this.datastore = datastore;
    }


    public String toString() {
        return J.toString( this );
    }


    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }


    public String getDocumentType() {
        return documentType;
    }


    public LocalizeableObject describe() {
        String pattern = getPattern();
        String documentType = getDocumentType();
        // Four cases: with neither set, it describes a search for "All"; for example pattern "red
        // car" with no type gives searchFor("red car"). The pattern is used verbatim, not parsed.
        if( J.isNull( pattern ) ) {
            if( J.isNull( documentType ) ) {
                return Phrase.searchFor( Loc.name("All" ) );
            } else {
                return Phrase.searchFor( Loc.name( documentType ) );
            }
        } else {
            if( J.isNull( documentType ) ) {
                return Phrase.searchFor( pattern );
            } else {
                return Phrase.searchForIn( pattern, Loc.name( documentType ) );
            }
        }
    }


    public boolean hasPattern() {
        // An empty string counts as no pattern.
        return pattern != null && pattern.length() > 0;
    }


    public boolean hasCategory() {
        // Only the document type and the areas count; the datastore and the query name do not.
        return ( documentType != null && documentType.length() > 0 )
                || ( areas != null && areas.length > 0 );
    }
}
