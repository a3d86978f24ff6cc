/*
 * Stores named routes between document types and turns each route into a step that maps one
 * CollectionDocument to another. Default routes (base type, target type, field name) come from
 * register or from an XML file read once by load, and special routes map a base type and name to a
 * SpecialPathStep. getDefault, getSpecial and getQuery wrap a route in a PathStep of kind FOLLOW,
 * SPECIAL or QUERY. doStep then runs it over every document of the input: FOLLOW reads link
 * fields, QUERY runs one datastore query per document, and SPECIAL hands the whole collection to
 * its SpecialPathStep. Both registries are static and shared by all steps.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.SimpleNode;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * A PathStep describes the way which has to be covered by the data to
 * reach one collection of the appropriate type.
 *
 * A PathStep always operate on a CollectionDocument. Each Document in
 * the CollectionDocument represents an object from which the data
 * should be gained. Some objects reference to collections and some
 * objects are independent objects. However each PathStep has to give
 * (in every case) a CollectionDocument as result.
 *
 */

public class PathStep
{

    protected static final int SPECIAL = 0;

    protected static final int FOLLOW = 1;

    protected static final int QUERY = 2;

    /**
     * Maps a base type to an inner Hashtable that maps each target type to the name of the field
     * to follow.
     */
    protected static Hashtable defaultLinks;

    /**
     * Maps a base type to an inner Hashtable that maps each step name to its SpecialPathStep.
     */
    protected static Hashtable specialLinks;

    /**
     * Both registries stay null until init() runs; register, getDefault and getSpecial run it
     * first.
     */
    protected static boolean init = false;

    private static DocumentBuilderFactory parserFactory;

    /**
     * Once true, load ignores every later call, whatever file name it is given.
     */
    private static boolean loaded = false;

    /**
     * Holds the field name String for FOLLOW, the SpecialPathStep for SPECIAL, and a Vector of
     * type, source field and target field for QUERY.
     */
    protected Object action;

    protected int    type;


    public static void init()
    {
        if ( init )
        {
            return;
        }

        defaultLinks = new Hashtable();
        specialLinks = new Hashtable();

        init = true;
    }


    public static void register( String base, String target, String follow )
    {
        init();

        Hashtable baseLinks = ( Hashtable )defaultLinks.get( base );

        if ( baseLinks == null )
        {
            baseLinks = new Hashtable();

            defaultLinks.put( base, baseLinks );
        }

        // A second registration for the same base and target replaces the first field name.
        // Hashtable throws NullPointerException for a null key or value.
        baseLinks.put( target, follow );
    }


    public static void register( String base, String name, SpecialPathStep step )
    {
        init();

        Hashtable baseLinks = ( Hashtable )specialLinks.get( base );

        if ( baseLinks == null )
        {
            baseLinks = new Hashtable();

            specialLinks.put( base, baseLinks );
        }

        baseLinks.put( name, step );
    }


    public static void load( String filename )
    throws IOException, ParserConfigurationException, SAXException
    {
        SimpleNode path;

        if ( !loaded )
        {
            if ( parserFactory == null )
            {
                parserFactory = DocumentBuilderFactory.newInstance();
                parserFactory.setNamespaceAware( true );
                // do not resolve external entities
                parserFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false );
                parserFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false );
                parserFactory.setExpandEntityReferences( false );
            }

            DocumentBuilder parser = parserFactory.newDocumentBuilder();

            // If the file cannot be opened, the exception is thrown here, before the try, so no
            // reader is left to close.
            FileReader reader = new FileReader( new File( filename ) );

            SimpleNode base;

            try
            {
                InputSource xmlIn = new InputSource( reader );

                base = new SimpleNode( parser.parse( xmlIn ) );
            }
            finally
            {
                // Closing in finally releases the file even when parsing throws.
                reader.close();
            }

            // Each node from the parsed file becomes one default route: its name is the base, its
            // Target attribute is the target and its value is the field name.
            for ( int i = 0; i < base.size(); i++ )
            {
                path = base.get( i );

                register( path.getName(), path.getAttribute( "Target" ), path
                    .getValue() );
            }

