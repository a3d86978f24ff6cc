package com.cyteto.v20.datastore.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.NonStandardLinkReplacer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query-related utility functions.
 *
 */
public class QueryUtils {

    /**
     * Upper bound on OR-ed equality expressions per query built by or(); can be overridden by a
     * system property at class load.
     */
    public static int MAX_EXPRESSIONS_PER_QUERY = 10;


    static {
        // A value below 1 is raised to 1, so or() always gets a positive chunk size and never
        // builds an empty chunk.
        String property = System.getProperty( "bsm.sql.maxExpressionsPerQuery" );
        if( property != null ) {
            MAX_EXPRESSIONS_PER_QUERY = Value.toInt( property );
            if( MAX_EXPRESSIONS_PER_QUERY < 1 ) {
                MAX_EXPRESSIONS_PER_QUERY = 1;
            }
        }
    }


    /**
     * Creates an array of queries for freetext search
     * or search for a document type within a datastore.
     * The resulting array will contain one query for each
     * document type that matches the optional user-provided
     * document type scheme.
     *
     * @param application
     *     The application
     * @param datastore
     *     The datastore to search
     * @param text
     *     The freetext to search for
     * @param wordQueryType
     *     Space-delimited word matching: all or one ?
     * @param documentType
     *     The name of the document type to search,
     *     or null to search all document types.
     * @param defaultQuery
     *     Optional default query: if specified, this one
     *     will be combined with each generated query.
     *
     * @return
     *     The array of queries
     */
    public static Query[] createQueries(
            Application application,
            Datastore datastore,
            String text,
            WordQueryType wordQueryType,
            String documentType,
            Query defaultQuery ) {

        // Templates come sorted by localized caption, so with no document type the generated
        // queries follow caption order.
        Set<DocumentTemplate> templates
                = SortedTemplates.getInstance( application )
                .getSortedTemplates( datastore.getName() );
        List<Query> queries = new ArrayList<>();
        String queryName = null;
        if( documentType == null ) {
            if( defaultQuery != null ) {
                queryName = defaultQuery.getName();
            }
            else {
                // With no document type, the name comes from the default query, else the generic
                // caption; a nonempty search text is appended in quotes.
                queryName = application.getCaption( "System", "Query" );
            }
        }
        else {
            queryName
                    = application.getCaption( "System", "Query for" )
                    + " " + application.getCaption( "Document", documentType );
        }
        if( text != null && text.length() > 0 ) {
            queryName = queryName + " '" + text + "'";
        }
        DocumentTemplate template = null;
        if( documentType != null ) {
            template = Templates.getGlobalTemplate( datastore.getName(), documentType );
        }
        // One plain freetext query is used when the datastore has no templates, or when an XML
        // datastore is searched across all types. The per-template branches are never reached in
        // those cases.
        if( templates.isEmpty()
                || ( datastore != null
                && documentType == null
                && datastore instanceof XMLDatastore )) {
            // Copying the default query keeps its conditions while the freetext and descriptive
            // sorting are set on the copy.
            Query query
                    = defaultQuery == null ? new Query( queryName ) : new Query( defaultQuery );
            query.setFreetext( text );
            query.setSorting( new DescriptiveSorting( application ));
            query.setShowMarkedDocuments( false );
            queries.add( query );
        }
        else if( template != null ) {
            // A typed search adds one query for the type itself, plus any linked-field queries
            // that a SQL datastore needs.
            Query query = createQuery( application, queryName, text, wordQueryType, Templates.getGlobalTemplate( datastore.getName(), documentType ));
            if( defaultQuery != null ) {
                // Merging with the default query yields a new query, so marked documents must be
                // hidden again on the result.
                query = new Query( defaultQuery, query );
                query.setShowMarkedDocuments( false );
            }
            queries.add( query );
            queries.addAll( createSql2RelatedQueriesForDescriptiveFields( datastore, text, template, documentType ) );
        }
        else if( wordQueryType == WordQueryType.SENTENCE ) {
            Query query = new Query( queryName );
            query.setShowMarkedDocuments( false );
            query.setSorting( new DescriptiveSorting());
            addDelocalizedFreetext( application, query, text );
            if( defaultQuery != null ) {
                query = new Query( defaultQuery, query );
                query.setShowMarkedDocuments( false );
            }
            queries.add( query );
        }
        else if( defaultQuery != null ) {
            Query query = defaultQuery;
            template = application.getTemplate( defaultQuery.getType() );
            if( template != null ) {
                query = createQuery( application, queryName, text, wordQueryType, template );
                query = new Query( defaultQuery, query );
                query.setShowMarkedDocuments( false );
            }
            queries.add( query );
        }
        else {
            // Otherwise there is one query per template. In the "Default" datastore, TimeTracking
            // is skipped while time tracking is deactivated.
            for( Iterator i=templates.iterator(); i.hasNext(); ) {
                template = (DocumentTemplate)i.next();
                if( BSM.deactivateTimeTracking()
                        && datastore != null
                        && J.equal( "Default", datastore.getName() )
                        && J.equal( "TimeTracking", template.getType() )) {
                    continue;
                }
                queries.add( createQuery( application, queryName, text, wordQueryType, template ));
            }
        }
        return queries.toArray( new Query[ queries.size() ] );
    }


