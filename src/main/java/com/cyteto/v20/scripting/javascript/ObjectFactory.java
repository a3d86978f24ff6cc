/*
 * Gives scripts one place to build application objects such as documents, values, links, queries,
 * sortings, datastores, report makers, dialogs and localized strings, without naming their Java
 * classes. Most methods wrap a single constructor or static call. A few do more: documentExists
 * probes by fetching, and newCSVDatastore fills a configuration object before building the
 * datastore. The byte constants give scripts numeric codes for value types and query operators.
 * Some methods are static and others are instance methods, so scripts calling the latter need an
 * ObjectFactory object; since every field is static, any instance serves.
 */
package com.cyteto.v20.scripting.javascript;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DatastoresView;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.ScriptQueryResultIterator;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.profiler.Profiler;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.Classes;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.TimePeriods;

import java.io.Reader;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Objects created by this factory can be used by script developers to access
 * java objects.
 */

public class ObjectFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    // Values
    public static final byte STRING = 0;
    /**
     * FLOAT and DOUBLE carry the same code 2, so a Value built with either code is the same.
     */
    public static final byte INTEGER = 1;
    public static final byte FLOAT = 2;
    public static final byte DOUBLE = 2;
    public static final byte BOOLEAN = 3;
    public static final byte DATE = 4;
    public static final byte DATETIME = 5;
    public static final byte TIME = 6;
    public static final byte COLLECTION = 7;
    public static final byte DOCUMENT_LINK = 8;

    // Query expression types
    public static final byte EQUAL = 0;
    /**
     * The operator codes reuse the numbers of the value type codes, so a byte's meaning depends on
     * the parameter it is passed to: newValue(byte) takes a type code, newQueryExpression takes an
     * operator code.
     */
    public static final byte NOT_EQUAL = 1;
    public static final byte LESS = 2;
    public static final byte LESS_OR_EQUAL = 3;
    public static final byte GREATER = 4;
    public static final byte GREATER_OR_EQUAL = 5;
    public static final byte STARTS_WITH = 6;
    public static final byte ENDS_WITH = 7;
    public static final byte CONTAINS = 8;
    public static final byte CONTAINS_ONE = 9;

    /**
     * Shared Classes object built with the package name as its imports string, through the same
     * constructor that classes(String) calls.
     */
    public static Classes v20 = new Classes("com.cyteto.v20");

    protected static QueryParser queryParser;


    /**
     * This method can be used from scripts to create a new empty document, which
     * is needed eg. in form editors
     */
    public static Document newDocument(Application application) {
        return new Document(application);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(byte type) {
        return new Value(type);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(String string) {
        return new Value(string);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(DateTime dateTime) {
        return new Value(dateTime);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValueFromString(String string) {
        // Calls the same Value(String) constructor as newValue(String); the separate name gives
        // scripts an entry that cannot be confused with the other single-argument overloads.
        return new Value(string);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(DocumentLink documentLink) {
        return new Value(documentLink);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(ValueList collection) {
        return new Value(collection);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(double dbl) {
        return new Value(dbl);
    }


    /**
     * This method can be used to create values in scripts.
     */
    public static Value newValue(String value, byte type) {
        // type is one of the value codes above, e.g. INTEGER (1), and tells Value how to treat the
        // text in value.
        return new Value(value, type);
    }


    /**
     * This method can be used to create document links in scripts.
     */
    public static DocumentLink newDocumentLink(Document document) {
        return new DocumentLink(document);
    }


    /**
     * This method can be used to create document links in scripts.
     */
    public static DocumentLink newDocumentLink(String string) throws Exception {
        return new DocumentLink(string);
    }


    public static DocumentLink newDocumentLink(String server, String datastore, String type, Value key) throws Exception {
        return new DocumentLink(datastore, type, key);
    }


    public static DocumentLink newDocumentLink(String server, String datastore, String type, Value[] keys) throws Exception {
        return new DocumentLink(server, datastore, type, keys);
    }


    /**
     * This method can be used to create collections in scripts.
     */
    public static ValueList newCollection(Application application) {
        return new ValueList(application);
    }


    /**
     * This method can be used to create queries in scripts.
     */
    public static Query newQuery(Document queryDocument) {
        return new Query(queryDocument);
    }


    public static Query newQuery() {
        return new Query();
    }


    /**
     * This method can be used to create query expressions in scripts.
     */
    public static QueryExpression newQueryExpression(String field, byte operator, Value value) {
        // operator is one of the query expression codes above, e.g. GREATER_OR_EQUAL (5).
        return new QueryExpression(field, operator, value);
    }


    public static QueryExpression newQueryExpression(boolean and, QueryExpression[] expressions) {
        // An array from createQueryExpressionArray can be filled and passed here as expressions.
        return new QueryExpression(and, expressions);
    }


    /**
     * This method can be used to specify query sorting in scripts.
     */
    public static Sorting newSorting(Application application) {
        return new Sorting(application);
    }


    public static Sorting newSorting(Application application, boolean caseSensitive, boolean descriptive) {
        return new Sorting(application, caseSensitive, descriptive);
    }


    public static DatastoresView newDatastoresView(Application application) {
        return new DatastoresView(application);
    }


    public DateTime now() {
        return new DateTime();
    }


    public DateTime newDateTime(String date) throws Exception {
        // Any failure while the DateTime constructor parses date propagates to the script as
        // Exception.
        return new DateTime(date, false);
    }


    public DateTime newDateTime(DateTime date) {
        return new DateTime(date);
    }


    public boolean documentExists(Application application, DocumentLink link) {
        // Access control is turned off on the caller's own link object, so the check does not
        // depend on the caller's rights, and the link keeps that setting after this method
        // returns.
        link.setAccessControl(false);
        try {
            application.getDocument(link);
            return true;
        } catch (Exception ex) {
            // Any exception from getDocument gives false, not only one for a missing document.
            return false;
        }
    }

    public static QueryExpression[] createQueryExpressionArray(int size) {
        // Every element is null until the script assigns it; a size of zero gives an empty array,
        // and a negative size throws NegativeArraySizeException.
        return new QueryExpression[size];
    }


    public static TimePeriods getTimePeriods(String timePeriods) {
        return TimePeriods.parse(timePeriods);
    }


    public static String[] createStringArray(int size) {
        return new String[size];
    }


    public CollectionDocument newCollectionDocument(Application application) {
        return new CollectionDocument(application, "");
    }

    public Vector newVector() {
        return new Vector();
    }

    public QueryParser queryParser(Reader reader) {
        return new QueryParser(reader);
    }

    public ScriptActionListener newScriptActionListener(Application application, String code) {
        // The code runs each time the listener's actionPerformed fires, through the application's
        // interpreter; see ScriptActionListener.
        return new ScriptActionListener(application, code);
    }

    public Action newAction(
        String name,
        String caption,
        String action,
        boolean visible,
        boolean enabled,
        String enabledContext,
        String disabledContext,
        String visibleContext,
        String invisibleContext,
        String image,
        String disabledImage
    ) {
        // The caption is wrapped as a LocalizedString with a null category, and every action built
        // here is given Access.ALL_RIGHTS.
        return new Action(
            name,
            new LocalizedString(null, caption),
            action,
            visible,
            enabled,
            enabledContext,
            disabledContext,
            visibleContext,
            invisibleContext,
            image,
            disabledImage,
            Access.ALL_RIGHTS
        );
    }


    public CSVDatastore newCSVDatastore(
        String name,
        Application application,
        String path,
        String stringDelimeter,
        String itemSeperator,
        boolean headerLine,
        boolean encoded,
        boolean stringForced,
        boolean encodedHeaderLine,
        ValueList replacementList
    ) {
        // Delegates with createMostLikely set to true.
        return newCSVDatastore( name, application, path, stringDelimeter, itemSeperator, headerLine, encoded, stringForced, encodedHeaderLine, replacementList, true );
    }


    public CSVDatastore newCSVDatastore(
        String name,
        Application application,
        String path,
        String stringDelimeter,
        String itemSeperator,
        boolean headerLine,
        boolean encoded,
        boolean stringForced,
        boolean encodedHeaderLine,
        ValueList replacementList,
        boolean createMostLikely
    ) {
        // The datastore name also names the configuration, and each argument is copied onto it
        // unchanged.
        SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( name );
        config.setPath( path );
        config.setStringDelimiter( stringDelimeter );
        config.setItemSeparator( itemSeperator );
        config.setHeaderLine( headerLine );
        config.setEncoded( encoded );
        config.setStringForced( stringForced );
        config.setEncodedHeaderLine( encodedHeaderLine );
        config.setReplacements( replacementList );
        config.setCreateMostLikely( createMostLikely );
        // Pool settings are not a parameter: every datastore created here uses the ones from
        // DocumentPoolConfig.getInstance().
        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new CSVDatastore( application, config, poolConfig );
    }


    public ScriptQueryResultIterator newScriptQueryResultIterator(Application application, boolean accessControl, String script) {
        return new ScriptQueryResultIterator( application, accessControl, script );
    }


    public ScriptQueryResultIterator newScriptQueryResultIterator(Application application, Query query, String script) {
        return new ScriptQueryResultIterator( application, query, script );
    }


    public Server getServer() {
        return Server.getServer();
    }


    public ReportMaker newReportMaker(CollectionDocument data) {
        return new ReportMaker( data );
    }


    public ReportMaker newReportMaker(Document data) {
        // Wrapping the single document in a CollectionDocument lets both overloads share one
        // ReportMaker constructor.
        return newReportMaker( new CollectionDocument( data ) );
    }


    public Expression parseExpression(String text) throws ParseException {
        return Expression.parse( text );
    }


    public SimpleInputDialog newSimpleInputDialog(String message, Document data, ExtendedActionListener actionListener) {
        return new SimpleInputDialog( message, data, actionListener );
    }


    public SimpleInputDialog newSimpleInputDialog(String message, Document data, Log log, ExtendedActionListener actionListener) {
        return new SimpleInputDialog( message, data, log, actionListener, null );
    }


    public SimpleInputDialog newSimpleInputDialog2(
        String message, Document data, Log log, ExtendedActionListener actionListener, String windowTitle, boolean showButtonsAbove
    ) {
        return new SimpleInputDialog( message, data, log, actionListener, null, windowTitle, showButtonsAbove );
    }


    public static String[] dir(String pathAndWildcards, boolean caseSensitive) {
        return FileUtils.dir( pathAndWildcards, caseSensitive );
    }


    public Classes classes() {
        // A null imports string is passed when the script gives none.
        return classes( null );
    }


    public Classes classes(String imports) {
        return new Classes( imports );
    }

    /**
     * One Profiler shared by all scripts and instances, created when the class loads.
     */
    public static Profiler profile = new Profiler();


    /**
     * Returns an unstarted thread; the caller must call start, and the loop has no exit, so the
     * thread runs until the process ends.
     */
    public Thread newLoad() {

        return new Thread() {

            @Override
            public void run() {

                // Keys cycle through i % 1000, so the table never holds more than 1000 entries;
                // e.g. i = 1234 writes key "234" and replaces the entry written at i = 234.
                Hashtable h = new Hashtable();
                long i = 0;

                while ( true ) {

                    h.put( "" + (i % 1000), this );

                    // Prints one dot every 100000 iterations, starting at i = 0.
                    if ( i % 100000 == 0 ) System.out.print( "." );
                    i++;
                    // The check follows the increment, so the first 10 ms pause comes after 10000
                    // puts; the empty catch also swallows InterruptedException, so an interrupt
                    // does not end the loop.
                    if ( i % 10000 == 0 ) try { Thread.sleep( 10 ); } catch ( Exception e ) { }

                    // Memory is tracked on every iteration, through LoadManager.instance.
                    LoadManager.instance.trackMemory();
                }
            }
        };
    }

    /**
     * Static LoadManager created when the class loads and shared by all scripts.
     */
    public static LoadManager loadManager = new LoadManager();


    public LocalizedString newLocalizedString(String captionCategory, String message) {
        return new LocalizedString( captionCategory, message );
    }


    public LocalizedString newLocalizedString(String captionCategory, String message, String replacement1) {
        return new LocalizedString( captionCategory, message, replacement1 );
    }


    public LocalizedString newLocalizedString(String captionCategory, String message, String replacement1, String replacement2) {
        return new LocalizedString( captionCategory, message, replacement1, replacement2 );
    }


    public LocalizedString newLocalizedString(String captionCategory, String message, String replacement1, String replacement2, String replacement3) {
        return new LocalizedString( captionCategory, message, replacement1, replacement2, replacement3 );
    }


    /**
     * The array form accepts any number of replacement strings; the fixed-arity overloads cover
     * one to three.
     */
    public LocalizedString newLocalizedString(String captionCategory, String message, String[] replacements) {
        return new LocalizedString( captionCategory, message, replacements );
    }


    public ReportDefinition newReportDefinition(Application application, String name, DocumentTemplate template) {
        // With an application and a template this returns a StandardReport, while the
        // name-and-translator overload builds a plain ReportDefinition.
        return new StandardReport( application, name, template );
    }


    public ReportDefinition newReportDefinition(String name, Application translator) {
        return new ReportDefinition( name, translator );
    }

}