            // This is set only after every route is registered, so a failed parse leaves it false
            // and a later call tries again.
            loaded = true;
        }

    }


    /**
     * Like getSpecial, returns null when no link is registered from base to target.
     */
    public static PathStep getDefault( String base, String target )
    {
        String fieldName = null;

        init();

        Hashtable targetList = ( Hashtable )defaultLinks.get( base );

        if ( targetList != null )
        {
            fieldName = ( String )targetList.get( target );

            if ( fieldName == null )
            {
                return null;
            }

            return new PathStep( FOLLOW, fieldName );
        }
        return null;
    }


    public static PathStep getSpecial( String base, String name )
    {
        SpecialPathStep step = null;

        init();

        Hashtable targetList = ( Hashtable )specialLinks.get( base );

        if ( targetList != null )
        {
            step = ( SpecialPathStep )targetList.get( name );
        }

        if ( step == null )
            return null;

        return new PathStep( SPECIAL, step );
    }


    public static PathStep getQuery( String type, String sourceField,
        String targetField )
    {
        // doStep reads these back by position 0, 1 and 2, so this order must be kept.
        Vector v = new Vector();

        v.addElement( type );
        v.addElement( sourceField );
        v.addElement( targetField );

        return new PathStep( QUERY, v );
    }


    private PathStep( int type, Object action )
    {
        this.type = type;
        this.action = action;
    }


    public CollectionDocument doStep( CollectionDocument inputData,
        boolean useAccessControl )
    {

        // A null input yields null, not an empty collection.
        if ( inputData == null )
            return null;

        Application application = inputData.getApplication();

        if ( type == SPECIAL )
        {
            return ( ( SpecialPathStep )action ).doStep( inputData,
                useAccessControl );
        }
        else if ( type == QUERY )
        {
            CollectionDocument newData = new CollectionDocumentImpl(
                application, "" );
            // This local name hides the type field. From here on it is the document type to query.
            String type = ( String )( ( Vector )action ).elementAt( 0 );

            String sourceField = ( String )( ( Vector )action ).elementAt( 1 );
            String targetField = ( String )( ( Vector )action ).elementAt( 2 );

            for ( int i = 0; i < inputData.getDocumentCount(); i++ )
            {
                // A fresh Query for each input document means every query carries exactly one
                // match expression.
                Query q = new Query();
                q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                q.setDocumentType( type );
                q.setAccessControl( useAccessControl );
                Document doc = null;
                try
                {
                    DocumentLink link = inputData.getDocumentLink( i );
                    link.setAccessControl( useAccessControl );
                    // Access control is set on the link before the fetch, so the fetch follows the
                    // caller's flag.
                    doc = application.getDocument( link );
                }
                catch ( AccessException ex )
                {
                    // A denied or missing document is reported and leaves doc null, so this input
                    // adds nothing.
                    application.handleException( ex );
                }
                catch ( DataNotFoundException ex )
                {
                    application.handleException( ex );
                }

                if ( doc != null )
                {
                    Value v;
                    // With a blank or null source field, the match value is a link to the input
                    // document itself, so targetField must hold links back to it.
                    if ( sourceField == null
                        || sourceField.trim().length() <= 0 )
                    {
                        v = new Value( new DocumentLink( doc ) );
                    }
                    else
                    {
                        v = doc.getValue( sourceField );
                    }

                    if ( v != null )
                    {
                        q.addQueryExpression( new QueryExpression( targetField,
                            Value.EQUAL, v ) );

                        CollectionDocument temp = application.performQuery( q );
                        // DISCARD_DUPLICATE keeps a document once even when several input
                        // documents match it.
                        newData.add( temp, false, ValueList.DISCARD_DUPLICATE );
                    }
                }
            }

            return newData;
        }

        CollectionDocument newData = new CollectionDocumentImpl(
            application, "" );

        for ( int i = 0; i < inputData.getDocumentCount(); i++ )
        {
            DocumentLink link = inputData.getDocumentLink( i );
            link.setAccessControl( useAccessControl );

            // A document already loaded on the link is reused, and the datastore is read only when
            // it is absent.
            Document document = link.getDocument();

            if ( document == null )
            {
                try
                {
                    document = application.getDocument( link );
                }
                catch ( AccessException ex )
                {
                    // Denied documents are skipped silently. Other datastore errors are reported
                    // and then skipped.
                    continue;
                }
                catch ( DatastoreException ex )
                {
                    application.handleException( ex );
                    continue;
                }
            }

            // A missing field gives no output for this document.
            Value documentEntry = document.getValue( ( String )action );

            if ( documentEntry == null )
            {
                continue;
            }

            // type 7: collection of links
            if ( documentEntry.getType() == Value.COLLECTION )
            {
                // Each element of the collection is taken as a link. Duplicates across all inputs
                // are dropped, so two documents that point to the same target add it once.
                ValueList temp = documentEntry.collectionValue();

                for ( int j = 0; j < temp.size(); j++ )
                {
                    newData.addDocumentLink( temp.get( j ).documentLinkValue(),
                        ValueList.DISCARD_DUPLICATE );
                }

            }
            else
            {
                newData.addDocumentLink( documentEntry.documentLinkValue(),
                    ValueList.DISCARD_DUPLICATE );
            }
        }

        return newData;
    }
}