    /**
     * @param datastore Optional datastore.
     * @param text The text to search.
     * @param template The search query document type template.
     * @param documentType The search query document type.
     * @return The list of additional Queries needed for search on, for example,
     * Departments where the field Employer specifies a value of the Department type.
     */
    public static Collection<Query> createSql2RelatedQueriesForDescriptiveFields(
            Datastore datastore, String text, DocumentTemplate template, String documentType ) {
        List<Query> queries = new ArrayList<>();
        if( SqlDatastore2.isActive()
                && datastore != null
                && datastore instanceof SqlDatastore2
                && J.notEmpty( text )) {
            // For each link field with an allowed type, builds a query of documentType whose link
            // must point to that type. The linked type's descriptive fields of type 0 must contain
            // the text, combined with OR.
            for( DocumentField field : template ) {
                byte type = field.getType();
                // Only link field types (8 and 7) are followed
                if( type == Value.DOCUMENT_LINK || type == Value.COLLECTION ) {
                    final String linkedTypeName = field.getAllowedDocumentType();
                    if( J.notNull( linkedTypeName ) ) {
                        // The template looked up here is the one for linkedTypeName.
                        DocumentTemplate linkedType = Templates.getGlobalTemplate( datastore.getName(), linkedTypeName );
                        if( linkedType!=null ) {
                            List<String> descriptiveNames = linkedType.getDescriptiveNames( false );
                            if( J.notEmpty( descriptiveNames ) ) {
                                Query linkedQuery = Query.create( true, documentType );
                                linkedQuery.add( Query.exp( field.getName(), "->", linkedTypeName ) );
                                List<QueryExpression> ors = new ArrayList<>();
                                for( String descriptiveFieldName : descriptiveNames ) {
                                    DocumentField descriptiveField = linkedType.getField( descriptiveFieldName );
                                    // Only descriptive fields of type 0 get a ContainsText
                                    // condition. If none qualify, no query is added for this link
                                    // field.
                                    if( descriptiveField.getType() == Value.STRING ) {
                                        ors.add( Query.exp( linkedTypeName + "." + descriptiveFieldName, Comparator.Type.ContainsText, new Value( text ) ) );
                                    }
                                }
                                if( !ors.isEmpty() ) {
                                    linkedQuery.add( Query.or( ors ) );
                                    queries.add( linkedQuery );
                                }
                            }
                        }
                    }
                }
            }
        }
        return queries;
    }


