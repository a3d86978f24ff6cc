/*
 * Turns a SearchRequest into a document finder, runs it through the application and wraps the
 * collection it returns in a SearchResult. createDocumentFinder either hands back a named Idql
 * query unchanged, or builds one MultipleQueries that holds, for each document type, a pattern
 * query over the template's text-searchable fields plus queries on its descriptive fields.
 * getDocumentTypes picks those types from a single type, from areas, or from every template of the
 * current datastore, and can keep only the types currently available. parsePatterns and
 * createQuery are static helpers: they split the pattern text into words and quoted phrases and
 * turn them into LIKE expressions. search catches only ApplicationException and reports it as a
 * Problem, so runtime exceptions pass through.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.datastore.CurrentTemplates;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.MultipleQueries;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SearchEngine {

    /**
     * Used by every instance method to perform finders and to look up templates, datastores,
     * default queries and areas.
     */
    private Application application;



    public SearchEngine( Application application ) {
        this.application = application;
    }



    /**
     * Searches.
     */
    public SearchResult search( SearchRequest searchRequest ) {
        try {
            // Finder creation can throw RuntimeException for an unknown or unparsable Idql query;
            // the catch below does not turn that into a Problem.
            DocumentFinder documentFinder = createDocumentFinder( searchRequest );
            CollectionDocument collectionDocument = application.perform( documentFinder );
            // Stores the localized request description on the collection document that the caller
            // receives.
            collectionDocument.set( "Description",
                    searchRequest.describe().toString( application ) );
            StandardSearchAction.configureSearchResultColumns( application, collectionDocument,
                    collectionDocument, "Entries" );
            return new SearchResult( collectionDocument );
        } catch( ApplicationException ex ) {
            // Failures while resolving types or templates, or while performing the finder, come
            // back as a result that carries a Problem and has no collection document.
            return new SearchResult( new Problem( ex, application ) );
        }
    }



    /**
     * Builds the finder in two ways: a named Idql query wins outright, or else one MultipleQueries
     * gathers queries for every resolved document type. With no types resolved, it returns an
     * empty MultipleQueries.
     */
    public DocumentFinder createDocumentFinder( SearchRequest searchRequest )
            throws ApplicationException {

        // Idql query?

        String queryName = searchRequest.getQueryName();
        // When a query name is set, the datastore, types, pattern and match mode of the request
        // are all ignored.
        if( J.notNull( queryName ) ) {
            DocumentFinder query;
            try {
                query = IdqlQueryManager.getInstance( application ).get( queryName );
                if( query == null ) {
                    // An unknown name raises RuntimeException, not ApplicationException, so search
                    // does not catch it.
                    throw new RuntimeException(
                            "Idql query named: '" + queryName );
                } else {
                    return query;
                }
            } catch( ParseException ex ) {
                throw new RuntimeException( ex );
            }
        }

        String datastoreName = searchRequest.getDatastore();
        if( datastoreName == null ) {
            // The datastore chosen here drives the template lookup, default queries and
            // descriptive-field queries.
            datastoreName = application.getCurrentDatastoreName();
        }

        // Collects the queries of all document types so that a single finder covers them.
        MultipleQueries multipleQueries = new MultipleQueries();

        Collection<String> documentTypes = getDocumentTypes( searchRequest );
        MatchMode matchMode = searchRequest.getMatchMode();
        // Parsed once and reused for each document type; an empty list means no pattern
        // restriction.
        Collection<String> patterns = parsePatterns( searchRequest.getPattern() );

        // The map may be null; the lookup below treats that the same as having no default query
        // for a type.
        StrictMap<String,Query> defaultQueries = application.getQueryManager()
                .getDefaultQueriesFor( application.getClientId(),
                        datastoreName );

        for( String documentType : documentTypes ) {
            Query defaultQuery = defaultQueries == null ? null : defaultQueries.get(
                    documentType );
            if( defaultQuery != null ) {
                // Make a copy because we modify it below
                defaultQuery = new Query( defaultQuery );
                // The copy gets access control switched on and marked documents hidden, whatever
                // the stored default says.
                defaultQuery.setAccessControl( true );
                defaultQuery.setShowMarkedDocuments( false );
            }

            DocumentTemplate template = Templates.getTemplate( application, datastoreName,
                    documentType );
            // Fallback: if type X has no template but its default query targets type Y, the
            // template of Y is used, and a missing Y template is reported by Y's name.
            if( template == null && defaultQuery != null ) {
                template = Templates.getTemplate( application, datastoreName,
                        defaultQuery.getType() );
                if( template == null ) {
                    throw new ApplicationException(
                            Phrase.notFound( Loc.name( "Template" ).append( defaultQuery.getType() ) ) );
                }
            }
            if( template == null ) {
                // Reached when there is no template and no default query to fall back on.
                throw new ApplicationException(
                        Phrase.notFound( Loc.name( "Template" ).append( documentType ) ) );
            }
            // Null means there are patterns but no text-searchable field, so only the
            // descriptive-field queries below are added for this type.
            Query query = createQuery( template, matchMode, patterns, defaultQuery, application );
            if( query != null ) {
                multipleQueries.addQuery( query );
            }
            // Descriptive fields
            Datastore datastore = application.getDatastore( datastoreName );
            // Each pattern adds its own related queries; with no patterns none are added, because
            // the base query already matches the whole type.
            for( String pattern : patterns ) {
                Collection<Query> relatedQueries = QueryUtils.createSql2RelatedQueriesForDescriptiveFields(
                        datastore, pattern, template, documentType );
                for( Query relatedQuery : relatedQueries ) {
                    relatedQuery.setShowMarkedDocuments( false );
                    multipleQueries.addQuery( relatedQuery );
                }
            }
        }

        // The finder is returned unperformed; search passes it to the application.
        return multipleQueries;
    }



    /**
     * Returns the document types to search in
     */
    public Collection<String> getDocumentTypes( SearchRequest searchRequest )
            throws ApplicationException {

        Collection<String> documentTypes = new HashSet<String>(); // Set prevents duplicates

        // Document type

        if( J.notNull( searchRequest.getDocumentType() ) ) {
            // An explicit document type wins: the areas, the all-templates fallback and the
            // availability filter are all skipped.
            documentTypes.add( searchRequest.getDocumentType() );
        }

        else {

            // Areas

            Areas areas = Areas.getInstance( application );

            // Each named area adds all of its document types; the set merges types that are shared
            // by several areas.
            for( String areaName : J.iterable( searchRequest.getAreas() ) ) {

                Area area = areas.getArea( areaName );
                documentTypes.addAll( area.getDocumentTypes() );

            } // for

            // All (if no areas defined)

            if( documentTypes.isEmpty() ) {
                // Empty after the areas step, either because none were given or because they had
                // no types, so every template of the current datastore is taken. The request's own
                // datastore is not used here.
                for( DocumentTemplate template : Templates.getTemplates( application,
                        application.getCurrentDatastoreName() ) ) {
                    // While BSM.deactivateTimeTracking() returns true, only the "TimeTracking"
                    // template whose datastore is "Default" is skipped.
                    if( BSM.deactivateTimeTracking() ) {
                        if( J.equal( "TimeTracking", template.getType() )
                                && J.equal( "Default", template.getDatastore() ) ) {
                            continue;
                        }
                    }
                    documentTypes.add( template.getType() );
                } // for
            }

            // Search in what is available only
            // (not in templates that are defined
            // but are not created in the database)

            if( searchRequest.getAvailableDocumentTypesOnly() ) {
                Collection<String> filtered = new HashSet<String>();
                CurrentTemplates available = application.getComponentOfType(CurrentTemplates.class);
                // Refreshes the available set before it is queried, so types created since the
                // last check are kept.
                available.checkForUpdate();
                for (String documentType : documentTypes) {
                    if (available.contains( new Value( documentType ) ) ) {
                        filtered.add( documentType );
                    }
                }
                // The filter can leave the set empty, and then createDocumentFinder adds no
                // queries.
                documentTypes = filtered;
            }
        }

        // We're done

        return documentTypes;
    }



    /**
     * Makes a query for a single document type.
     * 
     * @param application
     *            Used for delocalizing when not null, otherwise patterns are
     *            used as-is.
     */
    public static Query createQuery( DocumentTemplate template, MatchMode matchMode,
            Collection<String> patterns, Query defaultQuery, Application application ) {

        // With a default query, the copy keeps its type and conditions and the pattern expression
        // is added on top; otherwise the query targets the template's type alone.
        Query query = null;
        if( defaultQuery != null ) {
            query = new Query( defaultQuery );
        } else {
            query = new Query();
            query.setDocumentType( template.getType() );
        }

        // Marked documents are hidden even when the default query would show them.
        query.setShowMarkedDocuments( false );

        // Create a sub query for each field;
        // If no pattern defined, don't use a sub query,
        // just the base query

        if( patterns.size() > 0 ) {
            // Holds one expression per text-searchable field; the expressions are ORed together at
            // the end.
            Collection<QueryExpression> fieldExpressions = new ArrayList<QueryExpression>();
            for( DocumentField field : template ) {
                if( QueryUtils.textSearchable( field ) ) {
                    // Create sub query for pattern on field
                    Collection<QueryExpression> patternExpressions = new ArrayList<QueryExpression>();
                    for( String pattern : patterns ) {
                        String expression = pattern;
                        if( application != null ) {
                            // Each pattern is delocalized separately for each field, so the same
                            // word can give a different value per field.
                            expression = field.delocalizeValue( application, expression );
                        }
                        // Apart from delocalizing, the pattern goes into the LIKE value unchanged.
                        patternExpressions.add( Query.exp( field.getName(), "LIKE",
                                new Value( expression ) ) );
                    } // for patterns
                    // Make sub query for fields
                    if( matchMode == MatchMode.All ) {
                        // Example: patterns [red, car] on fields A and B. All gives (A LIKE red
                        // AND A LIKE car) OR (B LIKE red AND B LIKE car), so every pattern must
                        // match within the same field. One gives (A LIKE red OR A LIKE car) OR (B
                        // LIKE red OR B LIKE car).
                        fieldExpressions.add( Query.and( patternExpressions ) );
                    } else {
                        fieldExpressions.add( Query.or( patternExpressions ) );
                    }
                } // textSearchable
            } // for fields

            // Join there. If there's a pattern, we need at least one
            // expression, otherwise the query would query everything!
            if( fieldExpressions.size() > 0 ) {
                // Added to the query's existing conditions, so a default query's own filters still
                // apply.
                query.add( Query.or( fieldExpressions ) );
            } else {
                // createDocumentFinder checks for this null and skips the query.
                return null;
            }

        } // If patterns

        // We're done
        return query;
    }



    /**
     * Parses the pattern, returns a list of words. The following is a valid
     * pattern:
     * 
     * red car "car white"
     * 
     * It is then composed of 3 terms: red, car, car white
     */
    public static List<String> parsePatterns( String pattern ) {
        // A null pattern gives an empty list, which means no text restriction.
        List<String> patterns = new ArrayList<String>();
        if( pattern != null ) {
            StringBuffer currentWord = new StringBuffer();
            boolean inSentence = false;
            for( int i = 0; i < pattern.length(); i++ ) {
                char c = pattern.charAt( i );
                // A quote both opens and closes a phrase, and it always ends the pending word; for
                // example a"b c" traces to [a, b c].
                if( c == '\"' ) {
                    if( inSentence ) {
                        inSentence = false;
                        if( currentWord.length() > 0 ) {
                            // Trimming drops spaces kept just inside the quotes, so " car white "
                            // becomes "car white".
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }
                    } else {
                        inSentence = true;
                        if( currentWord.length() > 0 ) {
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }
                    }
                } else if( Character.isWhitespace( c ) ) {
                    // Inside a phrase whitespace is kept; outside it ends the word, and the length
                    // check stops runs of spaces from producing empty entries.
                    if( inSentence ) {
                        currentWord.append( c );
                    } else {
                        if( currentWord.length() > 0 ) {
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }
                    }
                } else {
                    currentWord.append( c );
                }
            } // for
            // Flushes the last word. An unclosed quote still yields its phrase: red "car white
            // gives [red, car white]. Duplicates are kept.
            if( currentWord.length() > 0 ) {
                patterns.add( currentWord.toString().trim() );
            }
        }
        return patterns;
    }

}
