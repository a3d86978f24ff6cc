/*
 * Stores documents as one XML file each under a base directory, with a cl_ subdirectory for each
 * non-standard client, and names each file from the document's type and keys via createFilename. A
 * query lists the matching files in each client directory and parses them through XmlReader. It
 * attaches the datastore and template to each document, puts a copy into the server document pool
 * and passes matching documents to the query iterator. load, insert, update and delete each work
 * on a single file. A static map from datastore name and file name to a DocumentLink without its
 * document is refreshed after reads and writes and cleared on delete, with every access
 * synchronized on that map.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.multiclient.util.ClientUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.SoftHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * baseDir and the client directory cache belong to each instance, while the link cache is static
 * and shared by all instances.
 */
public class SaxXMLDatabase
    implements Serializable
{

    private static final long serialVersionUID = 1L;


    protected Application application;
    private XMLDatastore datastore;

    // an absolute path to the datastore basedirectory
    private File baseDir;

    /**
     * Together with multiClientDatastore, this decides whether query looks into per-client
     * directories when it is called without a datastore.
     */
    private boolean multiClientSystem;

    // the default client access for query methods
    private ClientAccess defaultClient;

    /**
     * Maps a client id to its cl_ directory under baseDir; filled lazily by getDataDir and never
     * emptied.
     */
    private Map<String, File> clientDirCache = new HashMap<String, File>();

    private boolean multiClientDatastore;

    /**
     * Keys combine the datastore name and the bare file name, so equal file names in different
     * datastores get separate entries, while the same file name in different client directories
     * shares one entry.
     */
    private static Map<FileName, DocumentLink> documentLinkCache = new SoftHashMap<FileName, DocumentLink>();

    
    /**
     * Resolves databaseDirectory through Fullname into the base directory and creates it when
     * missing. Throws RuntimeException when it cannot be created or when a regular file has that
     * path. When multiClientDatastore is false, the default client is replaced by the standard
     * client.
     */
    public SaxXMLDatabase( Application application,
                           String datastoreName,
                           String databaseDirectory,
                           XMLDatastore datastore,
                           boolean multiClientSystem,
                           boolean multiClientDatastore,
                           ClientAccess defaultClient )
    {
        this.application = application;
        this.baseDir = new File( Fullname.fullname( databaseDirectory ) );
        this.datastore = datastore;
        this.multiClientSystem = multiClientDatastore;
        this.multiClientDatastore = multiClientDatastore;
        this.defaultClient = defaultClient;
        if ( !this.baseDir.exists() ) {
            // The result of mkdirs is not used; existence is checked again instead, which also
            // accepts a directory created in the meantime.
            this.baseDir.mkdirs();
            if ( !this.baseDir.exists() ) {
                throw new RuntimeException( "Cannot create directory '" + this.baseDir.getAbsolutePath() + "' for datastore '" + datastoreName + "'" );
            }
        }
        else if ( !this.baseDir.isDirectory() ) {
            throw new RuntimeException( "Cannot initialize datastore '" + datastoreName + "'. " +
                                        "Reason Datastore directory '" + this.baseDir.getAbsolutePath() + "' " +
                                        "must be a directory not a regular file." );
        }
        if ( !multiClientDatastore ) {
            this.defaultClient = StandardClient.STANDARD_CLIENT;
        }
    }


    /**
     * Scans every directory that ClientUtils returns for the client and evaluates each listed
     * file. Documents for which query.evaluateDocument is true go to the iterator with the query's
     * access control. Only a CollectedQueryResult iterator has its data sorted and returned; for
     * any other iterator the documents are delivered one by one and the method returns null.
     */
    public CollectionDocument query( Query query, QueryIterator iterator, Datastore datastore )
    {
        ClientAccess clientAccess = defaultClient;
        // The query's own client access, when set, replaces the instance default.
        if ( query.getClientAccess() != null ) {
            clientAccess = query.getClientAccess();
        }

        boolean multiClientMode = multiClientSystem && multiClientDatastore;
        // A passed datastore's two flags take precedence over the instance flags; both must be
        // true for multi-client mode.
        if ( datastore != null ) {
            multiClientMode = datastore.getMultiClientSystem() && datastore.getMultiClientDatastore();
        }
        List<File> dirs = ClientUtils.findDirsForClient( baseDir, multiClientMode, clientAccess );

        Server server = Server.getServer();
        boolean applicationDebug = application != null && application.isDebug();

        for ( File dir: dirs ) {
            // A directory whose name starts with cl_ supplies the client id that follows the
            // prefix; any other directory, such as baseDir itself, is read as client "0".
            String clientIdRead = "0";
            String dirName = dir.getName();
            if ( dirName.startsWith( "cl_" ) ) {
                clientIdRead = StringUtils.after( dirName, "cl_" );
            }
            List<File> files = listFiles( dir, query );
            for ( File xmlFile: files ) {
                try {
                    // A zero-length file is logged as fatal and skipped instead of being handed to
                    // the parser.
                    if ( xmlFile.length() == 0 ) {
                        BsmLogger.logger.fatal( "Xml document file is empty: " + xmlFile.getAbsoluteFile() );
                    }
                    else {
                        Document document = null;
                        // Same key form as in load, insert and delete, so all of them address the
                        // same cache entry for a file.
                        FileName fileNameKey = new FileName( datastore.getName(), xmlFile.getName() );
                        DocumentLink documentLink = fetchDocumentLink( fileNameKey );
                        if ( documentLink != null ) {
                            // Access control is switched off for this load, and in finally the
                            // link's document is cleared so the cached entry again holds no
                            // document.
                            try {
                                documentLink.setAccessControl( false );
                                datastore.load( clientIdRead, documentLink );
                            }
                            catch ( DataNotFoundException ex ) {
                                // ignored
                            }
                            catch ( Exception ex ) {
                                log( ex );
                            }
                            finally {
                                documentLink.setDocument( null );
                            }
                        }
                        if ( document == null ) {
                            if ( applicationDebug ) {
                                log( "QUERY LOAD FILE \"" + dir.getAbsolutePath() + xmlFile.getName() + "\"" + "\nFILE EXISTS: " + xmlFile.exists() );
                            }
                            // Parsed with the client id of the directory; the application is
                            // passed as the profiler session.
                            document = XmlReader.read( xmlFile, clientIdRead, application );
                            document.setApplication( application );
                            document.setDatastore( datastore );
                            // The document has just been read from its file, so it is marked
                            // unchanged and Saved.
                            document.setUnchanged();
                            document.setChangeState( ChangeState.Saved );
                            Value useTemplateProperty = document.getProperty( "UseTemplate" );
                            // A template is attached unless the document carries a UseTemplate
                            // property that is false; a missing property counts as true.
                            if ( useTemplateProperty == null || useTemplateProperty.booleanValue() ) {
                                document.setTemplate( Templates.getTemplate( application, datastore.getName(), document.getType() ) );
                            }
                            // update cached link
                            cacheDocumentLink( fileNameKey, document );
                            String xmlFileName = xmlFile.getName();
                            String createdFileName = createFilename( document ) + ".xml";
                            // Checks the file name against the name its keys produce. Trailing
                            // runs of underscores before .xml are reduced to one on both sides, so
                            // a_b__.xml and a_b_.xml count as equal. Only a difference that
                            // remains is logged, and the document is still delivered.
                            if ( !xmlFileName.equals( createdFileName ) ) {
                                while ( xmlFileName.endsWith( "__.xml" ) ) {
                                    xmlFileName = StringUtils.before( xmlFileName, "__.xml" ) + "_.xml";
                                }
                                while ( createdFileName.endsWith( "__.xml" ) ) {
                                    createdFileName = StringUtils.before( createdFileName, "__.xml" ) + "_.xml";
                                }
                                if ( !xmlFileName.equals( createdFileName ) ) {
                                    BsmLogger.logger.fatal( "Xml document file key inconsistencies - "
                                                                + "name is: '" + xmlFile.getName() + "' but should be '" + createdFileName + "'" );
                                }
                            }
                            // With a running server, a copy made by cloneFrom is put into the
                            // server's document pool as an Update for the document's client, not
                            // the instance passed to the iterator.
                            if ( server != null ) {
                                Document cachedCopy = new Document( application );
                                cachedCopy.cloneFrom( document, true, false, false );
                                server.getDocumentPool().put( document.getClientId(), new DocumentLink( cachedCopy ), datastore, PersistenceAction.Update );
                            }
                        }
                        if ( query.evaluateDocument( document ) ) {
                            iterator.iterate( document, query.getAccessControl() );
                        }
                    }
                }
                catch ( Exception ex ) {
                    if ( query.getIncludeErrorDocuments() ) {
                        log( ex );                                                
                        String text = null;
                        try {
                            text = FileUtils.readFile( xmlFile ).toString();
                        }
                        catch ( Exception ex2 ) {
                            // ignore
                        }
                        Document errorDocument = Query.createErrorDocument( application, ex.getMessage(), text );
                        iterator.iterate( errorDocument, query.getAccessControl() );
                        // Each sort field gets an empty value on the error document, so the
                        // comparator applied later finds every field it sorts on.
                        if ( query.getSorting() != null ) {
                            for ( int c = 0; c < query.getSorting().size(); c++ ) {
                                errorDocument.addValue( query.getSorting().getFieldName( c ), "" );
                            }
                        }
                    }
                    else {
                        log( ex.getMessage() );
                    }
                }
            }
        }
        // Sorting runs once, after all directories are scanned, and only on collected results.
        Sorting sorting = query.getSorting();
        if ( sorting != null ) {
            if ( iterator instanceof CollectedQueryResult ) {
                ((CollectedQueryResult)iterator).getData().sort( sorting.getComparator( application ) );
            }
        }
        if ( iterator instanceof CollectedQueryResult ) {
            return ((CollectedQueryResult)iterator).getData();
        }
        return null;
    }


    /**
     * Each log helper writes to the application's log when an application is set and to BsmLogger
     * otherwise; plain lines then go out at fatal level.
     */
    private void log( String line )
    {
        if ( application != null ) {
            application.log( line );
        }
        else {
            BsmLogger.logger.fatal( line );
        }
    }

    private void log( Exception ex )
    {
        if ( application != null ) {
            application.log( ex );
        }
        else {
            BsmLogger.log(ex);
        }
    }

    private void log( Exception ex, String line )
    {
        if ( application != null ) {
            application.log( ex, line );
        }
        else {
            BsmLogger.log( line, ex );
        }
    }


    /**
     * Reads the file named from the link's type and keys. The returned LoadedDocument carries the
     * link's access control. An AccessException is rethrown unchanged, and a missing file becomes
     * DataNotFoundException with a localized message. Any other failure is logged as an XML
     * problem and wrapped in DataNotFoundException.
     */
    public LoadedDocument load( String clientId, DocumentLink documentLink )
            throws DataNotFoundException, AccessException
    {
        // The caller's client id is kept only when the datastore has both multi-client flags set;
        // otherwise the file is looked up for client "0" in baseDir.
        if ( !datastore.getMultiClientSystem() || !datastore.getMultiClientDatastore() ) {
            clientId = "0";
        }
        String filename = createFilename( documentLink ) + ".xml";
        File xmlFile = new File( getDataDir( clientId, false ), filename );
        if ( application != null && application.isDebug() ) {
            application.log( "LOAD FILE \"" + xmlFile.getAbsolutePath() + "\"" +
                              "\nFILE EXISTS: " + xmlFile.exists() );
        }
        try {
            Document document = XmlReader.read( xmlFile, clientId, application );
            document.setApplication( application );
            document.setDatastore( datastore );
            document.setUnchanged();

            // update cached link
            cacheDocumentLink( new FileName( datastore.getName(), xmlFile.getName() ), document );
            // The cache is refreshed only after a successful parse.
            return new LoadedDocument( document, documentLink.getAccessControl() );
        }
        catch ( Exception ex ) {
            if ( ex instanceof AccessException ) {
                throw (AccessException)ex;
            }
            else if ( ex instanceof FileNotFoundException ) {
                throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "File '$0' does not exist", filename ) );
            }
            else {
                log( ex, "XML problem" );
            }
            throw new DataNotFoundException( documentLink, null, null, ex );
        }
    }

    /**
     * Refills an existing document in place from its file, which is found through the document's
     * own client id and keys, then marks it Saved and unchanged. Unlike the other load, it uses
     * the client id as it stands, whatever the multi-client flags.
     */
    public void load( Document document )
            throws DataNotFoundException
    {
        // Notifications stay off while the document is refilled from disk. They are turned on
        // again afterwards, whether the read succeeds or fails.
        document.setNotifyOn( false );
        String clientId = document.getClientId();
        String filename = createFilename( document ) + ".xml";
        File xmlFile = new File( getDataDir( clientId, false ), filename );
        if ( application != null && application.isDebug() ) {
            application.log( "LOAD FILE \"" + xmlFile.getAbsolutePath() + "\"" +
                              "\nFILE EXISTS: " + xmlFile.exists() );
        }
        try {
            document.updateFrom( XmlReader.read( xmlFile, clientId, application ) );
            document.setChangeState( ChangeState.Saved );            
            document.getTemplate();
            document.setUnchanged();
            document.setNotifyOn( true );

            // update cached link
            cacheDocumentLink( new FileName( datastore.getName(), xmlFile.getName() ), document );
        }
        catch ( Exception ex ) {
            document.setNotifyOn( true );
            // A missing file gets a localized message naming the file; every other failure is
            // wrapped with the original exception as its cause.
            if ( ex instanceof FileNotFoundException ) {
                throw new DataNotFoundException( document, new LocalizedString( "Error", "File '$0' does not exist", filename ) );
            }
            throw new DataNotFoundException( null, document, null, ex );
        }
    }

    /**
     * Creates the client directory when needed and never overwrites: if the file already exists,
     * DuplicateKeyException is thrown before anything is written. A write failure is printed and
     * wrapped in DatastoreException, and the cache is refreshed only after a successful write.
     */
    public void insert( Document document )
            throws DatastoreException, DuplicateKeyException
    {
        String filename = createFilename( document ) + ".xml";
        String clientId = document.getClientId();
        File xmlFile = new File( getDataDir( clientId, true ), filename );
        if ( application != null && application.isDebug() ) {
            application.log( "INSERT FILE \"" + xmlFile.getAbsolutePath() + "\"" +
                              "\nFILE EXISTS: " + xmlFile.exists() );
        }
        if ( xmlFile.exists() ) {
            throw new DuplicateKeyException( document );
        }
        try {
            XmlWriter xmlWriter = new XmlWriter( document );
            xmlWriter.write( xmlFile, true );
            document.setChangeState( ChangeState.Saved );
            // update cached link
            cacheDocumentLink( new FileName( datastore.getName(), xmlFile.getName() ), document );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            throw new DatastoreException( ex, new LocalizedString( "Error", "Error inserting document '$0'", document.toString() ) );
        }
    }

    /**
     * Overwrites only a file that already exists and, unlike insert, does not create the client
     * directory.
     */
    public void update( Document document )
            throws DatastoreException, DataNotFoundException
    {
        File xmlFile = getXmlFile( document );
        if ( application != null && application.isDebug() ) {
            application.log( "UPDATE FILE \"" + xmlFile.getAbsolutePath() + "\"" +
                              "\nFILE EXISTS: " + xmlFile.exists() );
        }
        if ( !xmlFile.exists() ) {
            throw new DataNotFoundException( document,
                    new LocalizedString( "Error", "File '$0' does not exist", xmlFile.getName() ) );
        }
        try {
            XmlWriter xmlWriter = new XmlWriter( document );
            xmlWriter.write( xmlFile, true );
            document.setChangeState( ChangeState.Saved );
        }
        catch ( Exception ex ) {
            throw new DatastoreException( ex, new LocalizedString( "Error", "Error updating document '$0'", document.toString() ) );
        }
    }


    /**
     * Both overloads resolve the path without creating the client directory.
     */
    private File getXmlFile( Document document )
    {
        String clientId = document.getClientId();
        String filename = SaxXMLDatabase.createFilename( document ) + ".xml";
        return new File( getDataDir( clientId, false ), filename );
    }

    private File getXmlFile( String clientId, DocumentLink documentLink )
    {
        String filename = createFilename( documentLink ) + ".xml";
        return new File( getDataDir( clientId, false ), filename );
    }

    /**
     * The cache entry is removed before the existence check, so it is dropped even when
     * DataNotFoundException follows.
     */
    public void delete( Document document )
            throws DataNotFoundException
    {
        File file = getXmlFile( document );
        // update cached link
        uncacheDocumentLink( new FileName( datastore.getName(), file.getName() ) );
        if ( application != null && application.isDebug() ) {
            application.log( "DELETE FILE \"" + file.getName() + "\"" +
                              "\nFILE EXISTS: " + file.exists() );
        }
        if ( !file.exists() ) {
            throw new DataNotFoundException( document,
                    new LocalizedString( "Error", "File '$0' does not exist", file.getName() ) );
        }
        file.delete();
    }

    /**
     * Builds the document type followed by each key, each preceded by an underscore, with null
     * keys treated as empty. It then replaces $COLON$ with an underscore and purifies the result.
     * For example, type Order with keys 17 and null gives Order_17_ before purification; callers
     * append .xml.
     */
    public static String createFilename( DocumentLink documentLink )
    {
        String filename = documentLink.getDocumentType();
        for ( int i = 0; i < documentLink.getKeyCount(); i++ ) {
            String key = documentLink.getKey( i );
            if ( key == null ) {
                key = "";
            }
            filename += "_" + key;
        }
        return StringUtils.purifyFileName( StringUtils.change( "$COLON$", "_", filename ) );
    }

    public static String createFilename( Document document )
    {
        // Produces the same name as a link built from this document, so documents and links map to
        // one file.
        return createFilename( new DocumentLink( document ) );
    }

    /**
     * The standard client always counts as initialized, and so does any client whose directory
     * exists. For a login, a missing directory is still accepted when baseDir holds no file
     * passing a filter built from an empty Query.
     */
    public boolean isInitializedForClient( Client client, boolean forLogin )
    {
        if ( client.isStandardClient() ) {
            return true;
        }
        File dataDir = getDataDir( client.getId(), false );
        boolean clientDirExists = dataDir.exists() && dataDir.isDirectory();
        if ( clientDirExists ) {
            return true;
        }
        if ( forLogin ) {
            int baseClientFiles = baseDir.listFiles( new FilesMatchQuery( new Query() ) ).length;
            return baseClientFiles == 0;
        }
        return false;
    }


    public File getDataDir( String clientId, boolean create )
    {
        // Standard-client ids map to baseDir itself, so create has no effect for them.
        if ( ClientUtils.isStandardClient( clientId ) ) {
            return baseDir;
        }
        // The directory is cached on first lookup; a lookup with create=true creates it whenever
        // it is still missing.
        File dir = clientDirCache.get( clientId );
        if ( dir == null ) {
            dir = new File( baseDir, "cl_"+clientId );
            clientDirCache.put( clientId, dir );
        }
        if ( create && !dir.exists() ) {
            dir.mkdirs();
        }
        return dir;
    }



    /**
     * Creates the client's directory and copies into it, from the template client's directory, the
     * files of every global template whose getInitClient is true. Files already in the target are
     * kept. A copy error is logged for that file and the loop goes on.
     */
    public void initialize( Client client, Client templateClient, MemoryLog log )
    {
        if ( client.isStandardClient() ) {
            log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Cannot initialize standard client" ) );
        }
        else {
            File dataDir = getDataDir( client.getId(), true );
            File sourceDir = getDataDir( templateClient.getId(), false );
            if ( multiClientSystem && !client.isStandardClient() ) {
                // mkdirs in getDataDir cannot replace a regular file with that name, and this
                // check reports that case.
                if ( dataDir.exists() && !dataDir.isDirectory() ) {
                    log.log( LogLevel.ERROR, new LocalizedString( "MultiClient",
                            "Cannot initialize datastore for client '$0'. " +
                            "Reason file '$1' must be a directory and not a regular file.",
                            client.getId(), dataDir.getAbsolutePath() ) );
                }
                else {
                    // create client data dir
                    if ( !dataDir.exists() ) {
                        dataDir.mkdirs();
                    }
                    // copy initialization-data from the template client to the new client
                    for ( DocumentTemplate template: Templates.getGlobalTemplates( datastore.getName() ) ) {
                        if ( template.getInitClient() ) {
                            Query query = Query.create( false, template.getType() );
                            File[] files = sourceDir.listFiles( new FilesMatchQuery( query ) );
                            // listFiles returns null when the source directory is missing or
                            // cannot be read, and the null check then skips the loop.
                            for ( int i = 0; files != null && i < files.length; i++ ) {
                                try {
                                    File target = new File( dataDir, files[ i ].getName() );
                                    if ( !target.exists() ) {
                                        FileUtils.copy( files[ i ], target );
                                    }
                                }
                                catch ( IOException ex ) {
                                    log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Error initializing client data in '$0' with data from '$1'. Error while copying '$2'",
                                        dataDir.getAbsolutePath(), sourceDir.getAbsolutePath(), files[ i ].getAbsolutePath() ), ex );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void deleteClientData( Client client )
    {
        // For a standard-client id this targets baseDir itself, because getDataDir returns it.
        FileUtils.rmdir( getDataDir( client.getId(), false ) );
    }

    private DocumentLink fetchDocumentLink( FileName fileNameKey )
    {
        // Every access to the static cache synchronizes on the map itself, because all instances
        // share it.
        synchronized ( SaxXMLDatabase.documentLinkCache ) {
            return SaxXMLDatabase.documentLinkCache.get( fileNameKey );
        }
    }

    private void cacheDocumentLink( FileName fileNameKey, Document document )
    {
        // A new link is stored with its document cleared, so the cache keeps the key data but not
        // the parsed document.
        DocumentLink link = new DocumentLink( document );
        link.setDocument( null );
        synchronized ( SaxXMLDatabase.documentLinkCache ) {
            SaxXMLDatabase.documentLinkCache.put( fileNameKey, link );
        }
    }

    private void uncacheDocumentLink( FileName fileNameKey )
    {
        synchronized ( SaxXMLDatabase.documentLinkCache ) {
            SaxXMLDatabase.documentLinkCache.remove( fileNameKey );
        }
    }

    public static List<File> listFiles( File dir, Query query )
    {
        List<File> result = new ArrayList<File>();
        // An empty list replaces the null that listFiles returns for a missing or unreadable
        // directory.
        File[] files = dir.listFiles( new FilesMatchQuery( query ) );
        if ( files != null ) {
            result.addAll( Arrays.asList( files ) );
        }
        return result;
    }

    public boolean exists( String clientId, DocumentLink documentLink )
    {
        // Looks in the given client's directory without creating it, and without forcing the
        // client id to "0" as load does.
        File file = getXmlFile( clientId, documentLink );
        return file.exists();
    }

}
