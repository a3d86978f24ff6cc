/*
 * Drives an interactive import screen: the user uploads a spreadsheet, picks a table and, unless
 * one was passed in, a configuration, then previews the rows, previews the configuration or runs
 * the import. Every button handler first calls upload, which moves a newly posted file into a
 * private temp directory, builds a provider for it and refills the table choices; each then clears
 * the HTML preview and redisplays. The provider, log and configuration fields persist between
 * requests, so a later click works on the last uploaded file. Import results are shown as
 * documents and, when given, passed to a post-processor.
 */
package com.cyteto.v20.importing.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.PostProcessor;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.CompoundLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportView extends View implements ApplicationComponent, InstantiatingComponent {


    /**
     * Shared with the timeline action, which reports these as the view's name, icon and caption.
     */
    public static final Gui5Ref REF = new Gui5Ref( ImportView.class );

    public static final String ICON = "importing";

    public static final LocalizeableObject CAPTION = Loc.name( "Import" );

    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );



    private ImportConfigContainer importConfigs;

    /**
     * Application collection holding the configuration names offered by the Config field;
     * reloadConfig rewrites it.
     */
    private static final String CONFIG_COLLECTION_NAME = "ImportingConfigurations";

    /**
     * Application collection of table names from the current file, rewritten on each upload and
     * offered by the CurrentTable field.
     */
    private static final String TABLE_COLLECTION_NAME = "ImportingTables";


    private Importer importer;


    private ProviderContainer providerContainer;


    /**
     * Per-view directory for uploaded files, named by a fresh temp file that is turned into a
     * directory.
     */
    private File tempDir;

    /**
     * Provider for the most recent upload; null until a supported file arrives, and set back to
     * null when an unsupported one replaces it.
     */
    private RowDataProvider currentProvider;

    /**
     * Log of the last real import; its first member is the in-memory log that updateLogDisplay and
     * showLog cast to MemoryLog.
     */
    private CompoundLog currentLog;

    private PostProcessor postProcessor;

    /**
     * Fixed configuration; when non-null no Config field is created and loadConfig always returns
     * this one.
     */
    private ImportConfig importConfig;



    public ImportView( Application application,
                       ImportConfigContainer importConfigs,
                       Importer importer,
                       ProviderContainer providerContainer ) throws IOException {

        // Delegates without a post-processor.
        this( application, importConfigs, importer, providerContainer, null );

    }



    public ImportView( Application application,
                       ImportConfigContainer importConfigs,
                       Importer importer,
                       ProviderContainer providerContainer,
                       PostProcessor postProcessor ) throws IOException {

        // A null configuration enables the chooser, and null line bounds leave StartLine and
        // EndLine empty.
        this( application,
              importConfigs,
              null,
              importer,
              providerContainer,
              postProcessor,
              null,
              null );

    }



    /**
     *
     * @param importConfig Use null to enable choice of the configuration.
     */
    public ImportView( Application application,
                       ImportConfigContainer importConfigs,
                       ImportConfig importConfig,
                       Importer importer,
                       ProviderContainer providerContainer,
                       PostProcessor postProcessor,
                       Integer startLine,
                       Integer endLine ) throws IOException {

        super( application, REF );


        this.importConfigs = importConfigs;

        this.importConfig = importConfig;

        this.importer = importer;


        this.providerContainer = providerContainer;


        this.postProcessor = postProcessor;


        setActionListener( actionHelper );


        // createTempFile reserves a unique name; deleting the file and calling mkdirs reuses that
        // name as a directory.
        tempDir = File.createTempFile( "ImporterUploads", "" );

        tempDir.delete();

        tempDir.mkdirs();


        try {

            Set<String> definitions = new HashSet<>();

            // The ChooseConfig definition is requested only when no configuration is fixed,
            // matching the Config field added below.
            if( importConfig == null )
                definitions.add( "ChooseConfig" );

            RapidView importView = new RapidView( application,
                                                  this,
                                                  "ImportView.rav",
                                                  definitions );

            importView.install( this );

        } catch( IOException ex ) {

            application.log( ex );

            // The IOException is logged and rethrown unchecked, so construction fails and no view
            // is shown.
            throw new RuntimeException( "Cannot load view definition file '" + "ImportView.rav" + "'" );

        }


        getDocument( true );

        document.setProperty( "Multipart", new Value( true ) );

        document.addValue( "Upload", new Value( Value.STRING ), false );

        document.setProperty( "Upload", "ShowLoadButton", new Value( true ) );

        document.addValue( "CurrentTable", new Value( Value.STRING ), false );

        document.setProperty( "CurrentTable", "Collection", new Value( TABLE_COLLECTION_NAME ) );


        // Config exists only without a fixed configuration, and loadConfig reads it only in that
        // case.
        if( importConfig == null ) {

            document.addValue( "Config", new Value( Value.STRING ), false );

            document.setProperty( "Config", "Collection", new Value( CONFIG_COLLECTION_NAME ) );

        }


        // OnlyFirst defaults to true, which makes doImport override both line bounds with 0 unless
        // the user unchecks it.
        document.addValue( "OnlyFirst", new Value( true ), false );

        document.addValue( "SaveImports", new Value( false ), false );

        document.addValue( "CreateDocuments", new Value( true ), false );

        document.addValue( "UpdateDocuments", new Value( true ), false );

        // Without explicit bounds both lines are left empty.
        document.addValue( "StartLine", startLine != null ? new Value( startLine.intValue() ) :
                                                            new Value( Value.INTEGER ), false );

        document.addValue( "EndLine", endLine != null ? new Value( endLine.intValue() ) :
                                                        new Value( Value.INTEGER ), false );


        // Fills the configuration choices before the view is shown; updateLogDisplay then hides
        // the log area because no import has run yet.
        reloadConfig();


        updateLogDisplay();


        application.show( this );


    }



    /**
     * Takes any new upload, clears the preview, rereads the configurations and redisplays.
     */
    public void reload( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        reloadConfig();

        redisplay();

    }



    /**
     * Performs the same steps as reload.
     */
    public void upload( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        reloadConfig();

        redisplay();

    }



    /**
     * Reloads the container and rewrites the choice collection with its current names; a fixed
     * configuration is reloaded as well, and both branches run when both are set.
     */
    private void reloadConfig() {

        if( importConfigs != null ) {

            importConfigs.reload();


            ValueList collection = application.getCollectionManager().get( CONFIG_COLLECTION_NAME );

            // Clearing first keeps names that were removed from the container from staying in the
            // list.
            collection.clear();

            for( String name : importConfigs.getNames() ) {
                collection.add( new Value( name ) );
            }

        }


        if( importConfig != null ) {

            importConfig.reload();

        }

    }



    /**
     * Null makes doImport fall back to the fixed configuration; a fixed one without import keys
     * throws out of this handler before anything is shown.
     */
    public void preview( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        doImport( true, null );

        redisplay();

    }



    /**
     * Opens the in-memory part of the last import's log; before the first import it only
     * redisplays.
     */
    public void showLog( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        if( currentLog != null ) {

            application.show( new SimpleLogView( application,
                                                 (MemoryLog) currentLog.getLogs().get( 0 ),
                                                 false ) );

        }

        redisplay();

    }



    /**
     * Shows the selected configuration as HTML in lblPreview, which clearPreview has just emptied;
     * loadConfig reports a missing choice.
     */
    public void previewConfig( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        ImportConfig importConfig = loadConfig( true );

        if( importConfig != null ) {

            showConfig( importConfig );

        }

        redisplay();

    }



    /**
     * Column names come from the current file when one is loaded; otherwise null is passed, so a
     * configuration can be previewed before any upload.
     */
    private void showConfig( ImportConfig importConfig ) {

        List<String> columnNames = null;

        if( currentProvider != null ) {

            columnNames = currentProvider.getColumnNames();

        }

        StringBuffer html = new StringBuffer();

        importConfig.generateHtmlPreview( html, application, columnNames );

        ((HtmlComponent) getFromTab( null, "lblPreview" )).setRawHTML( html.toString() );


    }



    /**
     * Runs the real import only when loadConfig resolved a configuration; otherwise loadConfig has
     * already shown why.
     */
    public void start( ActionEvent event, View view ) throws IOException {

        upload();

        clearPreview();

        ImportConfig importConfig = loadConfig( true );

        if( importConfig != null ) {

            doImport( false, importConfig );

        }

        redisplay();

    }



    private void clearPreview() {

        ((HtmlComponent) getFromTab( null, "lblPreview" )).setRawHTML( null );

    }



    /**
     * In preview mode writes the current table's rows as HTML to a temp file and opens it;
     * otherwise imports with the chosen options into a new log, shows the results and runs the
     * post-processor. Errors inside the try block are shown to the user rather than propagated.
     */
    private void doImport( boolean preview, ImportConfig importConfig ) {


        if( importConfig == null ) {

            importConfig = this.importConfig;

        }

        if( importConfig != null ) {

            // This key check runs before the try block, so its exception is not shown by the catch
            // below.
            if( !importConfig.hasImportKeys() )
                throw new RuntimeException( application.getCaption( "Import", "No import keys defined" ) );

        }


        // An empty StartLine or EndLine becomes null and is passed to importAll as such.
        Integer startLine = J.notNull( document.get( "StartLine" ) ) ? Integer.valueOf( document.intValue( "StartLine" ) ) : null;

        Integer endLine = J.notNull( document.get( "EndLine" ) ) ? Integer.valueOf( document.intValue( "EndLine" ) ) : null;

        boolean onlyFirst = document.booleanValue( "OnlyFirst" );

        boolean saveImports  = document.booleanValue( "SaveImports" );

        boolean createDocuments  = document.booleanValue( "CreateDocuments" );

        boolean updateDocuments   = document.booleanValue( "UpdateDocuments" );



        try {

            String currentTable = document.stringValue( "CurrentTable" );


            // Checks run in order: a loaded file first, then a selected table.
            if( currentProvider == null ) {

                showError( new LocalizedString( "Importing", "Please load a file" ) );

            } else if( currentTable == null ) {

                showError( new LocalizedString( "Importing", "Please select a table" ) );

            } else {


                // The provider is switched to the chosen table before either preview or import
                // reads rows.
                currentProvider.loadTable( currentTable );


                if( preview ) {


                    // deleteOnExit removes the preview file only when the JVM ends.
                    File file = File.createTempFile( "importing-preview", ".html" );

                    file.deleteOnExit();

                    PrintWriter printWriter = new PrintWriter( new FileWriter( file ) );

                    int rowCount;

                    // The finally block closes the writer even when generating the preview throws.
                    try {
                        rowCount = currentProvider.generateHtmlPreview( printWriter );
                    } finally {
                        printWriter.close();
                    }


                    Fileset fileset = new Fileset( file );

                    // The cast requires a web-based application. The last flag is true only below
                    // 1000 rows: 999 rows gives true, 1000 gives false.
                    FilesetView view = new FilesetView( (WebBasedApplication) application,
                                                        "",
                                                        fileset,
                                                        "preview",
                                                        rowCount < 1000 );

                    application.show( view );


                } else {


                    FlowLog flowLog = application.getComponentOfType( FlowLog.class );

                    // Each import gets a new log that joins an in-memory log, placed first so that
                    // other methods can cast getLogs().get(0) to MemoryLog, with the application's
                    // flow log.
                    currentLog = new CompoundLog( application,
                                                  new SimpleMemoryLog( application ),
                                                  flowLog );


                    if( onlyFirst ) {

                        // OnlyFirst sets both bounds to 0, overriding whatever StartLine and
                        // EndLine hold.
                        startLine = 0;
                        endLine = 0;

                    }



                    List<ImportResult> results = importer.importAll( currentProvider,
                                                                     importConfig,
                                                                     currentLog,
                                                                     createDocuments,
                                                                     updateDocuments,
                                                                     saveImports,
                                                                     startLine,
                                                                     endLine );
                    show( results );


                    // The post-processor is told whether imports were saved along with the
                    // results.
                    if( postProcessor != null ) {

                        postProcessor.process( saveImports, results );

                    }


                    // Refreshes the label with the new log's entry and error counts.
                    updateLogDisplay();


                }

            }

        } catch( Exception ex ) {

            application.show( ex );

        }


    }



    /**
     * No results means the import failed; one result opens its document directly; several are
     * gathered into one collection document that is shown together.
     */
    private void show( List<ImportResult> results ) {

        if( results.size() == 0 ) {

            application.showMessage( Loc.local( "Importing", "Import failed, see log for more details" ) );

        } else if( results.size() == 1 ) {

            show( results.get( 0 ) );

        } else {

            CollectionDocument collectionDocument = new CollectionDocumentImpl( application,
                                                                                false );

            for( ImportResult result : results ) {

                collectionDocument.addDocument( result.getDocument() );

            }


            try {

                application.show( collectionDocument );

            } catch( ApplicationException ex ) {

                application.show( ex );

            }

        }

    }



    private void show( ImportResult importResult ) {

        try {

            application.show( importResult.getDocument() );

        } catch( ApplicationException ex ) {

            application.show( ex );

        }

    }



    private void updateLogDisplay() {


        // Under the gui5 interface the log area is not updated.
        if( application.gui5() )
            return;


        // Without a log, that is, before the first import, the log area is hidden.
        if( currentLog == null ) {

            getFromTab( null, "LOG" ).setVisible( false );

        } else {

            // Counts come from the in-memory log, all entries and those at ERROR level; for
            // example, 12 entries with 3 errors fill the caption with 12 and 3.
            MemoryLog memoryLog = (MemoryLog) currentLog.getLogs().get( 0 );

            getFromTab( null, "LOG" ).setVisible( true );

            ((LabelComponent) getFromTab( null, "lblLog" )).setCaption( new LocalizedString( "System", "$0 log entries ($1 errors)",
                                                                                             "" + memoryLog.size(),
                                                                                             "" + CollectionUtils.count( memoryLog.getMessages( LogLevel.ERROR ) ) ).toString( application ) );

        }

    }



    private RowDataProvider loadProvider( File fileObject,
                                          boolean showErrorMessage ) throws FileNotFoundException, IOException {

        // Null from the container covers both unsupported extensions and unreadable spreadsheets,
        // yet the message names only the file type.
        RowDataProvider provider = providerContainer.getProvider( fileObject );

        if( provider == null ) {

            if( showErrorMessage ) {

                showError( new LocalizedString( "Importing",
                                                "This type of file cannot be imported" ) );

            }

            return null;

        }

        return provider;

    }



    /**
     * A fixed configuration is reloaded and wins over the Config field; otherwise the chosen name
     * is looked up, and a blank choice or unknown name gives null plus, when asked, an error
     * message.
     */
    private ImportConfig loadConfig( boolean showMessage ) {


        if( importConfig != null ) {

            importConfig.reload();

            return importConfig;

        }


        String configName = document.stringValue( "Config" );

        // A name of only spaces counts as no selection.
        if( configName == null || configName.trim().length() == 0 ) {

            if( showMessage ) {
                showError( new LocalizedString( "Importing",
                                                "Please select a configuration" ) );
            }

            return null;

        }


        ImportConfig importConfig = importConfigs.get( configName );

        if( importConfig == null ) {

            if( showMessage ) {
                showError( new LocalizedString( "Importing",
                                                "Configuration cannot be loaded" ) );
            }

            return null;

        }


        return importConfig;

    }



    /**
     * Does nothing when the request carried no file, so the handlers keep working on the previous
     * provider.
     */
    private void upload() throws IOException {


        File[] files = Server.getServer().getFileManager().getFileObjects( document,
                                                                           "Upload" );

        if( files != null && files.length > 0 ) {

            // Earlier uploads in the directory are deleted before the new file is moved in.
            deleteUploads();


            // Only the first posted file is used; it keeps its name so the provider container can
            // judge its extension.
            File fileObject = new File( tempDir, files[ 0 ].getName() );

            fileObject.deleteOnExit();

            FileUtils.move( files[ 0 ], fileObject );


            ((LabelComponent) getFromTab( null, "lblCurrentFileName" )).setCaption( files[ 0 ].getName() );


            // An unsupported file sets the provider to null and shows an error, so later actions
            // ask for a file again.
            currentProvider =  loadProvider( fileObject, true );


            ValueList collection = application.getCollectionManager().get( TABLE_COLLECTION_NAME );

            collection.clear();

            // Starts as an empty string value, so CurrentTable is reset when no table can be
            // offered.
            Value currentTable = new Value( Value.STRING );

            if( currentProvider != null ) {

                List<String> tableNames = currentProvider.getTablesNames();

                for( String name : tableNames ) {

                    collection.add( new Value( name ) );


                }

                // Stays empty when a readable file has no tables, because the collection is then empty.
                if( !tableNames.isEmpty() )
                    currentTable = collection.get( 0 );


            }

            document.setValue( "CurrentTable", currentTable );


        }

    }



    /**
     * Deletes the uploaded files when the view is garbage collected; the directory itself is left.
     */
    @Override
    protected void finalize() throws Throwable {

        deleteUploads();

    }



    private void deleteUploads() {

        if( tempDir != null && tempDir.exists() ) {

            File[] files = tempDir.listFiles();

            // listFiles may return null; a failure to delete any file is ignored.
            for( int i = 0; files != null && i < files.length; i++ ) {

                try{ files[ i ].delete(); } catch( Exception ex ) {}

            }

        }

    }


}