    /**
     * Builds a typed query for one template. Blank or whitespace-only text leaves the query
     * without conditions.
     */
    private static Query createQuery(
            Application application,
            String name,
            String text,
            WordQueryType wordQueryType,
            DocumentTemplate template ) {

        Query query = Query.create( true, template.getType() );
        query.setShowMarkedDocuments( false );
        query.setName( name );
        query.setSorting( new DescriptiveSorting());
        if( text != null && text.trim().length() > 0 ) {
            if( wordQueryType == WordQueryType.ALL
                    || wordQueryType == WordQueryType.ONE ) {
                boolean and = wordQueryType == WordQueryType.ALL;
                // Words are split on single spaces, so "a  b" yields an empty middle word that
                // still becomes its own LIKE term.
                final String words[] = text.split( " " );
                final List<QueryExpression> allFields = new ArrayList<>();
                for( int j = 0; j < template.size(); j++ ) {
                    DocumentField field = template.getField( j );
                    if (textSearchable(field)) {

                        // Build an expression for the given field combining
                        // <field> LIKE <word1>, <field> LIKE <word2>, ...
                        // with AND (ALL) or OR (ONE)
                        final List<QueryExpression> allParts = new ArrayList<>();
                        for (int i = 0; i < words.length; i++) {
                            // Each word is delocalized per field, because the stored form can
                            // depend on the field type.
                            final String delocalized = field.delocalizeValue(application, words[i]);
                            allParts.add(Query.exp(template.getField(j).getName(), "LIKE", Value.create(delocalized)));
                        }
                        // If there is only one element, we can skip
                        // the additional nesting
                        if (allParts.size() == 1) {
                            allFields.add(allParts.get(0));
                        } else if (allParts.size() > 1) {
                            allFields.add(new QueryExpression(and, allParts.toArray(new QueryExpression[allParts.size()])));
                        }
                    }
                }
                // if there is only one column to match, we can dismiss the
                // root expression and only consist of that one element
                if (allFields.size() == 1) {
                    query.add(allFields.get(0));
                } else if (allFields.size() > 1) {
                    // A match in any of the fields is sufficient
                    query.add(new QueryExpression(false, allFields.toArray(new QueryExpression[allFields.size()])));
                }
            }
            else {
                if( wordQueryType==WordQueryType.SENTENCE ) {
                    addDelocalizedFreetext( application, query, text );
                }
            }
        }
        return query;
    }


    /**
     * Adds every distinct original-language form of the text as a freetext. The given text itself
     * is used only when retranslation returns null.
     */
    public static void addDelocalizedFreetext( Application application, Query query, String text ) {
        Map<String, String> originalFreetexts = application.getCaptions().retranslate( application.getLanguage(), text );
        if( originalFreetexts != null ) {
            // A set is used because several captions may retranslate to the same original text.
            Set<String> noDuplicates = new HashSet<>( originalFreetexts.values() );
            for( Iterator<String> i=noDuplicates.iterator(); i.hasNext(); ) {
                query.addFreetext( i.next() );
            }
        }
        else {
            query.addFreetext( text );
        }
    }


    /**
     * Tells if the field is persistent and of a text type.
     * Additionally, the field must not have the property "NoFreetextSearch" set.
     * @param field The field.
     * @return If the specified field is text searchable.
     */
    public static boolean textSearchable( DocumentField field ) {
        // An explicit true NoFreetextSearch property excludes the field even when it is persistent
        // and of type 0 or 8.
        Value noFreetextSearch = field.getProperty( "NoFreetextSearch" );
        if( noFreetextSearch != null && noFreetextSearch.booleanValue() ) {
            return false;
        }
        return field.isPersistent()
                && ( field.getType() == Value.STRING
                || field.getType() == Value.DOCUMENT_LINK );
    }


    /**
     * Performs all queries in the given array, then returns the result
     * as a collection document.
     *
     * @param application
     *     The application
     * @param queries
     *     The array of queries
     * @param softReferences
     *     Passed on to the application when performing each query
     *
     * @return
     *     The collection document containing the result
     */
    public static CollectionDocument perform(
            Application application,
            Query[] queries,
            boolean softReferences ) {

        // Returns null for an empty array. Later results are appended to the first one, so that
        // first CollectionDocument is modified.
        CollectionDocument result = null;
        for( int i=0; i<queries.length; i++ ) {
            CollectionDocument currentResult = application.perform( queries[ i ], softReferences );
            if( result == null ) {
                result = currentResult;
            }
            else {
                result.add( currentResult, false );
            }
        }
        return result;
    }


