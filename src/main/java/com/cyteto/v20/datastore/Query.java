package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.impl.ScriptBasedDocumentFinder;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a query to a data source (for example a JDBC database using
 * an SQL query.
 * Interprets only parameters:
 * AccessControl
 *
 */
public class Query
implements
	Querying,
	LocalizeableObject,
	Serializable,
	DocumentFinder
	{

	private static final long serialVersionUID = 1L;
	
	
    
    /**
     * Logical "conjunctive". Set to true for AND.
     */
    public final static boolean AND = true;

    /**
     * Logical "disjunctive". Set to false for OR.
     */
    public final static boolean OR = false;


    /**
     * Name of the query
     */
    protected String name;

    /**
     * The freetext search strings. If null, do not perform a freetext search.
     */
    protected List<String> freetext;

    /**
     * Freetext as given by the user or by the original
     * definition of the query without any context setup.
     */
    protected List<String> freetextContextFree;

    /**
     * If true, freetext and type comparisons are case sensitive.
     */
    protected boolean caseSensitive = false;

    /**
     * The names of the document types. The original one and the
     * one with ByContext taken care of.
     */
    protected List<String> documentTypes;
    protected List<String> documentTypesContextFree;


    /**
     * A list containing all conditions of the query. If one does not
     * match, the document fails the test (conjunctive logic).
     */
    protected List<QueryExpression> expressions = new ArrayList<QueryExpression> ( );


    /**
     * The parameters that specify the sorting of the documents. (like
     * ORDER BY in SQL
     */
    protected Sorting sorting;

    /**
     * Special properties that modify the execution of the query. When
     * a query is handed to the datastore the datastore should examine
     * these properties.
     */
    protected Map<String,Value> specialProperties = new HashMap<String,Value> ( );


    /**
     * If true, read access rights are respected. If false, read access to
     * all document is given by this query.
     * Default is true.
     */
    protected boolean accessControl = true;


    /**
     * If false, a document matches if any one of the freetext terms
     * matches the document (OR).
     * If true, all freetext terms have to match, otherwise the
     * document is rejected (AND).
     */
    protected boolean freetextAnd = false;


    private String defaultQueryForDatastore;


    private Map<String,String> aliases = new HashMap<String,String>();


    private String datastore;


    private ClientAccess clientAccess;


    /**
     * Create an empty query.
     */
    public Query ( ) {
        name = "";
    }


    /**
     * Create an empty query with the given name.
     */
    public Query ( String name ) {
        this.name = name;
    }

    /**
     * Reads query from document.
     */
    public Query ( Document queryDocument ) {
        try {
            load ( queryDocument );
        } catch ( ParseException ex ) {
            queryDocument.getApplication ().log(ex);
            // Both parse and application errors are logged on the document's application and then
            // rethrown as an unchecked NullPointerException. Callers of this constructor never see
            // a checked exception, so they must catch the runtime exception if they want to
            // survive a bad query document.
            throw new NullPointerException ( "Assertion failed: An invalid idql query was given in query document '" + queryDocument + "'" );
        } catch ( BsmException ex) {
            queryDocument.getApplication ().log(ex);
            throw new NullPointerException ( "Assertion failed: An invalid idql query was given in query document '" + queryDocument + "'" );
        }
    }


    /**
     * Copy constructor.
     */

    public Query ( Query original ) {
        cloneFrom ( original );
    }



    public Query ( Query query1, Query query2 ) {
        // Starts from a full copy of query1, then appends query2's freetext and expressions.
        // Freetext goes through addFreetext, so blank and duplicate strings from query2 are
        // dropped. The expressions are appended as the same instances, not copies, so later
        // changes to them affect both queries. Nothing else of query2 (types, sorting, special
        // properties) is taken over.
        this ( query1 );
        if ( query2.getFreetext ( ) != null ) {
            Iterator<String> i = query2.getFreetext ( );
            while ( i.hasNext ( ) ) addFreetext ( i.next ( ) );
        }
        Iterator<QueryExpression> i = query2.getExpressions ( ).iterator ( );
        while ( i.hasNext ( ) ) addQueryExpression ( i.next ( ) );
    }


    public static Query buildQueryFromDocument ( Document document ) {
        Query q = new Query ( );
        // Each non-null value becomes an equality condition on its field. Values of type 7 are
        // skipped.
        q.setType(document.getType());
        for ( int i=0; i<document.size(); i++ ) {
            Value v = document.getValue ( i );
            if ( !v.isNull() && v.getType() != Value.COLLECTION )
                q.add ( exp ( document.getName ( i ), "=", v ) );
        }
        return q;
    }


    /**
     * Lists, expressions, sorting and the special-property map are copied, so edits to the copy do
     * not reach the original's collections. The Value objects inside the map and the ClientAccess
     * are shared with the original. Aliases, the default datastore query, freetextAnd and
     * includeErrorDocuments are not copied and keep this object's values.
     */
    protected void cloneFrom ( Query original ) {
        name = original.getName ( );
        accessControl = original.getAccessControl ( );
        datastore = original.getDatastore ( );
        if ( original.getFreetext ( ) != null ) {
            freetext = new ArrayList<String> ( );
            CollectionUtils.add(freetext, original.getFreetext ( ) );
        }
        if ( original.getFreetextContextFree ( ) != null )
            freetextContextFree = new ArrayList<String> ( original.getFreetextContextFree () );
        caseSensitive = original.getCaseSensitive ( );
        if ( original.getDocumentTypes ( ) != null )
            documentTypes = new ArrayList<String> ( original.getDocumentTypes ( ) );
        if ( original.getDocumentTypesContextFree ( ) != null )
            documentTypesContextFree = new ArrayList<String> ( original.getDocumentTypesContextFree ( ) );
        expressions = new ArrayList<QueryExpression> ( );
        for ( int i=0; i<original.getExpressions ( ).size ( ); i++ )
            expressions.add ( new QueryExpression ( original.getExpressions ( ).get ( i )) );
        if ( original.getSorting ( ) != null )
            sorting = new Sorting ( original.getSorting ( ) );
        if ( original.getSpecialProperties ( ) != null ) {
        	specialProperties = new HashMap<String,Value> ( );
        	specialProperties.putAll ( original.getSpecialProperties ( ) );
        }
        distinct = original.getDistinct ( );
        clientAccess = original.getClientAccess ( );
        showMarkedDocuments = original.getShowMarkedDocuments ( );
    }


    /**
     * Add the parameters of the given query to this query
     */
    public void add ( Query query ) {
        // Merges by appending. Types may end up duplicated, and special properties of the given
        // query overwrite entries with the same name. Sorting and name are left untouched.
        if ( query.getFreetext ( ) != null ) {
            if ( freetext == null )
                freetext = new ArrayList<String> ( );
            CollectionUtils.add(freetext, query.getFreetext ( ) );
        }
        if ( query.getFreetextContextFree ( ) != null ) {
            if ( freetextContextFree == null )
                freetextContextFree = new ArrayList<String> ( );
            freetextContextFree.addAll ( query.getFreetextContextFree ( ) );
        }
        if ( query.getDocumentTypes ( ) != null ) {
            if ( documentTypes == null )
                documentTypes = new ArrayList<String> ( );
            documentTypes.addAll ( query.getDocumentTypes ( ) );
        }
        if ( query.getDocumentTypesContextFree ( ) != null ) {
            if ( documentTypesContextFree == null )
                documentTypesContextFree = new ArrayList<String> ( );
            documentTypesContextFree.addAll ( query.getDocumentTypesContextFree ( ) );
        }
        for ( int i=0; i<query.getExpressions ( ).size ( ); i++ )
            expressions.add ( new QueryExpression ( query.getExpressions ( ).get ( i )) );
        if ( query.getSpecialProperties ( ) != null ) {
        	if ( specialProperties == null )
        		specialProperties = new HashMap<String,Value> ( );
        	specialProperties.putAll ( query.getSpecialProperties ( ) );
        }
    }


    /**
     * Set the text string that is searched in the complete document.
     */
    public void setFreetext ( String string ) {
        addFreetext ( string );
    }


    /**
     * Add the given string to the list of freetext strings, unless it
     * is empty or already contained.
     */
    public void addFreetext ( String string ) {
        // Null, blank and already present strings are ignored, so the list never holds duplicates
        // added through this method.
        if (string == null || string.trim().length () == 0 )
            return;
        if ( freetext == null )
            freetext = new ArrayList<String> ( );
        if ( !freetext.contains ( string ) )
            freetext.add ( string );
    }


    /**
     * Get an iterator over the freetext strings. May return null!
     */
    public Iterator<String> getFreetext ( ) {
        if ( freetext == null ) return null;
        return freetext.iterator ( );
    }


    /**
     * If set to true, all freetext strings have to be contained,
     * otherwise the document is rejected (AND). If set to false,
     * a document suffices to contain one of the freetext strings
     * (OR). Default is false.
     */
    public void setFreetextAnd ( boolean on ) {
        freetextAnd = on;
    }
    public boolean getFreetextAnd ( ) {
        return freetextAnd;
    }


    public void setDocumentType ( String type ) {
        // Replaces any earlier types. addType, by contrast, appends and does not check for
        // duplicates.
        documentTypes = new ArrayList<String> ( );
        addType ( type );
    }

    /**
     * Add a document type to the list of types to be reached
     * by this query.
     */
    public void addType ( String type ) {
        if ( documentTypes == null )
            documentTypes = new ArrayList<String> ( );
        documentTypes.add ( type );
    }


    /**
     * Add a query expression to the query
     */
    public void addQueryExpression (QueryExpression expression) {
        expressions.add ( expression );
    }


    @Override
	public String getName ( ) {
        return name;
    }



    /**
     * Return the document type to which this query is applied.
     */
    @Override
	public String getDocumentType ( ) {
        return getType ( 0 );
    }


    @Override
	public String getType ( ) {
        return getType ( 0 );
    }


    /**
     * Return one document type to which this query is applied.
     * If the query refers to more than one type, the index identifies the type.
     */
    public String getType ( int index ) {
        // An index beyond the list throws. A non-null but empty list also throws even for index 0,
        // so getType() is only safe once a type has been added.
        if ( documentTypes == null )
            return null;
        return documentTypes.get ( index );
    }


    /**
     * Get the overall number of types this query refers to.
     */
    @Override
	public int getTypeCount ( ) {
        if ( documentTypes == null )
            return 0;
        return documentTypes.size ( );
    }


    /**
     * Return true if freetext and type comparisons are case sensitive.
     */
    public boolean getCaseSensitive ( ) {
        return caseSensitive;
    }


    /**
     * Set whether freetext and type comparisons are case sensitive.
     */
    public void setCaseSensitive ( boolean on ) {
        caseSensitive = on;
    }


    /**
     * Return the number of query expressions directly
     * included in this query.
     */
    public int size ( ) {
        return expressions.size ( );
    }


    public QueryExpression get ( int index )  {
        return expressions.get ( index );
    }

    public boolean evaluateDocument(Document document) {
    	return evaluate(document, new EvaluationContext(document.getApplication(), document.getClientId()));
    }
    	
    /**
     * Execute the query on the document object of the datastore.
     * Returns true if the item matches the document types, the client,
     * all query expressions and the freetext strings of this query.
     */
    public boolean evaluate ( DataItem item, EvaluationContext evaluationContext) {
		// The checks run in a fixed order: type, client, expressions, then freetext. Each one
		// rejects the item early, so the cheaper type and client checks spare the expression and
		// freetext work.
		if (!typeMatch(item))
			return false;
		
		if (!clientMatch (item, evaluationContext))
			return false;

        QueryExpressionEvaluator evaluator = new QueryExpressionEvaluator ( ) {
	        
            @Override
			public boolean evaluate (DataItem item, QueryExpression expression, EvaluationContext evaluationContext) {
								
				String firstPart = expression.getDocumentType ( ); 
				// A document type prefix on an expression means the condition targets another
				// document rather than the item itself.
				if ( (firstPart != null) && (item instanceof Document) ) {
					// May be linked document or bound document
					// If bound, we will find it in evaluation context, for this
					// is faster. If not bound, we try by dereferencing link
					Collection<Document> linkedDocuments = evaluationContext.getLinkedDocuments (firstPart); 
					// Linked documents bound in the context take precedence over following a link
					// on the item. The expression matches if any one candidate satisfies it with
					// its prefix removed. An empty candidate collection therefore fails.
					if (linkedDocuments != null) {
						QueryExpression modifiedExpression = new QueryExpression ( expression );
						modifiedExpression.setDocumentType (null);
						
						// Match the expression for each candidate
						for (Document document : linkedDocuments) {
	                        if ( modifiedExpression.matchCondition ( document, caseSensitive, evaluationContext) != 0 )
	                            return true;
						}
						return false;
						
					}
					else if (item.has (firstPart)) {
						// Document type prefix is reference
						// we can try to dereference it to check the condition remaining
						try {
							// The prefix names a link field on the item, so the condition is
							// checked on the target document. If following the link throws, the
							// item is left unchanged and the condition is checked on the item
							// itself.
							item = ((Document) item).followLink (firstPart, false, false, false);
						} catch (Exception e) {
							// keep the original item
						}
						// A link that resolves to no document fails the condition instead of
						// falling back to the item.
						if (item == null)
							return false;	
					}
				}

                // matchCondition reports a match as any nonzero result.
                if ( expression.matchCondition ( item, caseSensitive, evaluationContext ) != 0 )
                    return true;
                else
                	return false;
            }

        };

        for ( int i=0; i<expressions.size ( ); i++ ) {
            QueryExpression expression = expressions.get ( i );
            if ( ! expression.evaluate ( item, evaluator, evaluationContext ) ) {
                return false;
            }
        }

        boolean freetextPassed;
        // AND starts from success and fails on the first term that is missing; OR starts from
        // failure and succeeds on the first term found. For example, with terms ["red", "blue"]
        // and a document that contains only "red", AND yields false and OR yields true.
        if (freetextAnd) freetextPassed = true;
        else freetextPassed = false;

        // Freetext
        for ( int i=0; freetext != null && i<freetext.size ( ); i++ ) {
			String freetextString = freetext.get(i);

			if (freetextAnd) {
            	if (! DocumentUtils.containsFreetext ( item, freetextString, caseSensitive ) ) {
            		freetextPassed = false;
            		break;
            	}
			}
        	else {
	            if ( DocumentUtils.containsFreetext ( item, freetextString, caseSensitive ) ) {
	         		freetextPassed = true;
	         		break;
	            }
        	}
        }
        
        // If there was no freetext search in empty string ... also passed
        if (freetext == null || freetext.size() == 0)
        	freetextPassed = true;
       
        return freetextPassed;
    }
    
    public boolean typeMatch (DataItem item) {
    	return typeMatch(item.getType ());
    }

    public boolean clientMatch(DataItem item, EvaluationContext evaluationContext) {
    	// A ClientAccess that covers all clients skips the per-item check entirely.
    	if (clientAccess != null && clientAccess.isAllClients ())	
    		return true;
    	String currentClientId =  evaluationContext.getClientId ();
    	String itemClient = item.getClientId ();
    	
    	// Without a ClientAccess, the item must belong to the same client as the evaluation
    	// context. With one, the ClientAccess decides instead.
    	if (clientAccess == null)
        	return J.equal (currentClientId, itemClient);
    	else
    		return clientAccess.hasAccessTo (itemClient);
    }
    
    
    /**
     * A query without types matches any type. Types are compared case-insensitively unless
     * caseSensitive is set.
     */
    public boolean typeMatch (String documentType) {

        boolean match = false;
        int sc = getTypeCount ( );
        if ( sc > 0 ) {
        	int emptyCount = 0;
            for ( int i=0; i<sc; i++ ) {
				String currentType = getType(i);
                if (StringUtils.equal(currentType, documentType, true, true, !caseSensitive)) {
                    match = true;
                    break;
                }
                // Null or blank entries are counted so that a list made only of blank types can
                // act as a wildcard. For example, ["", " "] matches every type, while ["",
                // "Invoice"] matches only Invoice.
                if (currentType == null || currentType.trim().length() == 0)
                	emptyCount++;
            }
            
            // If every type is the empty string, then we look at all types
            if (emptyCount == sc)
            	match = true;
            
            // Type check was valid, continue evaluation ...
            if (! match ) {
                return false;
            }
        }
        
        return true;
    }


    /**
     * Load this query from a Document in the database. Read the
     * Idql settings from the field "Idql", if present.
     */
	public void load (Document document) throws ParseException, AccessException, DatastoreException  {
        // A non-null "Idql" value takes priority over all the separate fields. The parsed query
        // replaces this object's state through cloneFrom, after which the name is taken from
        // "Name". "International" turns the parser's localized mode off.
        if (document.hasValue ("Idql") && ! document.getValue ("Idql").isNull ()) {
            Application application = document.getApplication();
            boolean international = false;
            if ( document.hasValue ("International") )
            	international = document.booleanValue ( "International" );
            Query original = QueryManager.parse ( document.stringValue ( "Idql" ),  application, !international );
            cloneFrom(original);
            name = document.stringValue ( "Name" );
        }
        else {
            // A missing "Name" value falls back to the current date-time string, so loaded queries
            // always have a name.
            if ( document.getValue ( "Name") == null )
                name = new DateTime ( ).getDateTimeString ( );
            else name = document.getValue ( "Name").stringValue ( );

            if ( document.hasValue ( "Freetext" ))
                setFreetext(document.getValue("Freetext").stringValue ( ) );
            // Both freetext fields are kept as separate terms. For the type, however,
            // setDocumentType replaces, so "Field_Category" wins over "Category" when both are
            // present. Likewise, "Field_CaseSensitive" wins over "CaseSensitive".
            if ( document.hasValue ( "Field_Freetext" ))
                setFreetext(document.getValue("Field_Freetext").stringValue ( ) );

            if ( document.hasValue ( "Category" ) )
                setDocumentType(document.getValue("Category").stringValue ( ));
            if ( document.hasValue ( "Field_Category" ) )
                setDocumentType(document.getValue("Field_Category").stringValue ( ));

            if ( document.getValue ( "CaseSensitive" ) != null )
                caseSensitive = document.getValue("CaseSensitive").booleanValue ( );
            if ( document.getValue ( "Field_CaseSensitive" ) != null )
                caseSensitive = document.getValue("Field_CaseSensitive").booleanValue ( );

            // Per default AccessControl is assumed to be true
            if ( document.getValue ( "UseAccessControl" ) != null )
                accessControl = document.getValue("UseAccessControl").booleanValue ( );
            else accessControl = true;


            // Earlier expressions are discarded. Each entry of "QueryExpressions" is a link that
            // is resolved to its own expression document.
            expressions = new ArrayList<QueryExpression> ( );
            ValueList collection = null;
            if ( document.getValue ( "QueryExpressions") != null )
                collection = document.getValue("QueryExpressions").collectionValue ( );
            for ( int i=0; collection != null && i<collection.size ( ); i++  ) {
                DocumentLink documentLink = collection.get(i).documentLinkValue ( );
                Document expressionDocument = document.getApplication().getDocument ( documentLink );
                QueryExpression expression = new QueryExpression ( expressionDocument );
                addQueryExpression ( expression );
            }

        }

        	// Runs for both the Idql path and the field path, so these entries are added on top of
        	// any properties copied from the parsed query. Each line is split at its first "=":
        	// "a=b=c" gives property "a" with value "b=c", and a line without "=" gives the whole
        	// line with the value "".
        	if (document.getValue ("SpecialProperties") != null) {
            	ValueList specialProperties = document.collectionValue ("SpecialProperties");
            	for (int i=0; i<specialProperties.size (); i++) {
            		String line = specialProperties.get(i).stringValue ();
            		String property = line;
            		String value = "";
            		if (line.indexOf ("=") != -1) {
            			property = line.substring (0, line.indexOf ("="));
                		value = line.substring (line.indexOf ("=") + 1);
            		}
            		setSpecialProperty (property, new Value (value));
            	}
            }
        
        
        	if ( document.hasValue ("DefaultQueryForDatastore") )
            	setDefaultQueryForDatastore (document.stringValue ("DefaultQueryForDatastore"));

    }


    public void setDefaultQueryForDatastore ( String query ) {
        defaultQueryForDatastore = query;
    }

    public String getDefaultQueryForDatastore ( ) {
        return defaultQueryForDatastore;
    }

    public void setSorting ( Sorting sorting ) {
        this.sorting = sorting;
    }


    public Sorting getSorting ( ) {
        return sorting;
    }

	public void setSpecialProperty (String name, Value property) {
		specialProperties.put (name, property);
	}
	
	public Value getSpecialProperty (String name) {
		return specialProperties.get (name);
	}
	
	public Iterator<String> getSpecialPropertyNames () {
		return specialProperties.keySet ().iterator ();
	}
    
    /**
     * Turn access control on or off for this query. If
     * turned on, read access rights are respected.
     * If turned off, all records that match this query
     * are returned.
     */
    @Override
	public void setAccessControl ( boolean on ) {
        accessControl = on;
    }



    public boolean getAccessControl ( ) {
        return accessControl;
    }


    /**
     * Prepare this query for evaluation within the given context.
     * This method will replace all variables in the freetext strings
     * and document types by values from the context object and passes
     * the context on to the query expressions.
     * @param item The current document that shall be used as context,
     * may be null
     */
    public void setContext ( DataItem item) {

        // Init current values with original values
        if ( freetextContextFree != null )
            freetext = freetextContextFree;
        else freetextContextFree = freetext;

        if ( documentTypesContextFree != null )
            documentTypes = documentTypesContextFree;
        else documentTypesContextFree = documentTypes;

        // Examine context document
        if ( item != null ) {
            for ( Iterator<String> i=item.getNames ( ); i.hasNext ( ); ) {
                String field = i.next ( );
                // Every occurrence of "$" followed by a field name is replaced with that field's
                // string value. For example, the type "$Kind" with Kind = "Invoice" becomes
                // "Invoice". Fields without a value leave the placeholder as it is.
                String varname = "$" + field;

                // Free text
                for ( int j=0; freetext != null && j<freetext.size ( ); j++ ) {
                	Value fieldValue = item.get ( field );
                	if (fieldValue != null) {
                		freetext.set ( 
                			j, 
                			StringUtils.change ( 
                				varname, 
                				fieldValue.stringValue (),
                				freetext.get (j) ) );
                	}
                }

                // Categories
                for ( int j=0; documentTypes != null && j<documentTypes.size ( ); j++ ) {
                	Value fieldValue = item.get ( field );
                	if (fieldValue != null) {
                        documentTypes.set ( 
                            j, 
                            StringUtils.change ( 
                                varname, 
                                fieldValue.stringValue (),
                                documentTypes.get (j) ) );
                	}
                }
            }
        }


        // Expressions are given the context even when the item is null.
        for ( int i=0; i<size ( ); i++ ) {
            get ( i ).setContext ( item );
        }
    }


    public void setType ( String type ) {
        setDocumentType ( type );
    }


	public void add (String field, String comp, Value operand) {
        add ( exp(field, comp, operand ) );
    }


    /**
     * Add a new expression that assures the two given fields
     * meet the given comparator, ie. one field is compared to
     * the other.
     */
	public void add (String field1, String comp, String field2 ) {
        add ( exp ( field1, comp, field2 ) );
    }


    /**
     * Add the given query expression to this query.
     */
	public void add (QueryExpression expression) {
        addQueryExpression ( expression );
    }


    /**
     * Creates a query expression that compares the field
     * with the operand. For example, exp("Name","=",new Value("hans"))
     * creates the condition Name = hans.
     */
    public static QueryExpression exp (String field, String comp, Value operand ) {
        return new QueryExpression ( field, Value.comparator ( comp ), operand );
    }


    public static QueryExpression exp (String field1, String comp, String field2 ) {
        return new QueryExpression ( Value.comparator ( comp ), field1, field2 );
    }


    public static QueryExpression exp (String field, String comp, Value operand, boolean not ) {
        return new QueryExpression ( field, Value.comparator ( comp ), operand, not );
    }


    public static QueryExpression exp (String field1, String comp, String field2, boolean not ) {
        return new QueryExpression ( Value.comparator ( comp ), field1, field2, not );
    }


    /**
     * Add to sorting in ascending sorting sequence.
     * @param name
     */
    public void ascend ( String name ) {
        sort ( name, true );
    }


    /**
     * Add to sorting in descending order.
     * @param name
     */
    public void descend ( String name ) {
        sort ( name, false );
    }


    public void sort ( String name, boolean ascending ) {
        if ( sorting == null )
            sorting = new Sorting ( );
        sorting.sort ( name, ascending );
    }

    /**
     * Returns the document types referenced by the query expressions
     * that differ from the document types of this query.
     */
    protected Iterator<String> getSecondaryDocumentTypes ( ) {
        Set<String> types = new HashSet<String> ( );
        QueryExpressionToken token;
        for ( int e=0; e<expressions.size ( ); e++ ) {
            // Only tokens of type 6 contribute. A type is added when it differs from at least one
            // of the query's types. A query with no types yields nothing, because the inner loop
            // never runs.
            List<QueryExpressionToken> list = get ( e ).flatten ( false, false );
            Iterator<QueryExpressionToken> i = list.iterator ( );
            while ( i.hasNext ( ) ) {
                token = i.next ( );
                if ( token.type == QueryExpressionToken.EXPRESSION ) {
                    for ( int j=0; j<getTypeCount ( ); j++ ) {
                        String documentType = getType ( j );
                        String type = token.queryExpression.getDocumentType ( );
                        if ( type != null
                            && ( documentType == null || !type.equals ( documentType) ))
                            types.add ( type );
                        type = token.queryExpression.getDocumentType2 ( );
                        if ( type != null
                            && ( documentType == null || !type.equals ( documentType) ))
                            types.add ( type );
                    }
                }
            }
        }
        return types.iterator ( );
    }


    /**
     * Return a new QueryExpression that is the AND logical conjunction
     * of all given query expressions.
     */
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2 ) {
        return new QueryExpression ( AND, expr1, expr2 );
    }
    public static QueryExpression and ( QueryExpression [] exprs ) {
        return new QueryExpression ( AND, exprs );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, not );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, expr3, not );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, expr3, expr4, not );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, expr3, expr4, expr5, not );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5, QueryExpression expr6, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, expr3, expr4, expr5, expr6, not );
    }
    public static QueryExpression and ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5, QueryExpression expr6, QueryExpression expr7, boolean not ) {
        return new QueryExpression ( AND, expr1, expr2, expr3, expr4, expr5, expr6, expr7, not );
    }
    public static QueryExpression and ( QueryExpression [] exprs, boolean not ) {
        return new QueryExpression ( AND, exprs, not );
    }


    /**
     * Return a new QueryExpression that is the logical disjunction
     * of all given query expressions.
     */
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2 ) {
        return new QueryExpression ( OR, expr1, expr2, false  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3 ) {
        return new QueryExpression ( OR, expr1, expr2, expr3, false  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4 ) {
        return new QueryExpression ( OR, expr1, expr2, expr3, expr4, false  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5 ) {
        return new QueryExpression ( OR, expr1, expr2, expr3, expr4, expr5, false  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5, QueryExpression expr6 ) {
        return new QueryExpression ( OR, expr1, expr2, expr3, expr4, expr5, expr6, false  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, QueryExpression expr3, QueryExpression expr4, QueryExpression expr5, QueryExpression expr6, QueryExpression expr7 ) {
        return new QueryExpression ( OR, expr1, expr2, expr3, expr4, expr5, expr6, expr7, false  );
    }
    public static QueryExpression or ( QueryExpression [] exprs ) {
        // A single expression is returned as is, without being wrapped. The same applies to the
        // collection overloads of or and and.
        if ( exprs.length == 1) return exprs[0];
        return new QueryExpression ( OR, exprs  );
    }
    public static QueryExpression or ( Collection<QueryExpression> exprs ) {
        if ( exprs.size() == 1) return exprs.iterator().next();
        return new QueryExpression ( OR, exprs  );
    }
    public static QueryExpression and ( Collection<QueryExpression> exprs ) {
        if ( exprs.size() == 1) return exprs.iterator().next();
        return new QueryExpression ( AND, exprs  );
    }
    public static QueryExpression or ( QueryExpression expr1, QueryExpression expr2, boolean not ) {
        return new QueryExpression ( OR, expr1, expr2, not  );
    }
    public static QueryExpression or ( QueryExpression [] exprs, boolean not ) {
        return new QueryExpression ( OR, exprs, not  );
    }


    public static Query create ( String documentType ) {
        return create ( true, documentType );
    }


    /**
     * Returns a SingleQuery. The single-argument create always turns access control on.
     */
    public static SingleQuery create ( boolean accessControl, String documentType ) {
        SingleQuery query = new SingleQuery ( documentType );
        query.setAccessControl ( accessControl );
        return query;
    }


    public boolean hasUserInputs ( Map<String, String> userInputs ) {
        return getUserInputs ( userInputs ).size ( ) > 0;
    }

	@Override
	public boolean hasUserInputs2 (Map<String, String> userInputs) {
        return getUserInputs2 ( userInputs ).size ( ) > 0;
	}


    /**
     * Replace all user inputs by the given values.
     */
	@Override
	public void replaceDefaultParameters (Map<String, String> userInputs) {
        // Called only for its side effect on the expressions. The returned list of inputs is
        // discarded.
        getUserInputs ( userInputs );
    }


    public List<String> getUserInputs ( Map<String, String> userInputs ) {
    	List<String> userInputs2 = new ArrayList<String> ( );
        for ( int i=0; i<size ( ); i++ ) {
            userInputs2.addAll ( get ( i ).getUserInputs ( userInputs ) );
        }
        return userInputs2;
    }


	public List<String> getUserInputs2 (Map<String, String> userInputs) {
    	List<String> userInputs2 = new ArrayList<String> ( );
        for ( int i=0; i<size ( ); i++ ) {
            userInputs2.addAll ( get ( i ).getUserInputs2 ( userInputs ) );
        }
        return userInputs2;
	}


    public QueryPlaceHolders getPlaceHolders ( ) {
    	QueryPlaceHolders placeHolders = new QueryPlaceHolders ( );
		for (QueryExpression expression : expressions) {
			placeHolders.add (expression.getPlaceHolders ());
		}
		return placeHolders;
    }


	@Override
	public void setUserInputs (List<String> userInputs) {
		setUserInputs (userInputs, null);
	}


    /**
     * Replace the user inputs within this query's expressions
     * by the strings given in the list.
     */
	@Override
	public void setUserInputs (Map<String, String> userInputs, Application application) {
		setUserInputs (QueryUtils.createParametersFromMap (this, userInputs), application);
	}


	public void setUserInputs (List<String> userInputs, Application application) {
        // The running index is passed from expression to expression, so each one consumes the next
        // inputs in list order. The order of the list must therefore follow the order of the
        // expressions.
        int index = 0;
        for ( int i=0; i<size ( ); i++ ) {
            index = get ( i ).setUserInputs ( userInputs, index, application, this );
        }
	}

	
	@Override
    public String toString ( ) {
    	return toString ((Application) null);
    }

	/**
	 * Return the term of this query as an idql-query. In this term, captions
	 * (types and fields) are localized in the current application's language. 
	 */
	@Override
	public String toString (Translator translator) {
		// Only an Application translator yields localized output. Any other translator gives the
		// plain, unlocalized form.
		if (translator != null && translator instanceof Application)
			return toIdql ((Application) translator); 
		else
			return toIdql ((Application) null, false); 
	}
	
	/**
	 * Return the term of this query as an idql-query. In this term, captions
	 * (types and fields) are localized to the given language. 
	 */
	@Override
	public String toString (String language) {
		if (language != null)
			return toIdql (language); 
		else
			return toIdql ((Application) null, false); 
	}

	
	public String toIdql () {
    	return toIdql ((Application)null, false);
	}
	
	public String toIdql ( Application application) {
    	return toIdql (application, true);
	}
	
	public String toIdql (String language) {
		return toIdql (language, true, false);
	}

	
	/**
     * Return the term of the query in a readable format.
     * No "idql " prefix is returned!
     * @param localized If true, document types and field names are localized
     * using the given application. Without an application, nothing is localized.
     */
	public String toIdql (Application application, boolean localized) {
		return toIdql (application, localized, false);
	}	
	
    /**
     * Builds text of the form "DS.TypeA + TypeB : DISTINCT x = 1 AND y = 2 SORT TypeA.Date DESC ,
     * Name". The datastore prefix is written only when types exist. Localization is turned off
     * when no application is given.
     */
    public String toIdql (Application application, boolean localized, boolean forceBrackets) {
    	if (application == null)
    		localized = false;
        String sep = "";
        StringBuffer result = new StringBuffer ( );

        if (documentTypes != null && documentTypes.size() > 0) {
        	result.append (datastore == null ? "" : datastore + ".");
        }
        
	    for ( int i=0; documentTypes != null && i<documentTypes.size ( ); i++ ) {
	        if (localized)
	        	result.append ( sep + replaceInLocalized ( Loc.name( documentTypes.get (i) ).toString ( application) ));
	        else
	        	result.append ( sep + documentTypes.get (i) );
	        
	        sep = " + ";
	    }
	
	    
	    result.append ( " :" );    
	    if ( getDistinct () ) result.append ( " DISTINCT" );
	    
	    
	    
	    sep = "";
	    for ( int i=0; i<expressions.size ( ); i++ ) {
	        QueryExpression expression = expressions.get ( i );
	        // The last argument tells the expression whether it is the only one, which affects how
	        // it is rendered.
	        result.append ( sep + expression.toIdql (this, application, localized, forceBrackets, expressions.size() == 1 ) );
	        sep = " AND ";
	    }
	
	    sep = " SORT ";
	    for ( int i=0; sorting != null && i<sorting.size ( ); i++ ) {
	        String fieldName = sorting.getFieldName(i);
	        String documentType = null; 
	        // A sort field is split at its first dot into type and field. For example,
	        // "Invoice.Date" gives the type "Invoice" and the field "Date".
	        if (fieldName.indexOf ('.') != -1) {
	        	documentType = fieldName.substring (0, fieldName.indexOf ('.'));
	        	fieldName = fieldName.substring (fieldName.indexOf ('.') + 1);
	        }
	        if (localized) {
	        	fieldName = localizeFieldName ( application, this, documentType, fieldName );
	        	
	        	documentType = localizeDocumentType ( application, documentType );          	
	        }
	        result.append ( sep );
	        sep = " , ";
	        if (documentType != null)
	        	result.append ( documentType + "."); 
	        result.append ( fieldName );
	        
	        if ( ! sorting.isAscending ( i ) ) result.append ( " DESC" );
	    }
	
	    return result.toString ( );
    }

    /**
     * Mirrors toIdql(Application, ...) but localizes through captions for the given language. This
     * overload must be kept in step with the Application version.
     */
    public String toIdql (String language, boolean localized, boolean forceBrackets) {
    	if (language == null)
    		localized = false;
        String sep = "";
        StringBuffer result = new StringBuffer ( );

        if (documentTypes != null && documentTypes.size() > 0) {
        	result.append (datastore == null ? "" : datastore + ".");
        }
        
	    for ( int i=0; documentTypes != null && i<documentTypes.size ( ); i++ ) {
	        if (localized)
	        	result.append ( sep + replaceInLocalized (Captions.getInstance().get("Document", documentTypes.get (i), language) ) );
	        else
	        	result.append ( sep + documentTypes.get (i) );
	        
	        sep = " + ";
	    }
	
	    
	    result.append ( " :" );    
	    if ( getDistinct () ) result.append ( " DISTINCT" );
	    
	    
	    
	    sep = "";
	    for ( int i=0; i<expressions.size ( ); i++ ) {
	        QueryExpression expression = expressions.get ( i );
	        result.append ( sep + expression.toIdql (this, language, localized, forceBrackets, expressions.size() == 1 ) );
	        sep = " AND ";
	    }
	
	    sep = " SORT ";
	    for ( int i=0; sorting != null && i<sorting.size ( ); i++ ) {
	        String fieldName = sorting.getFieldName(i);
	        String documentType = null; 
	        if (fieldName.indexOf ('.') != -1) {
	        	documentType = fieldName.substring (0, fieldName.indexOf ('.'));
	        	fieldName = fieldName.substring (fieldName.indexOf ('.') + 1);
	        }
	        if (localized) {
	        	fieldName = localizeFieldName ( language, this, documentType, fieldName );
	        	
	        	documentType = localizeDocumentType ( language, documentType );          	
	        }
	        result.append ( sep );
	        sep = " , ";
	        if (documentType != null)
	        	result.append ( documentType + "."); 
	        result.append ( fieldName );
	        
	        if ( ! sorting.isAscending ( i ) ) result.append ( " DESC" );
	    }
	
	    return result.toString ( );
    }

    protected static String localizeDocumentType ( Application application, String documentType ) {
    	if (documentType == null)
    		return null;
    	return replaceInLocalized( Loc.name(documentType).toString(application));
    }
    
    protected static String localizeDocumentType ( String language, String documentType ) {
    	if (documentType == null)
    		return null;
    	return replaceInLocalized( Captions.getInstance().get("Document", documentType, language) );
    }

    /**
     * Localize a fieldname. If necessary, find the template for that field by
     * looking up the query for its category ...
     */
    protected static String localizeFieldName ( Application application, Query query, String documentType, String fieldName ) {
    	if (fieldName == null)
    		return null;

    	// Without an explicit datastore on the query, the current datastore is used to look up
    	// templates.
    	String datastore = query.getDatastore () == null ? application.getCurrentDatastore ().getName () : query.getDatastore () ;

    	DocumentTemplate template = null;
    	// The template comes from the explicit type or, failing that, from the query's only type.
    	// With several types and no prefix, no template is used and the plain name is localized
    	// instead.
    	if (documentType != null) {
            template = application.getTemplate( datastore, documentType);
	    }
        else if ( query.getTypeCount() == 1 ) {
            template = application.getTemplate( datastore, query.getType ( 0 ));
        }
        if (template != null) {
        	DocumentField field = template.getField ( fieldName );
        	if (field != null) {
            	return replaceInLocalized( field.getCaption ().toString(application));
        	}
        	else
        		return replaceInLocalized( Loc.name(fieldName).toString(application));
        }
        
    	return replaceInLocalized( Loc.name(fieldName).toString(application));
    }

    /**
     * Localize a fieldname. If necessary, find the template for that field by
     * looking up the query for its category ...
     */
    protected static String localizeFieldName ( String language, Query query, String documentType, String fieldName ) {
    	if (fieldName == null)
    		return null;

    	String datastore = query.getDatastore () == null ? Server.getServer().getCurrentDatastore ().getName () : query.getDatastore () ;

    	DocumentTemplate template = null;
    	if (documentType != null) {
            template = Server.getServer().getTemplate( datastore, documentType);
	    }
        else if ( query.getTypeCount() == 1 ) {
            template = Server.getServer().getTemplate( datastore, query.getType ( 0 ));
        }
        if (template != null) {
        	DocumentField field = template.getField ( fieldName );
        	if (field != null) {
            	return replaceInLocalized( field.getCaption ().toString(language));
        	}
        	else
        		return replaceInLocalized( Captions.getInstance().get("Document", fieldName, language) );
        }
        
    	return replaceInLocalized( Captions.getInstance().get("Document", fieldName, language) );
    }

    /**
     * Localize a field value. If necessary, find the template for that field by
     * looking up the query for its category ...
     */
    protected static String localizeValue ( Application application, Query query, String documentType, String fieldName, String value ) {
    	// Returns null when the field or the value is null. The raw value is returned whenever no
    	// template field is found.
    	if (fieldName == null || value == null)
    		return null;

    	String datastore = query.getDatastore () == null ? application.getCurrentDatastore ().getName () : query.getDatastore () ;

    	DocumentTemplate template = null;
    	if (documentType != null) {
            template = application.getTemplate( datastore, documentType);
	    }
        else if ( query.getTypeCount() == 1 ) {
            template = application.getTemplate( datastore, query.getType ( 0 ));
        }
        if (template != null) {
        	DocumentField field = template.getField ( fieldName );
        	if (field != null) {
        		return field.formatAndLocalize(application, new Value(value));
        	}
        }
        
    	return value;
    }


	/**
	 * Escapes a string to be used as an identifier in IDQL or expressions.
	 * It is checked whether escaping is necessary, and if that is the case,
	 * 'name' is returned, otherwise name is also returned unmodified.
	 */
    public static String escapedName (String name) {
    	// A name already wrapped in single quotes is left as is. Otherwise, names that start with
    	// a digit or contain a quote, space, dot or parenthesis are quoted, and inner quotes are
    	// doubled. For example, O'Neil becomes 'O''Neil' and 2nd becomes '2nd'.
    	if ((!name.startsWith("'") || !name.endsWith("'")) && 
    			(name.matches ("\\d+.*")
    			|| name.contains("'") 
    			|| name.contains (" ")
    			|| name.contains (".")
    			|| name.contains ("(")
    			|| name.contains (")"))) {
    		name = name.replace("'", "''");
    		name = "'" + name + "'";
    	}
    	return name;
    }
    
	/**
	 * If the given string is escaped ('title'), the method returns the
	 * unescaped string (title).
	 */
    public static String unescapedName (String name) {
    	if (name.startsWith("'") && name.endsWith("'")) {
    		// Reverses escapedName. For example, 'O''Neil' becomes O'Neil.
    		name = name.substring(1, name.length()-1).replace("''", "'");
    	}
    	return name;
    }
   
    
    private static String replaceInLocalized(String name) {
    	return escapedName(name);
    }

	/**
	 * Collects the current types, the context-free originals, the types used in expressions and
	 * the types in sorting, without duplicates.
	 */
	public Set<String> getAllDocumentTypes () {
		Set<String> result = new HashSet<String> ();
		
		if (documentTypes != null) {
			result.addAll (documentTypes);
		}
		if (documentTypesContextFree != null) {
			result.addAll (documentTypesContextFree);
		}
		
		for (int i=0; i<size (); i++) {
			result.addAll (get (i).getAllDocumentTypes ());
		}
		
		if (sorting != null) {
			result.addAll (sorting.getAllDocumentTypes ());
		}
		
		return result;
	}

	@Override
	public List<UserParameter> getUserParameters () {
		List<UserParameter> result = new ArrayList<UserParameter> ();
		for (int i=0; i<size (); i++) {
			result.addAll ( get (i).getUserInputFields () );
		}
		return result;
	}

	
	/**
	 * Goes through this query and replaces all Document type usages with the new
	 * type. 
	 */
	public void replaceDocumentType ( String originalType, String newType ) {
		
        // Matching is exact and case-sensitive. Each entry is replaced in place, so list order is
        // kept. The context-free list, expressions and sorting are updated as well, so a later
        // setContext does not restore the old type.
        for ( int i=0; documentTypes != null && i<documentTypes.size ( ); i++ ) {
            String documentType = documentTypes.get(i);
            if ( documentType.equals ( originalType ) ) {
            	documentTypes.remove ( i );
            	documentTypes.add ( i, newType );
            }
        }

        for ( int i=0; documentTypesContextFree != null && i<documentTypesContextFree.size ( ); i++ ) {
            String documentType = documentTypesContextFree.get(i);
            if ( documentType.equals ( originalType ) ) {
            	documentTypesContextFree.remove ( i );
            	documentTypesContextFree.add ( i, newType );
            }
        }

        for ( QueryExpression expression : expressions ) {
            expression.replaceDocumentType(originalType, newType);
        }

        if ( sorting != null ) {
        	sorting.replaceDocumentType(originalType, newType);
        }
	}



	public List<String> getFreetextContextFree() {
		return freetextContextFree;
	}



	public List<String> getDocumentTypes() {
		return documentTypes;
	}



	public List<String> getDocumentTypesContextFree() {
		return documentTypesContextFree;
	}



	public List<QueryExpression> getExpressions() {
		return expressions;
	}



	public Map<String,Value> getSpecialProperties() {
		return specialProperties;
	}
	
	public static DocumentFinder createFromIDQL ( Document queryDocument ) throws ParseException {
		
		Application application = queryDocument.getApplication ();
		String idqlCode = queryDocument.stringValue ("Query");
		
		// The "Query" value may instead name a script file. When that file exists, a script-based
		// finder is returned in place of a parsed query.
		File scriptFile = new File (Fullname.fullname (idqlCode));
		if (idqlCode != null && scriptFile.exists ()) {
			return new ScriptBasedDocumentFinder (scriptFile);
		}
		else {
		
			// The trailing newline is appended to the query text before it is handed to the
			// parser.
			StringReader stringReader = new StringReader (idqlCode + "\n");
	        QueryParser parser = new QueryParser (stringReader);
	        boolean international = queryDocument.hasValue ("International") && queryDocument.booleanValue ("International"); 
	        parser.setLocalizedMode (!international);
	        Query query = parser.one_line ( application );
			query.setName (queryDocument.stringValue ("Name"));
			// Set from the document even when it has no such value.
			query.setSpecialProperty ("LazyQueryEvaluation", queryDocument.getValue ("LazyQueryEvaluation"));
			if (queryDocument.hasValue ("ShowMarkedDocuments")) {
				query.setShowMarkedDocuments (queryDocument.booleanValue ("ShowMarkedDocuments"));
			}
			
			return query;
		}
	}



	/**
	 * Name of the datastore where the documents may be found. This is
	 * only appropriate, if more than one datastore is available.
	 */
	@Override
	public String getDatastore () {
		return datastore;
	}



	@Override
	public void setDatastore (String datastore) {
		this.datastore = datastore;
	}



	@Override
	public void setName ( String name ) {
		this.name = name;
	}



	@Override
	public ClientAccess getClientAccess () {
		return clientAccess;
	}
	
	public void setClientAccess (ClientAccess clientAccess) {
		this.clientAccess = clientAccess;
	}
	
	public void setClientId (String clientId) {
		setClientAccess (new SimpleClientAccess (clientId));
	}
	
	
	public boolean includesType (String type) {
		if (documentTypes != null)
			return documentTypes.contains (type);
		return false;
	}


	public static QueryExpression exp ( String field, Comparator.Type comp, Value operand ) {
		return new QueryExpression ( field, comp, operand );
	}
	
	public static QueryExpression exp ( String field, Comparator.Type comp, String field2 ) {
		return new QueryExpression ( comp, field, field2 );
	}

	private boolean distinct = false;

	public boolean getDistinct() {
		return distinct;
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct ;
	}

	public boolean isContextSensitive () {
		for (QueryExpression expression : getExpressions ()) {
			if (expression.isContextSensitive ())
				return true;
		}
		return false;
	}


	@Override
	public Collection<String> getTypes () {
		if (documentTypes == null)
			return Collections.emptyList ();
		return documentTypes;
	}


	/**
	 * Assigns the application variables to the placeholders
	 */
	public void setApplicationVariables (Application application) {
		
		replaceDefaultParameters (application.createQueryDefaultInputs ());
		
	}
	
	/**
	 * Returns a negation of the given query expression
	 */
	public static QueryExpression not (QueryExpression expression) {
		return negate (expression);
	}
	
	/**
	 * Returns a negation of the given query expression
	 */
	public static QueryExpression negate (QueryExpression expression) {
		return expression.negate ();
	}
	
	/**
	 * Returns an expression that excludes the given document, based on
	 * the values of its key fields.
	 */
	public static QueryExpression isNot (Document document) {
		
		// Excludes the document by negating the AND of equalities on all of its key fields. For
		// example, keys A = 1 and B = 2 give NOT (A = 1 AND B = 2).
		List<Integer> keyIndexes = document.getKeyIndexes();
		QueryExpression[] expressions = new QueryExpression[keyIndexes.size()];
		
		int i=0;
		for (Integer index : keyIndexes) {
			expressions[i] = exp (document.getName (index.intValue ()), "=", document.getValue (index.intValue ()));
			i++;
		}
		return not (and (expressions));				
	}
	
	@Override
	public CollectionDocument perform (Application application) {
		return application.perform(this);
	}


	@Override
	public DocumentFinder cloneQuery () {
		return new Query (this);
	}

	/**
	 * Returns the expression tree as a string with line breaks and indentation. 
	 */
	public String toTree () {
		StringBuffer tree = new StringBuffer ();
		String sep = "";
		// Types are joined with ", ". Each expression follows on its own line, numbered from 1 and
		// indented by two spaces.
		for (String documentType : getDocumentTypes()) {
			tree.append (sep);
			tree.append (documentType);
			sep = ", ";
		}
		tree.append (":");
		if (getDistinct ()) tree.append (" DISTINCT");
		
		int index = 1;
		for (QueryExpression expression : expressions) {
			tree.append ("\n");
			tree.append (expression.toTree ("  ", index + ":"));
			index ++;
		}
		return tree.toString ();
		
	}
	
	/**
	 * If true, error documents are included in the result of the query.
	 */
	private boolean includeErrorDocuments = true;
	
	public boolean getIncludeErrorDocuments() {
		return includeErrorDocuments;
	}
	
	public void setIncludeErrorDocuments(boolean includeErrorDocuments) {
		this.includeErrorDocuments = includeErrorDocuments ;
	}
	
	
	/**
	 * Creates and returns a simple error document in the temporary
	 * datastore "Temp".
	 */
	public static Document createErrorDocument ( Application application, String message, String text) {
		// The global "Error" template is built and registered once, when it is missing. Later
		// calls reuse it.
		DocumentTemplate template = Templates.getGlobalTemplate("Temp", "Error");
		if (template == null) {
			Document document = new Document(application);
			document.setType("Error");
			document.setProperty ("Icon", "error");
			document.addValue("Message", new Value(Value.STRING));
			document.setProperty("Message", "Descriptive", true);
			document.setProperty("Message", "TextColumns", 100);
			document.setProperty("Message", "Size", 1000);
			document.addValue("Text", new Value(Value.STRING));
			document.setProperty("Text", "TextColumns", 200);
			document.setProperty("Text", "Size", 10000);
			template = new DocumentBasedTemplate(document, "Temp", false);
			Templates.addGlobalTemplate("Temp", template);
		}
		// Requesting the component is meant to make the "Temp" datastore available before the
		// document is created in it.
		if (application.getDatastore("Temp") == null) {
			application.getComponentOfType (TempDatastore.class);
		}
		Document document = template.createNew(application, application.getDatastore("Temp"));
		document.setValue("Message", message);
		document.setValue("Text", text);
		// The document is marked as saved immediately after its values are set.
		document.setChangeState(ChangeState.Saved);
		return document;
	}
	
	/**
	 * Defines a (template) alias under which documents are known apart from their 
	 * template name. For example you can call a template "3:Invoice" but where the document
	 * type is actually "Invoice". In that case you would store ("Invoice", "3:Invoice") here.
	 */
	public void addAlias (String actualType, String alias) {
		// Stored as alias to actual type, so that resolveAlias can look up by alias.
		aliases.put (alias, actualType);
	}
	
	/**
	 * Returns the template name for the given alias or the alias, if no such template exists.
	 * May return null, if the alias is null of course.
	 */
	public String resolveAlias (String alias) {
		String resolved = aliases.get (alias);
		// Unknown aliases, and null, are returned unchanged.
		return resolved != null ? resolved : alias;
	}


	/**
	 * Clears freetext in this query.
	 */
	public void clearFreetext() {
		// Both lists are cleared, so a later setContext has no original freetext to restore.
		this.freetext = null;
		this.freetextContextFree = null;
	}


	@Override
	public LocalizeableObject capital ( ) { 
		return Loc.capital ( this );
	}
	@Override
	public LocalizeableObject uncapital ( ) { 
		return Loc.uncapital ( this );
	}

	private boolean showMarkedDocuments = true;

	public boolean getShowMarkedDocuments() {
		return showMarkedDocuments;
	}


	public void setShowMarkedDocuments(boolean showMarkedDocuments) {
		this.showMarkedDocuments = showMarkedDocuments;
	}

}