    /**
     * Splits the values into queries of at most MAX_EXPRESSIONS_PER_QUERY OR-ed equality tests.
     * With the limit 10, 23 values give 3 queries holding 10, 10 and 3 tests. No values give an
     * empty array.
     */
    public static Query[] or(
            String documentType,
            boolean accessControl,
            String fieldName,
            Collection<Value> values ) {

        List<Query> queries = new ArrayList<>();
        Query query = null;
        List<QueryExpression> expressions = null;
        for( Iterator<Value> i=values.iterator(); i.hasNext(); ) {
            if( expressions == null ) {
                expressions = new ArrayList<>();
                query = Query.create( accessControl, documentType );
            }
            expressions.add( Query.exp( fieldName, "=", i.next() ));
            if( expressions.size() == MAX_EXPRESSIONS_PER_QUERY ) {
                query.add( Query.or( expressions.toArray( new QueryExpression[ expressions.size() ] )));
                queries.add( query );
                expressions = null;
            }
        }
        // Flushes the last partial chunk. It is null when the value count is an exact multiple of
        // the limit.
        if( expressions != null ) {
            query.add( Query.or( expressions.toArray( new QueryExpression[ expressions.size() ] )));
            queries.add( query );
        }
        return queries.toArray( new Query[ queries.size() ] );
    }


    /**
     * Tells if the given IdqlDocument tries to generate a report
     * that is based on figures
     *
     * @param idqlDocument
     *     The IdqlDocument to check
     *
     * @return
     *     True, if the report specified by the Idql has figures
     */
    public static boolean reportHasFigures( Document idqlDocument ) {
        Application application = idqlDocument.getApplication();
        ReportManager reportManager = application.getComponentOfType( ReportManager.class );
        String reportName = idqlDocument.stringValue( "Report" );
        // Any failure to load the report, including a missing manager or name, counts as having no
        // figures.
        try {
            ReportDefinition reportDefinition = reportManager.load( reportName, false );
            return reportDefinition.hasFigures();
        }
        catch( Exception e ) {
            return false;
        }
    }


    /**
     * @param input The list of links to filter.
     * @param query The filter.
     * @param application The application to find the documents.
     * @return All the links whose documents match the query.
     */
    public static ValueList filter( ValueList input, Query query, Application application ) {
        ValueList filtered = new ValueList();
        // Keeps only non-null type-8 values whose loaded document matches. Links to missing
        // documents are dropped silently.
        for( Value value : input ) {
            if( !value.isNull()
                    && value.getType() == Value.DOCUMENT_LINK ) {
                DocumentLink link = value.documentLinkValue();
                try {
                    Document document = application.load( link );
                    if( query.evaluateDocument( document ) ) {
                        filtered.add( value );
                    }
                }
                catch( DataNotFoundException e ) {
                    // The document referenced by link does not exist.
                }
            }
        }
        return filtered;
    }


    /**
     * @param collectionFieldName The name of the collection link field.
     * @param entries The entries to find in the collection.
     * @return A <code>exp()</code> expression that is true iff at least one of the entries is
     * contained in the collection.
     */
    public static QueryExpression containsOneOfCollection( String collectionFieldName, ValueList entries ) {
        // Returns null for an empty or null list, so callers must check before adding the result
        // to a query.
        if( J.isEmpty( entries ) ) {
            return null;
        }
        List<QueryExpression> expressions = new ArrayList<>();
        for( Value entry : entries ) {
            expressions.add( Query.exp( collectionFieldName, Comparator.Type.ContainsElement, entry ) );
        }
        return Query.or( expressions );
    }


    /**
     * Works on a copy of the query; the expressions of the original query are not walked or
     * changed.
     */
    public static SingleQuery replaceNonStandardLinks( NonStandardLinkReplacer nonStandardLinkReplacer, SingleQuery original ) {
        SingleQuery query = new SingleQuery( original );
        for( QueryExpression expression : query.getExpressions() ) {
            replaceNonStandardLinks( nonStandardLinkReplacer, expression );
        }
        return query;
    }


    /**
     * Walks the expression tree recursively and rewrites type-8 values in leaf expressions in
     * place. If the link's document is missing, the value is kept unchanged.
     */
    private static void replaceNonStandardLinks( NonStandardLinkReplacer nonStandardLinkReplacer, QueryExpression expression ) {
        if( expression.isSimpleExpression ) {
            Value value = expression.getValue( Byte.valueOf( Value.DOCUMENT_LINK ) );
            if( J.notNull( value ) ) {
                try {
                    DocumentLink link = value.documentLinkValue();
                    if( link != null ) {
                        link = nonStandardLinkReplacer.replace( link );
                        expression.setValue( new Value( link ) );
                    }
                }
                catch( DataNotFoundException e ) {
                }
            }
        }
        else {
            for( QueryExpression sub : expression.subExpressions ) {
                replaceNonStandardLinks( nonStandardLinkReplacer, sub );
            }
        }
    }


    /**
     * Adds a <code>exp( fieldName, ContainsText, new Value( freetext ))</code>
     * condition for each text searchable field within the document type
     * of the specified query.
     * @param query A query that may contain freetext conditions.
     * @param datastoreName For which datastore to evaluate the freetext references.
     * @return A new query with freetext references replaced, if the query contained freetext references.
     * Else, the original is returned.
     */
    public static SingleQuery replaceFreetexts( SingleQuery query, String datastoreName ) {
        Iterator<String> freetexts = query.getFreetext();
        if( freetexts != null && freetexts.hasNext() ) {
            SingleQuery newQuery = new SingleQuery( query );
            // Freetexts are cleared on the copy, so they are replaced by field conditions rather
            // than evaluated twice.
            newQuery.clearFreetext();
            // A freetext is a needle, the document fields are haystacks.
            List<QueryExpression> expressions = new ArrayList<>();

            final String documentType = query.getType();
            DocumentTemplate template = Templates.getGlobalTemplate( datastoreName, documentType );
            for( Iterator<String> i=query.getFreetext(); i.hasNext(); ) {
                String freetext = i.next();
                for( DocumentField field : template ) {
                    if(    textSearchable( field ) ) {
                        expressions.add( Query.exp( field.getName(), Comparator.Type.ContainsText, new Value( freetext ) ));
                    }
                }
            }
            if(    !expressions.isEmpty() ) {
                newQuery.add( Query.or( expressions ));
            }
            return newQuery;
        }
        return query;
    }


    /**
     * Breaks the given multi-type queries into
     * an array of single-type queries.
     * If the input query is null, the output is
     * an empty array.
     *
     * @param query
     *     The multi-type query to break
     *
     * @return
     *     The array of single-type queries
     */
    public static Query[] getSingleQueries( Query query ) {
        // Each single query is a full copy of the input, narrowed to one of its types by index.
        final int size = query != null ? query.getTypeCount() : 0;
        Query[] queries = new Query[ size ];
        for( int i=0; i<size; i++ ) {
            Query singleQuery = new Query( query );
            singleQuery.setType( query.getType( i ));
            queries[ i ] = singleQuery;
        }
        return queries;
    }




    /**
     * Maps the names of the finder's user parameters to the inputs, which are given in the
     * order of the parameters.
     */
    public static Map<String, String> createMapFromParameters( DocumentFinder finder, List<String> params ) {
        Map<String, String> result = new HashMap<String, String>();
        List<UserParameter> parameters = finder.getUserParameters();
        for( int i = 0; i < parameters.size() && i < params.size(); i++ ) {
            result.put( parameters.get( i ).name, params.get( i ) );
        }
        return result;
    }


    /**
     * The inputs for the finder's user parameters in their order, looked up by parameter name.
     */
    public static List<String> createParametersFromMap( DocumentFinder finder, Map<String, String> userInputs ) {
        List<String> result = new ArrayList<String>();
        for( UserParameter parameter : finder.getUserParameters() ) {
            result.add( userInputs.get( parameter.name ) );
        }
        return result;
    }

}
